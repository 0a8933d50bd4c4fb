/*
 * Loads products from the PRODUKTE table. List loads use a short column set, detail loads a longer
 * one, and both queries here sort by S_ORDER. readItem fills a ProductItem from the matching
 * column set, which keeps the selected columns and the columns read paired. Subclasses reuse
 * tableName, selectColumns and the static column lists to build filtered list queries.
 */
package app.query;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class BaseProductQuery extends CursorRepository {

    @Override
    public Class getEntityClass() {
        return ProductItem.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        // LIST reads only the summary columns; any other mode reads details, which relies on
        // selectColumns having selected the detail column set.
        return mode == LoadMode.LIST ? new ProductItem().loadSummary(cursor) : new ProductItem().loadDetails(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder("select").appendToken(selectColumns(mode))
                .appendToken("from").appendToken(tableName())
                .appendToken("order by").appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER"))
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        // The id is bound through param instead of being spliced into the SQL text.
        return new SqlBuilder("select").appendToken(selectColumns(mode))
                .appendToken("from").appendToken(tableName())
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn(tableName(), "ID"))
                .appendToken("=").param(id)
                .appendToken("order by").appendToken(CursorHelper.qualifyColumn(tableName(), "S_ORDER")).build();
    }

    protected String selectColumns(LoadMode mode) {
        // Any mode other than LIST gets the detail columns.
        return mode == LoadMode.LIST ? BaseProductQuery.listColumns(tableName())
                : BaseProductQuery.detailColumns(tableName());
    }

    public String tableName() {
        return "PRODUKTE";
    }

    public static String listColumns(String tablename) {
        // Each column is qualified with the table name, and the set matches exactly the columns
        // loadSummary reads.
        return CursorHelper.qualifyColumn(tablename, "ID") +
                "," + CursorHelper.qualifyColumn(tablename, "HALLE") +
                "," + CursorHelper.qualifyColumn(tablename, "TITEL") +
                "," + CursorHelper.qualifyColumn(tablename, "LOGO") +
                "," + CursorHelper.qualifyColumn(tablename, "BILDER") +
                "," + CursorHelper.qualifyColumn(tablename, "STAND") +
                "," + CursorHelper.qualifyColumn(tablename, "UNTERTITEL") +
                "," + CursorHelper.qualifyColumn(tablename, "S_ORDER") +
                "," + CursorHelper.qualifyColumn(tablename, "FLAGS");
    }

    public static String detailColumns(String tablename) {
        // Detail columns extend the list columns with the extra fields loadDetails reads after
        // loadSummary.
        return BaseProductQuery.listColumns(tablename) +
                "," + CursorHelper.qualifyColumn(tablename, "INFO") +
                "," + CursorHelper.qualifyColumn(tablename, "SPLASH_ID") +
                "," + CursorHelper.qualifyColumn(tablename, "WEB") +
                "," + CursorHelper.qualifyColumn(tablename, "BILDER_TEXTE") +
                "," + CursorHelper.qualifyColumn(tablename, "SCAN_ID") +
                "," + CursorHelper.qualifyColumn(tablename, "FIRMA_ID");
    }
}
