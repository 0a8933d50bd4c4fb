/*
 * Holds a fixed label and starting value for one filter input row, with a random UUID as its item
 * id.
 */
package app.themefilter;

import java.util.UUID;

import app.model2.BaseItem;
import app.model2.Item;

/**
 * A text input row of the filter dialog: its label and the value it starts with.
 */
public class FilterItem extends BaseItem {

    private final String label;
    private final String value;

    public FilterItem(String label, String value) {
        // A fresh UUID on every construction, so copy() yields an item with equal label and value
        // but a different id.
        this.itemId = UUID.randomUUID().toString();
        this.label = label;
        this.value = value;
    }

    @Override
    public Item copy() {
        return new FilterItem(label, value);
    }

    @Override
    public String getTitle() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
