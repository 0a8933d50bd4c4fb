/*
 * Takes every column of ProductItem unchanged and overrides only its class, two fixed names and
 * copy. copy goes through the protected copy constructor, so a copy stays a NoteItem.
 */
package app.vehicles;

import app.model2.Item;
import app.query.ProductItem;

/**
 * Vehicle row read from FAHRZEUGE. It has the product columns; only its stand relation table and
 * its class (favourites, routing) differ.
 */
public class NoteItem extends ProductItem {

    public NoteItem() {
    }

    protected NoteItem(NoteItem item) {
        super(item);
    }

    @Override
    public Class getItemClass() {
        return NoteItem.class;
    }

    @Override
    public String getSubtitle() {
        return "FAHRZEUG_ID";
    }

    @Override
    public String getCategory() {
        return "FAHRZEUGE_STAENDE_REL";
    }

    @Override
    public Item copy() {
        return new NoteItem(this);
    }
}
