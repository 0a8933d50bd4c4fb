/*
 * Lists the talks in VORTRAEGE whose PARENT_ID equals the given id, with ordering added by the
 * inherited appendOrder; no subselect is needed because the parent id sits on the talk row.
 */
package app.lecture;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;

public class TalksByParentQuery extends TalkProvider {
    final String parentId;

    public TalksByParentQuery(String parentId) {
        this.parentId = parentId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return appendOrder(new SqlBuilder("select")
                .appendToken(getColumns(mode))
                .appendToken("from").appendToken("VORTRAEGE")
                .appendToken("where")
                .whereColumnEquals("VORTRAEGE", "PARENT_ID", parentId)).build();
    }
}
