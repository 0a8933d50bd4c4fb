/*
 * Wraps a model item with the per-row state the wizard list needs: indent depth and whether the
 * row is enabled, checked, partially checked or expanded. Id, key and title come from the wrapped
 * item. All state starts at false or zero, so a row is unchecked, disabled and at depth 0 until
 * the dialog sets it.
 */
package app.wizard;

import app.model2.Item;

public class WizardItem<T extends Item> implements Item {
    private final T item;
    private int depth;
    private boolean selectable;
    private boolean checked;
    /**
     * Set on folder rows that are checked for only part of their contents; the dialog keeps such
     * folders out of the selection set.
     */
    private boolean partial;
    private boolean expanded;

    public WizardItem(T item) {
        this.item = item;
    }

    @Override
    public String getId() {
        return item.getId();
    }

    public T getItem() {
        return item;
    }

    @Override
    public String getKey() {
        return item.getKey();
    }

    public int getDepth() {
        return depth;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public String getUuid() {
        return null;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setPartial(boolean isPartial) {
        this.partial = isPartial;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
