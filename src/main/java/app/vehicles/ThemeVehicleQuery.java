/*
 * Reuses ThemeQuery for one topic id, supplying the vehicle table, NoteItem rows and the link
 * lookup. As in the other vehicle sources, LIST mode reads summaries and every other mode reads
 * details.
 */
package app.vehicles;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.model2.Item;
import app.model2.LoadMode;
import app.query.ThemeQuery;

/**
 * The vehicles (FAHRZEUGE) linked to one topic through FAHRZEUGE_THEMEN_REL, in S_ORDER.
 */
public class ThemeVehicleQuery extends ThemeQuery {

    public ThemeVehicleQuery(String themeId) {
        super(themeId);
    }

    @Override
    public Class getEntityClass() {
        return NoteItem.class;
    }

    @Override
    public String tableName() {
        return "FAHRZEUGE";
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return mode == LoadMode.LIST ? new NoteItem().loadSummary(cursor) : new NoteItem().loadDetails(cursor);
    }

    @Override
    protected SqlBuilder appendThemeFilter(SqlBuilder query) {
        // Appends only the inner select of vehicle ids whose link row carries themeId; where it is
        // embedded is up to ThemeQuery. Columns are qualified with the relation table name, and
        // the id goes in through param rather than as a token.
        return query.appendRaw("select")
                .appendToken(CursorHelper.qualifyColumn("FAHRZEUGE_THEMEN_REL", "FAHRZEUG_ID"))
                .appendToken("from").appendToken("FAHRZEUGE_THEMEN_REL").appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("FAHRZEUGE_THEMEN_REL", "THEMA_ID"))
                .appendToken("=").param(themeId);
    }
}
