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

/**
 * Companies that are favourites and have a stand on one of the given map elements, sorted by
 * S_ORDER.
 */
public class FavouriteCompanyQuery extends CursorRepository {
	private final List<String> entityIds;

	public FavouriteCompanyQuery(final String entityId) {
		this(Collections.singletonList(entityId));
	}

	public FavouriteCompanyQuery(final List<String> entityIds) {
		this.entityIds = entityIds;
	}

	@Override
	protected SqlStatement buildListQuery(final LoadMode mode) {
		final SqlBuilder builder = new SqlBuilder();
		// Favourites are COMPANY entries whose STATE passes bit mask 4. Selecting * still works
		// because only list columns are read.
		builder.select().token("*").from("FIRMEN").where()
		// marked as favourite
				.token("ID")
				.in().token("(")
				.selectColumn("ENTITY_ID").from("FAVOURITES").where()
				.whereEquals("ENTITY_TYPE", EntityType.COMPANY.toString())
				.and()
				.token("(")
				.whereBitMask("STATE", 4)
				.token(")")
				.token(")")
				// and having a stand on one of the given map elements
				.and()
				.token("ID")
				.in()
				.token("(")
				.selectColumn("FIRMA_ID").from("FIRMEN_STAENDE_REL").where()
				.token("STAND_ID")
				.in()
				.token("(")
				.select().append2("STAND_ID")
				.from("STAENDE_KARTENELEMENTE_REL").where()
				.whereIn("KARTENELEMENT_ID", entityIds)
				.token(")")
				.token(")")
				.orderByRaw("S_ORDER");
		return builder.build();
	}

	@Override
	public Class getEntityClass() {
		return Company.class;
	}

	@Override
	protected Item readItem(final LoadMode mode, final Cursor cursor) {
		return new Company().loadListFromCursor(cursor);
	}

	@Override
	protected SqlStatement buildDetailQuery(final LoadMode mode, final String id) {
		// Only list loading is offered. Detail requests throw.
		throw new UnsupportedOperationException("Not supported yet."); 
	}

}
