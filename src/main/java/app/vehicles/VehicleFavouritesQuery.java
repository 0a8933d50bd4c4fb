/*
 * Lists favourite vehicles through FavouritesRepository. buildListQuery picks the list or detail
 * column set of FAHRZEUGE by mode and passes it, with the table and its ID column, to
 * buildFavourites. readItem turns each row into a NoteItem.
 */
package app.vehicles;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.query.BaseProductQuery;

/**
 * The favourite vehicles (FAHRZEUGE), in favourites order.
 */
public final class VehicleFavouritesQuery extends FavouritesRepository {

    @Override
    public Class getEntityClass() {
        return NoteItem.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new NoteItem().loadSummary(cursor) : new NoteItem().loadDetails(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String columns = mode == LoadMode.LIST
                ? BaseProductQuery.listColumns("FAHRZEUGE") : BaseProductQuery.detailColumns("FAHRZEUGE");
        return buildFavourites(columns, "FAHRZEUGE", "ID").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        // Only lists are supported: asking for one favourite by id always throws, so a single
        // vehicle has to be loaded through another source.
        throw new UnsupportedOperationException("favourites are list-only");
    }
}
