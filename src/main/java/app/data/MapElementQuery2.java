/*
 * Builds SQL for the KARTENELEMENTE table, optionally limited to one map id and one element type,
 * and reads each row into a MapArea. buildBaseQuery and toQuery each open a WHERE clause and hand
 * the builder to applyFilters, so the list, detail and count queries all share one set of filter
 * conditions. buildDetailQuery adds an ID match after those filters. count hands the COUNT query
 * from toQuery to CursorHelper.countRows.
 */
package app.data;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public class MapElementQuery2 extends CursorRepository implements QueryProvider {

    /**
     * A null or empty mapId switches the map filter off, and a negative type switches the type
     * filter off; the shorter constructors pass null and -1 for these.
     */
    protected final String mapId;
    protected final int type;

    public MapElementQuery2(String mapId, int type) {
        this.mapId = mapId;
        this.type = type;
    }

    public MapElementQuery2(String mapId) {
        this(mapId, -1);
    }

    public MapElementQuery2(int type) {
        this(null, type);
    }

    public MapElementQuery2() {this(null, -1);}

    @Override
    public Class getEntityClass() {
        return MapArea.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new MapArea().fillFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildBaseQuery().build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode,  String key) {
        SqlBuilder builder = buildBaseQuery();

        // This repeats the tests in applyFilters: an AND is needed only when a filter condition
        // was already written, otherwise the ID match follows the WHERE directly.
        if (!TextUtils.isEmpty(mapId) || type >= 0) {
            builder.and();
        }

        return builder
                .whereColumnEquals("KARTENELEMENTE", "ID", key)
                .build();
    }

    @Override
    public SqlStatement toQuery() {
        SqlBuilder builder = new SqlBuilder()
                .select().count()
                .fromTable("KARTENELEMENTE")
                .whereClause();

        return applyFilters(builder).build();
    }

    /**
     * Returns what CursorHelper.countRows gives for the filtered COUNT(*) query, so it honours the
     * same mapId and type filters as the list query.
     */
    public int count() {
        return CursorHelper.countRows(toQuery());
    }

    protected SqlBuilder buildBaseQuery() {
        SqlBuilder builder = new SqlBuilder()
                .selectColumn("*")
                .fromTable("KARTENELEMENTE")
                .whereClause();

        return applyFilters(builder);
    }

    protected SqlBuilder applyFilters(SqlBuilder builder) {
        if (!TextUtils.isEmpty(mapId)) {
            builder.whereColumnEquals("KARTENELEMENTE", "KARTEN_ID", mapId);
        }

        if (type >= 0) {
            // Joins the type condition to the map condition only when a map condition was written
            // before it.
            if (!TextUtils.isEmpty(mapId)) {
                builder.and();
            }

            if (type >= 17 && type <= 23) {
                /* Types 17 to 23 are matched by bitmask, with the 0x10 flag
                 * cleared from the compared value */
                int compareTypeData = type & ~0x10;
                builder.whereColumnBitMask("KARTENELEMENTE", "TYPE", compareTypeData);
            } else {
                builder.whereColumnEquals("KARTENELEMENTE", "TYPE", Integer.toString(type));
            }
        }

        return builder;
    }
}
