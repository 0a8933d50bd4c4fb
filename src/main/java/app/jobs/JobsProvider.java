/*
 * Lists the JOBS rows chosen by buildFavourites from the base class, passing it the column set for
 * the load mode, the table and its ID key. Rows become Job objects the same way as in
 * JobQueryBase.
 */
package app.jobs;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

public final class JobsProvider extends FavouritesRepository {

    @Override
    protected Item readItem(LoadMode loadMode, Cursor c) {
        return loadMode == LoadMode.LIST ? new Job().fromListCursor(c) : new Job().fromFullCursor(c);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {
        StringBuilder columnsBuffer = new StringBuilder();
        if (loadMode == LoadMode.LIST) {
            columnsBuffer.append(JobQueryBase.LIST_COLUMNS);
        } else {
            columnsBuffer.append(JobQueryBase.DETAIL_COLUMNS);
        }
        return buildFavourites(columnsBuffer.toString(), "JOBS", "ID").build();
    }

    @Override
    public Class getEntityClass() {
        return Job.class;
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode loadMode, String key) {
        // Loading one job by key is not offered here and always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
