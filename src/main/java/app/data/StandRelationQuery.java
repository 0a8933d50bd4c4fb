/*
 * Finds the KARTENELEMENTE rows for the stands of one company, talk or product and reads them as
 * MapArea items. The constructor picks the relation table and partner column from the entity
 * class. buildListQuery then nests two IN subqueries: first the stands related to the entity, then
 * the elements linked to those stands.
 */
package app.data;

import android.database.Cursor;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.lecture.Talk;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.query.ProductItem;

public class StandRelationQuery extends CursorRepository {

    private final String entityId;
    private final String relationTable, standColumn, partnerColumn;

    public StandRelationQuery(String entityId, Class entityClass) {
        this.entityId = entityId;
        // Any class other than Company, ProductItem or Talk is rejected with a RuntimeException,
        // and a null class throws NullPointerException at equals. This is why the final else can
        // only mean ProductItem.
        if (!entityClass.equals(Company.class) &&
            !entityClass.equals(ProductItem.class) &&
            !entityClass.equals(Talk.class))
        {
            throw new RuntimeException("Invalid entity class, no stand relation exists for "
                    + entityClass.toString());
        }
        if (entityClass.equals(Company.class)) {
            standColumn = "STAND_ID";
            relationTable  = "FIRMEN_STAENDE_REL";
            partnerColumn = "FIRMA_ID";
        } else if (entityClass.equals(Talk.class)) {
            standColumn = "STAND_ID";
            relationTable  = "VORTRAEGE_STAENDE_REL";
            partnerColumn = "VORTRAG_ID";
        } else {
            standColumn = "STAND_ID";
            relationTable  = "PRODUKTE_STAENDE_REL";
            partnerColumn = "PRODUKT_ID";
        }
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // For Company and id 42, the inner subquery selects STAND_ID from FIRMEN_STAENDE_REL where
        // FIRMA_ID equals 42. The middle one selects the KARTENELEMENT_ID values of those stands,
        // and the outer one selects all matching elements. The "))" token closes both subqueries.
        return new SqlBuilder().selectColumn("*").fromTable("KARTENELEMENTE")
                .whereClause().appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "ID"))
                .inOperator().appendToken("(")
                .selectColumn("KARTENELEMENT_ID").fromTable("STAENDE_KARTENELEMENTE_REL")
                .whereClause().appendToken(CursorHelper.qualifyColumn("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
                .inOperator().appendToken("(")
                .selectColumn(standColumn).fromTable(relationTable)
                .whereClause().whereColumnEquals(relationTable, partnerColumn, entityId)
                .appendToken("))")
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getEntityClass() {
        return MapArea.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new MapArea().fillFromCursor(cursor);
    }
}
