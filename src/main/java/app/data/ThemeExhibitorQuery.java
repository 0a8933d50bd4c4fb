/*
 * Builds a standalone statement that lists STAND_ID and NAME for the companies of one theme. It
 * joins FIRMEN_STAENDE_REL to FIRMEN and orders by FIRMEN.S_ORDER.
 */
package app.data;

import app.database.SqlBuilder;
import app.database.SqlStatement;

public class ThemeExhibitorQuery extends MapElementQuery2 {

    public static SqlStatement buildExhibitorsByTheme(String themeId) {
        // The S_ORDER alternatives "01", empty and NULL sit in parentheses so that their ORs
        // cannot bypass the theme and join conditions that are joined by AND.
        return new SqlBuilder()
                .selectColumn("STAND_ID,NAME").fromTable("FIRMEN_STAENDE_REL,FIRMEN")
                .whereClause().column("FIRMEN", "ID").inOperator().appendToken("(")
                .selectColumn("FIRMA_ID").fromTable("FIRMEN_THEMEN_REL")
                .whereClause().whereColumnEquals("FIRMEN_THEMEN_REL", "THEMA_ID", themeId)
                .appendToken(")")
                .and()
                    .whereColumnsEqual("FIRMEN_STAENDE_REL", "FIRMA_ID", "FIRMEN", "ID")
                .and().appendToken("(")
                    .whereColumnEquals("FIRMEN_STAENDE_REL", "S_ORDER", "01")
                .or().whereColumnEquals("FIRMEN_STAENDE_REL", "S_ORDER", "")
                .or().whereIsNull("FIRMEN_STAENDE_REL", "S_ORDER")
                .appendToken(")")
                .orderByColumn("FIRMEN", "S_ORDER")
                .build();
    }

}
