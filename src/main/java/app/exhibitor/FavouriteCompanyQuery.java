/*
 * Loads, as list items sorted by S_ORDER, the companies that have a FAVOURITES row of type COMPANY
 * passing the STATE bit-mask test with 4 and that have a stand on one of the given map elements.
 * Unlike CardCompanyQuery, it takes map element IDs directly, so the subquery chain has one level
 * fewer. Detail queries by ID throw UnsupportedOperationException.
 */
package app.exhibitor;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class FavouriteCompanyQuery extends CursorRepository {
	/**
	 * Map element IDs, matched against KARTENELEMENT_ID in the innermost subquery.
	 */
	private final List<String> entityIds;

	public FavouriteCompanyQuery(final String entityId) {
		// Wraps a single ID in an immutable one-element list.
		this(Collections.singletonList(entityId));
	}

	public FavouriteCompanyQuery(final List<String> entityIds) {
		this.entityIds = entityIds;
	}

	@Override
	protected SqlStatement buildListQuery(final LoadMode mode) {
		final SqlBuilder builder = new SqlBuilder();
		// The opening "(" after FIRMEN_STAENDE_REL and the one after STAENDE_KARTENELEMENTE_REL
		// are closed by the two ")" just before the ordering. Rows are ordered by the raw S_ORDER,
		// prefix included, because cleanSortOrder works only in Java.
		builder.select().appendToken("*").fromTable("FIRMEN").whereClause()
		// marked as favourite
				.appendToken("ID")
				.inOperator().appendToken("(")
				.selectColumn("ENTITY_ID").fromTable("FAVOURITES").whereClause()
				.whereEquals("ENTITY_TYPE", EntityType.COMPANY.toString())
				.and()
				.appendToken("(")
				.whereBitMask("STATE", 4)
				.appendToken(")")
				.appendToken(")")
				// and having a stand on one of the given map elements
				.and()
				.appendToken("ID")
				.inOperator()
				.appendToken("(")
				.selectColumn("FIRMA_ID").fromTable("FIRMEN_STAENDE_REL").whereClause()
				.appendToken("STAND_ID")
				.inOperator()
				.appendToken("(")
				.select().append2("STAND_ID")
				.fromTable("STAENDE_KARTENELEMENTE_REL").whereClause()
				.whereIn("KARTENELEMENT_ID", entityIds)
				.appendToken(")")
				.appendToken(")")
				.orderByRaw("S_ORDER");
		return builder.build();
	}

	@Override
	public Class getEntityClass() {
		return Company.class;
	}

	@Override
	protected Item readItem(final LoadMode mode, final Cursor cursor) {
		// The load mode is ignored; only the list columns are read.
		return new Company().loadListFromCursor(cursor);
	}

	@Override
	protected SqlStatement buildDetailQuery(final LoadMode mode, final String id) {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

}
