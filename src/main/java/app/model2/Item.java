/*
 * Contract that every item meets: an id, a key, a title, a uuid and a read-only flag.
 */
package app.model2;

public interface Item {

    public String getId();

    public String getKey();

    public String getTitle();

    public String getUuid();

    boolean isReadOnly();
}
