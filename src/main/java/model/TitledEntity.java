/*
 * A title-and-identifier record that can be favourited: it fills itself from a database cursor
 * through one of two readers that use different column names. The title answers getTitle, getName
 * and getLabel, while the identifier serves as the favourite key. copy goes through the copy
 * constructor, so the superclass copies its own fields before title and entityId are taken over.
 */
package model;

import android.database.Cursor;

import app.database.CursorHelper;

import app.model2.FlaggedItem;
import app.model2.Labeled;
import app.model2.Named;

public final class TitledEntity extends FlaggedItem implements Named, Labeled {

    private String title;
    private String entityId;

    /**
     * Sets itemId, title and entityId to empty strings rather than null, and extraFlags to null;
     * the two-argument constructor runs this first.
     */
    public TitledEntity() {
        itemId = "";
        title = "";
        entityId = "";
        extraFlags = null;
    }

    public TitledEntity(String pTitle, String pEntityId) {
        this();
        title = pTitle;
        entityId = pEntityId;
    }

    public TitledEntity(TitledEntity source) {
        super(source);
        title = source.title;
        entityId = source.entityId;
    }

    @Override
    public app.model2.Item copy() {
        return new TitledEntity(this);
    }

    public TitledEntity readFromCursor(Cursor cursor) {
        // Reads the fixed TITLE and ENTITY_ID columns and resets itemId to empty, so an instance
        // refilled from another row keeps no id from before.
        itemId = "";
        title = CursorHelper.getString(cursor, "TITLE", "");
        entityId = CursorHelper.getString(cursor, "ENTITY_ID", "");
        return this;
    }

    public TitledEntity readFromCursorWithColumns(Cursor cursor) {
        // Uses the names held in Columns at call time, and reads the id here as well.
        itemId = CursorHelper.getString(cursor, TitledEntity.Columns.idColumn, "");
        title = CursorHelper.getString(cursor, TitledEntity.Columns.titleColumn, "");
        entityId = CursorHelper.getString(cursor, TitledEntity.Columns.urlColumn, "");
        return this;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getItemClass() {
        return TitledEntity.class;
    }

    @Override
    public String getFavouriteKey() {
        return entityId;
    }

    public String getTitleValue() {
        return title;
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public String getTitle() {
        return getTitleValue();
    }

    @Override
    public String getName() {
        return getTitleValue();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public static final class Columns {

        public static String idColumn = "ID";
        public static String titleColumn = "TITEL";
        public static String urlColumn = "URL";
    }
}
