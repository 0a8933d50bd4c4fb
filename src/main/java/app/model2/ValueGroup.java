/*
 * A group name paired with its values, as built by GroupUtils.parseGroups.
 */
package app.model2;

public final class ValueGroup {
    private final String name;
    private final String[] values;

    public ValueGroup(String name, String[] values) {
        this.name = name;
        // The array is stored and returned as given, so changes made to it through either
        // reference are seen by the group.
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        return values;
    }
}
