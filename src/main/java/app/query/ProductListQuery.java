/*
 * Lists favourite products from PRODUKTE, using the shared product column sets and the favourites
 * query built by the parent repository; detail loads are not supported.
 */
package app.query;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * Bevorzugte Daten
 */
public final class ProductListQuery extends FavouritesRepository {

    @Override
    public Class getEntityClass() {
        return ProductItem.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new ProductItem().loadSummary(cursor) : new ProductItem().loadDetails(cursor);
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        String columns =
                mode == LoadMode.LIST ?
                        BaseProductQuery.listColumns(tableName()) : BaseProductQuery.detailColumns(tableName());
        // The parent builds the favourites filter from the column list, the table and the id
        // column name.
        return buildFavourites(columns, tableName(), "ID").build();
    }

    protected String tableName() {
        return "PRODUKTE";
    }
}
