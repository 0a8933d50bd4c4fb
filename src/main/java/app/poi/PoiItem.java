/*
 * Holds one POI type read from a cursor row: readFromCursor fills the fields in place, returns the
 * same object for chaining, and mirrors the numeric TYPE into the inherited string itemId so the
 * base class keys the item by type; copy goes through the private copy constructor.
 */
package app.poi;

import android.database.Cursor;

import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;

/**
 * A POI type (POITYPEN row): a map element TYPE such as toilets or restaurants, its name and icon.
 * The id is the type number.
 */
public class PoiItem extends BaseItem {

    /**
     * -1 means no type has been read yet, and it is also the fallback readFromCursor passes for
     * TYPE.
     */
    private int type = -1;
    private String name = "";
    private String imageKey = "";

    public PoiItem() {
    }

    private PoiItem(PoiItem source) {
        super(source);
        this.type = source.type;
        this.name = source.name;
        this.imageKey = source.imageKey;
    }

    public PoiItem readFromCursor(Cursor cursor) {
        type = CursorHelper.getInteger(cursor, "TYPE", -1);
        // For example, TYPE 7 gives the itemId "7", the same text that getTypeId returns.
        itemId = Integer.toString(type);
        name = CursorHelper.getString(cursor, "NAME", "");
        imageKey = CursorHelper.getString(cursor, "LOGO", "");
        return this;
    }

    /** The KARTENELEMENTE.TYPE of the areas of this POI type. */
    public int getType() {
        return type;
    }

    /** The type as written into hall-plan URIs ("types" parameter). */
    public String getTypeId() {
        return Integer.toString(type);
    }

    public String getName() {
        return name;
    }

    /** Picture name of the icon (key of the app bitmap cache). */
    public String getImageKey() {
        return imageKey;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public Item copy() {
        return new PoiItem(this);
    }
}
