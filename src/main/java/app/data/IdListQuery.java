/*
 * Narrows the base map-element query of MapElementQuery2 to the elements linked to the given stand
 * ids through STAENDE_KARTENELEMENTE_REL.
 */
package app.data;

import android.text.TextUtils;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

import java.util.Collections;
import java.util.List;

public class IdListQuery extends MapElementQuery2 {

    final List<String> ids;

    public IdListQuery(String id) {
        this(Collections.singletonList(id));
    }

    public IdListQuery(List<String> ids) {
        super(null);
        this.ids = ids;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder qb = buildBaseQuery();
        // An AND is inserted only when mapId is non-empty or type is not negative, the two cases
        // treated here as already holding a base condition. Otherwise the IN test follows the base
        // query directly.
        if (!TextUtils.isEmpty(mapId) || type >= 0) {
            qb.and();
        }
        return qb.appendToken(CursorHelper.qualifyColumn("KARTENELEMENTE", "ID"))
                .inOperator().appendToken("(")
                    .selectColumn("KARTENELEMENT_ID").fromTable("STAENDE_KARTENELEMENTE_REL")
                    .whereClause()
                    .whereColumnIn("STAENDE_KARTENELEMENTE_REL", "STAND_ID", ids)
                .appendToken(")").build();
    }
}
