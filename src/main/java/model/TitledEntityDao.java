/*
 * Lists TitledEntity favourites. The list query selects favourites of this entity class whose
 * state is the single value 4, and each row becomes a new TitledEntity filled by readFromCursor.
 * Detail lookups by key always throw UnsupportedOperationException.
 */
package model;

import android.database.Cursor;

import app.database.SqlStatement;

import app.model2.Item;
import app.model2.CursorRepository;
import app.model2.LoadMode;

import app.favourites.FavouritesDb.FavouriteQueries;

public class TitledEntityDao extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return TitledEntity.class;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return FavouriteQueries.selectFavouritesByStates(getEntityClass(), new Integer[]{4});
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new TitledEntity().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
