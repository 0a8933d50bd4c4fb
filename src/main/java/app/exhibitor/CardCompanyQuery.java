package app.exhibitor;

import android.database.Cursor;

import java.util.List;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * Like FavouriteCompanyQuery, but matches stands on any element of the given maps via
 * KARTENELEMENTE, and leaves the order unset.
 */
public class CardCompanyQuery extends CursorRepository {

	private final List<String> cardIds;

	public CardCompanyQuery(final List<String> cardIds){
		this.cardIds = cardIds;
	}

	@Override
	protected SqlStatement buildListQuery(final LoadMode mode) {
		final SqlBuilder builder = new SqlBuilder();
		// Favourites are COMPANY entries whose STATE passes bit mask 4. Nesting runs map → map
		// elements → stands → companies.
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
				// and having a stand on one of the given maps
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
				.append2("KARTENELEMENT_ID")
				.in()
				.token("(")
				.select().append2("ID")
				.from("KARTENELEMENTE").where()
				.whereIn("KARTEN_ID", cardIds)
				.token(")")
				.token(")")
				.token(")");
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
