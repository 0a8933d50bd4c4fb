/*
 * Item holding a source string and a value string. A random UUID made at construction serves as
 * its id, key and uuid, so two items with equal contents still have distinct ids. The title is
 * always empty.
 */
package app.model2;

import java.util.UUID;

public class SimpleItem implements Item {
    private String source;
    private String value;
    final String uuid;

    public SimpleItem(String source, String value) {
        this.source = source;
        this.value = value;
        // The uuid is fixed for the life of the object, since the field is final.
        uuid = UUID.randomUUID().toString();
    }

    @Override
    public String getId() {
        return uuid;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getKey() {
        return uuid;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
