/*
 * Lists favourite press infos. The query comes from the inherited buildFavourites over PRESSEINFOS
 * keyed by its ID column, and the column sets are shared with PressInfoQuery. buildDetailQuery
 * throws UnsupportedOperationException on every call.
 */
package app.pressinfo;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class PressInfoLoader extends FavouritesRepository {
    @Override
    protected Item readItem(LoadMode mode, Cursor c) {
        // Any mode other than LIST reads the detail fields, which matches the column choice in
        // buildListQuery below.
        if (mode == LoadMode.LIST)
            return new PressInfo().readList(c);
        else
            return new PressInfo().readDetail(c);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String cols = mode == LoadMode.LIST ? PressInfoQuery.LIST_COLUMNS : PressInfoQuery.DETAIL_COLUMNS;
        SqlBuilder builder = buildFavourites(cols, "PRESSEINFOS", "ID");
        return builder.build();
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
