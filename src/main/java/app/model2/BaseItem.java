/*
 * Base for items identified by a string id. Equality compares ids, the key defaults to the id, and
 * a random UUID is made lazily the first time getUuid is called. Checked and pinned are plain
 * per-instance flags. Copying is left to subclasses, and the copy constructor carries only the id
 * over.
 */
package app.model2;

import android.text.TextUtils;

import java.util.UUID;

public abstract class BaseItem implements Item {
    protected boolean checked = false;
    protected boolean pinned = false;
    protected String itemId;
    protected String uuid = null;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseItem ei = (BaseItem) o;
        // Two items of the same runtime class are equal when their ids have the same content. A
        // null id on either side throws.
        return ei.getId().contentEquals(this.getId());
    }

    @Override
    public String getUuid() {
        // A null or empty uuid is replaced once, so every later call returns the same value.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    protected BaseItem() {

    }

    public BaseItem(BaseItem source) {
        // Only the id is copied. Checked, pinned and uuid start fresh, so a copy gets its own uuid
        // on first request.
        this.itemId = source.itemId;
    }

    @Override
    public String getId() {
        return itemId;
    }

    @Override
    public String getKey() {
        return getId();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public abstract Item copy();

    public String joinWithNewline(String s1, String s2) {
        return s1 + "\n" + s2;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPinned() {
        return pinned;
    }


    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
