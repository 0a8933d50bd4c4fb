/*
 * Loads favourited brands by selecting from MARKEN joined with FAVOURITES, with the
 * favourite-state conditions added by the base class's helper after the where clause. readItem
 * reads LIST rows as summaries and any other mode as detail, matching the column list chosen for
 * the query. Lookup of a single brand by id is not supported and throws.
 */
package app.model.brand;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;

import app.model2.Item;
import app.model2.LoadMode;
import app.model2.FavouritesRepository;

public class BrandLoader extends FavouritesRepository
{
    @Override
    protected Item readItem(LoadMode mode, Cursor cursor)
    {
        return (mode == LoadMode.LIST) ?
            new Brand().readSummary(cursor) :
            new Brand().readDetail(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode)
    {
        SqlBuilder sql = new SqlBuilder("select")
                .appendToken(mode == LoadMode.LIST ? BrandQuery.LIST_COLUMNS : BrandQuery.DETAIL_COLUMNS)
                .appendToken("from")
                .appendToken("MARKEN")
                .appendToken(",")
                .appendToken("FAVOURITES")
                .whereClause();

        // The conditions are keyed on MARKEN.ID, linking each brand row to its favourite entry.
        appendDefaultFavouriteStates(sql, "MARKEN", "ID");

        return sql.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getEntityClass()
    {
        return Brand.class;
    }

}
