/*
 * Builds SQL for map elements tied to favourited companies and products, and shares its subquery
 * helpers with StandQuery. Each static append method writes a balanced subquery into the builder
 * passed in and returns it, so the caller opens and closes the surrounding IN parentheses itself.
 * The list query picks the KARTENELEMENTE rows linked through STAENDE_KARTENELEMENTE_REL to any
 * stand of a company or product found by appendFavourites.
 */
package app.data;

import android.text.TextUtils;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.model2.LoadMode;

public class MapElementQuery extends MapElementQuery2 {

    /**
     * Selects FAVOURITES.ENTITY_ID for rows of the given entity type whose STATE passes the bit
     * mask 4. The mask test is kept in its own parentheses.
     */
    public static SqlBuilder appendFavourites(SqlBuilder qb, EntityType type) {
        return qb.selectColumn(CursorHelper.qualifyColumn("FAVOURITES", "ENTITY_ID"))
                .fromTable("FAVOURITES")
                .whereClause()
                    .whereColumnEquals("FAVOURITES", "ENTITY_TYPE", type.toString())
                .and().appendToken("(")
                    .whereColumnBitMask("FAVOURITES", "STATE", 4)
                .appendToken(")");
    }
    public static SqlBuilder appendCompanyStands(SqlBuilder qb) {
        qb.select().appendToken(CursorHelper.qualifyColumn("FIRMEN_STAENDE_REL", "STAND_ID"))
        .fromTable("FIRMEN_STAENDE_REL")
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("FIRMEN_STAENDE_REL", "FIRMA_ID"))
                .inOperator().appendToken("(");
        return appendFavourites(qb, EntityType.COMPANY).appendToken(")");
    }

    public static SqlBuilder appendProductStands(SqlBuilder qb) {
        qb.select().appendToken(CursorHelper.qualifyColumn("PRODUKTE_STAENDE_REL", "STAND_ID"))
                .fromTable("PRODUKTE_STAENDE_REL")
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("PRODUKTE_STAENDE_REL", "PRODUKT_ID"))
                .inOperator().appendToken("(");
        return appendFavourites(qb, EntityType.PRODUCT).appendToken(")");
    }


    public MapElementQuery(String mapId) {
        // The type passed up is -1, so buildListQuery checks only mapId before adding AND.
        super(mapId, -1);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder qb = buildBaseQuery();
        if (!TextUtils.isEmpty(mapId)) {
            qb = qb.and();
        }
        qb.appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "ID")).inOperator().appendToken("(");
        return appendStandFilter(qb)
                .appendToken(")")
                .orderByColumn("KARTENELEMENTE", "KARTEN_ID").build();
    }

    SqlBuilder appendStandFilter(SqlBuilder parent) {
        parent.select()
                .appendToken(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID"))
                .fromTable("STAENDE_KARTENELEMENTE_REL")
                .whereClause()
                .appendToken(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .inOperator().appendToken("(");
        // The company and product stand lists are joined with UNION inside the STAND_ID IN
        // parenthesis opened above, which the final token closes.
        SqlBuilder companyStands = appendCompanyStands(parent);
        companyStands.union();
        SqlBuilder result = appendProductStands(companyStands);
        result.appendToken(")");
        return result;
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
