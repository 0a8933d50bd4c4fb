/*
 * Narrows the company query to vehicles: FAHRZEUGE rows of the given company id, read as NoteItem
 * summaries in LIST mode and as details otherwise.
 */
package app.vehicles;

import android.database.Cursor;

import app.model2.Item;
import app.model2.LoadMode;
import app.query.FirmaQuery;

/**
 * The vehicles (FAHRZEUGE) of one company, in S_ORDER.
 */
public class VehicleQuery extends FirmaQuery {

    public VehicleQuery(String companyId) {
        super(companyId, null);
    }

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
