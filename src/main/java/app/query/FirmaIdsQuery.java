/*
 * Lists products that meet two conditions: they are product favourites with bit 4 set in STATE,
 * and they are linked through their stands to any of the given map element ids. Only list loads
 * are supported; detail queries throw, and every row is read as a summary whatever the load mode.
 */
package app.query;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

import java.util.Collections;
import java.util.List;

public class FirmaIdsQuery extends CursorRepository {

    /**
     * Map element ids matched by the innermost whereIn.
     */
    private final List<String> ids;

    public FirmaIdsQuery(String firmaId) {
        this(Collections.singletonList(firmaId));
    }

    public FirmaIdsQuery(List<String> ids) {
        this.ids = ids;
    }

    @Override
    public Class getEntityClass() {
        return ProductItem.class;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder builder = new SqlBuilder();
        // There are two IN conditions joined by and. The first keeps favourite product ids with
        // the right type and state bit. The second walks from product to stand to map element.
        // Every opening parenthesis is appended explicitly, so each appendToken(")") closes
        // exactly one subquery.
        builder.select().appendToken("*")
                .fromTable("PRODUKTE")
                .whereClause().appendToken("ID").inOperator().appendToken("(")
                .selectColumn("ENTITY_ID")
                .fromTable("FAVOURITES")
                .whereClause()
                .whereEquals("ENTITY_TYPE", EntityType.PRODUCT.toString())
                .and().appendToken("(").whereBitMask("STATE", 4).appendToken(")")
                .appendToken(")")
                .and().appendToken("ID").inOperator().appendToken("(")
                    .selectColumn("PRODUKT_ID")
                    .fromTable("PRODUKTE_STAENDE_REL")
                    .whereClause()
                    .appendToken("STAND_ID").inOperator().appendToken("(")
                        .select().appendToken("STAND_ID")
                        .fromTable("STAENDE_KARTENELEMENTE_REL")
                        .whereClause().whereIn("KARTENELEMENT_ID", ids)
                        .appendToken(")")
                    .appendToken(")")
                .orderByRaw("S_ORDER");
        return builder.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        // Reads only the summary fields, even though the query selects every column.
        return new ProductItem().loadSummary(cursor);
    }
}
