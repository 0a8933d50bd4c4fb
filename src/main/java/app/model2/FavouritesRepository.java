/*
 * Builds SQL that joins an entity table with the FAVOURITES table. A row matches when the entity
 * id equals FAVOURITES.ENTITY_ID, the entity type equals the one derived from getEntityClass, and
 * STATE carries any of the given bit masks. Results are ordered by FAVOURITES.S_ORDER. The default
 * variants use the masks 4 and 8.
 */
package app.model2;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.favourites.EntityType;

public abstract class FavouritesRepository extends CursorRepository {


    /**
     * Expects a builder already inside its where clause. The state tests are ORed inside
     * parentheses so they don't bind with the ANDed join conditions. For states {4, 8} the tail
     * reads "and ( mask 4 test or mask 8 test ) order by S_ORDER".
     */
    protected SqlBuilder appendFavouriteStates(SqlBuilder qb, String entityTable, String entityIdColumn, int[] states) {
        qb.appendToken(CursorHelper.qualifyColumn(entityTable, entityIdColumn))
                .appendToken("=").appendToken(CursorHelper.qualifyColumn("FAVOURITES", "ENTITY_ID"))
                .and().appendToken(CursorHelper.qualifyColumn("FAVOURITES", "ENTITY_TYPE"))
                .appendToken("=")
                .param(EntityType.fromClass(getEntityClass()).toString())
                .and()
                .appendToken("(");
        for (int i = 0; i < states.length; i++) {
            qb.whereColumnBitMask("FAVOURITES", "STATE", states[i]);
            // This check keeps "or" from being appended after the last mask.
            if (i != states.length - 1) {
                qb.or();
            }
        }
        return qb.appendToken(")").orderByColumn("FAVOURITES", "S_ORDER");
    }

    protected SqlBuilder buildFavouriteQuery(String columnName, String entityTable, String entityIdColumn, int[] states) {
        // Selects one column from the entity table and FAVOURITES as a comma join.
        // appendFavouriteStates then fills in the where clause.
        SqlBuilder qb = new SqlBuilder()
                .selectColumn(columnName)
                .fromTable(entityTable)
                .appendToken(",")
                .appendToken("FAVOURITES")
                .whereClause();
        appendFavouriteStates(qb, entityTable, entityIdColumn, states);
        return qb;
    }

    protected FavouritesRepository() {
    }

    protected SqlBuilder appendDefaultFavouriteStates(SqlBuilder qb, String entityTable, String entityIdColumn) {
        return  appendFavouriteStates(qb, entityTable, entityIdColumn, new int[]{4, 8});
    }

    protected SqlBuilder buildFavourites(String columnName, String entityTable, String entityIdColumn) {
        return buildFavouriteQuery(columnName, entityTable, entityIdColumn, new int[]{4, 8});
    }
}
