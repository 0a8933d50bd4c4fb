/*
 * Role item read from one ROLLEN cursor row, keeping the id, a plural and a singular display text,
 * and a sort order; copy gives an independent record with the same values.
 */
package data.roles;

import android.database.Cursor;

import app.database.CursorHelper;

import app.model2.BaseItem;
import app.model2.Named;

public class RoleRecord extends BaseItem implements Named {

    private String pluralText = "";
    private String singularText = "";
    private String sortOrder = "";

    /* package */ RoleRecord() {
        /* Empty */
    }

    /**
     * Copies the three role fields after the superclass copies its own state, so copy() keeps
     * every value read by loadFromCursor.
     */
    private RoleRecord(RoleRecord source) {
        super(source);
        pluralText = source.pluralText;
        singularText = source.singularText;
        sortOrder = source.sortOrder;
    }

    @Override
    public app.model2.Item copy() {
        return new RoleRecord(this);
    }

    /**
     * Reads each column by name, so the column order in the query does not matter.
     */
    public RoleRecord loadFromCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");

        pluralText = CursorHelper.getString(cursor, "ANZEIGETEXT_PL", "");
        singularText = CursorHelper.getString(cursor, "ANZEIGETEXT_SG", "");
        sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");

        return this;
    }

    public String getSingularText() {
        return singularText;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * The name reported through Named is the S_ORDER column value, not one of the display texts.
     */
    @Override
    public String getName() {
        return sortOrder;
    }

}
