/*
 * Supplies favourited talks read from VORTRAEGE, using the inherited favourites query with flag 8
 * and the list column set. Single-talk detail loads always throw.
 */
package app.lecture;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

public final class TalkListProvider extends FavouritesRepository {

    @Override
    public Class getEntityClass() {
        return Talk.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {

        return (mode == LoadMode.LIST ? new Talk().readCommon(cursor) : new Talk().readDetails(cursor));
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {

        // The list column set is used whatever mode is passed.
        String columns = TalkProvider.LIST_COLUMNS;
        int flags[] = new int[]{8};
        return buildFavouriteQuery(columns, "VORTRAEGE", "ID", flags).build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String talkId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
