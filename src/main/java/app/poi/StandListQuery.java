/*
 * Repository that either lists the POI types found on the hall plans, ordered by name, or fetches
 * one of them by type, reading each row into a PoiItem. Both queries start from the same base
 * statement, so a detail lookup also only finds a type that occurs in KARTENELEMENTE.
 */
package app.poi;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * The POI types that occur on the hall plans (POITYPEN rows whose TYPE some KARTENELEMENTE row
 * has), by name.
 */
public class StandListQuery extends CursorRepository {

    public static final String COLUMNS = "POITYPEN.TYPE, POITYPEN.NAME, POITYPEN.LOGO";

    @Override
    public Class getEntityClass() {
        return PoiItem.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new PoiItem().readFromCursor(cursor);
    }

    private SqlBuilder buildBaseQuery() {
        // Builds SELECT COLUMNS FROM POITYPEN WHERE POITYPEN.TYPE IN (SELECT KARTENELEMENTE.TYPE
        // FROM KARTENELEMENTE), with the parentheses around the subquery appended as raw tokens.
        return new SqlBuilder().selectColumn(COLUMNS).fromTable("POITYPEN").whereClause()
                .column("POITYPEN", "TYPE").inOperator().appendToken("(")
                .selectColumn("KARTENELEMENTE.TYPE").fromTable("KARTENELEMENTE").appendToken(")");
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildBaseQuery().orderByColumn("POITYPEN", "NAME").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String type) {
        // The type number arrives as text, in the same form that PoiItem stores in itemId.
        return buildBaseQuery().and().whereColumnEquals("POITYPEN", "TYPE", type).build();
    }
}
