/*
 * Stores a flag key as the item id and its state in the inherited checked field. The copy
 * constructor duplicates both. The display text is looked up from the app by that key on every
 * call.
 */
package app.themefilter;

import app.model2.BaseItem;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * One on/off flag of a filter (e.g. "withPhoto"), kept in FilterSet's flag filters. Its key is
 * its id; the label shown is the string resource of that name, else the key.
 */
public class ThemeItem extends BaseItem {

    public ThemeItem(String key, boolean checked) {
        this.itemId = key;
        // checked is an inherited field, set directly here.
        this.checked = checked;
    }

    public ThemeItem(ThemeItem source) {
        super(source);
        // Set explicitly after the BaseItem copy, so the copy always starts with the source's
        // state.
        this.checked = source.checked;
    }

    @Override
    public Item copy() {
        return new ThemeItem(this);
    }

    /**
     * Returns the same value as isChecked; the view holder reads it through this name.
     */
    public boolean isChecked2() {
        return isChecked();
    }

    @Override
    public String getTitle() {
        // Title and subtitle are the same text.
        return getSubtitle();
    }

    public String getSubtitle() {
        return SymeVexCFApp.getInstance().getStringResourceByName(itemId);
    }
}
