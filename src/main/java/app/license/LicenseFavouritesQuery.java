/*
 * Repository of favourite licences. It lists rows through the favourites query helper and reads
 * each row into a License.
 */
package app.license;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * The favourite licences (LIZENZEN), in favourites order.
 */
public final class LicenseFavouritesQuery extends FavouritesRepository {

    @Override
    public Class getEntityClass() {
        return License.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new License().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // Uses the same columns as LicenseQuery, so License.readFromCursor finds what it reads,
        // with LIZENZEN.ID as the key column.
        return buildFavourites(LicenseQuery.LIST_COLUMNS, "LIZENZEN", "ID").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("favourites are list-only");
    }
}
