/*
 * Builds the company list through buildFavourites on FIRMEN keyed by ID, with list or detail
 * columns chosen by load mode, and reads each row with the matching Company loader. Detail queries
 * by ID throw UnsupportedOperationException.
 */
package app.exhibitor;

import android.database.Cursor;

import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class CompanyListQuery extends FavouritesRepository {

	@Override
	protected Item readItem(final LoadMode mode, final Cursor cursor) {
		// Any mode other than LIST reads the detail columns, matching the DETAIL_COLUMNS choice in
		// buildListQuery; the two mode checks must stay in step.
		return mode == LoadMode.LIST ? new Company().loadListFromCursor(cursor) : new Company().loadDetailsFromCursor(cursor);
	}

	@Override
	protected SqlStatement buildListQuery(final LoadMode mode) {
		return buildFavourites(
				mode == LoadMode.LIST ? FirmListQuery.LIST_COLUMNS : FirmListQuery.DETAIL_COLUMNS,
				"FIRMEN",
				"ID").build();
	}

	@Override
	public Class getEntityClass() {
		return Company.class;
	}

	@Override
	protected SqlStatement buildDetailQuery(final LoadMode mode, final String id) {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

}
