/*
 * Item wrapping an editable title. A random UUID made in the constructor serves as its id, key and
 * uuid, so changing the title never changes its identity.
 */
package app.model2;

import java.util.UUID;

public final class TextItem implements Item {
    private String title;
    final String uuid;

    public TextItem(String title) {
        this.title = title;
        uuid = UUID.randomUUID().toString();

    }

    @Override
    public String getId() {
        return uuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getKey() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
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
