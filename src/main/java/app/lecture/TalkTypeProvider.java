/*
 * Reads talk types from VORTRAGS_TYPEN as TalkGroup items; the list query returns all rows ordered
 * by S_ORDER, and the detail query returns the row whose ID matches.
 */
package app.lecture;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class TalkTypeProvider extends CursorRepository {

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder()
                .selectColumn("*")
                .fromTable("VORTRAGS_TYPEN")
                .orderByRaw("S_ORDER")
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        return new SqlBuilder().
                select().
                appendToken("*").
                fromTable("VORTRAGS_TYPEN").
                whereClause().whereEquals("ID", id).build();
    }

    @Override
    public Class getEntityClass() {
        return TalkGroup.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {

        // Each row becomes a new TalkGroup filled from the cursor's current row, whatever the
        // mode.
        return new TalkGroup().readFromCursor(cursor);
    }
}
