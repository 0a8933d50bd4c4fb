/*
 * Points the shared product query at FAHRZEUGE and builds NoteItem rows. readItem uses the summary
 * loader for LoadMode.LIST and the detail loader for every other mode.
 */
package app.vehicles;

import android.database.Cursor;

import app.model2.Item;
import app.model2.LoadMode;
import app.query.BaseProductQuery;

/**
 * Every vehicle (FAHRZEUGE), in S_ORDER.
 */
public class NoteListSource extends BaseProductQuery {

    @Override
    public Class getEntityClass() {
        return NoteItem.class;
    }

    @Override
    public String tableName() {
        return "FAHRZEUGE";
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new NoteItem().loadSummary(cursor) : new NoteItem().loadDetails(cursor);
    }
}
