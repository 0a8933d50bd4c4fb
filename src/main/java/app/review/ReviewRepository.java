/*
 * Repository of one talk's rating questions, each read into a ReviewTarget. The list query joins
 * through the link table by talk id, while the detail query reads a question by its own id without
 * looking at any talk.
 */
package app.review;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * The rating questions of one talk: BEWERTUNGEN rows linked to the talk through
 * VORTRAEGE_BEWERTUNGEN_REL, in the link's S_ORDER.
 */
public class ReviewRepository extends CursorRepository {

    /**
     * Every column is qualified with BEWERTUNGEN, so that with two tables in FROM each value comes
     * from the question row and not from the link row.
     */
    static final String COLUMNS = CursorHelper.qualifyColumn("BEWERTUNGEN", "ID") + ","
            + CursorHelper.qualifyColumn("BEWERTUNGEN", "TITEL") + ","
            + CursorHelper.qualifyColumn("BEWERTUNGEN", "BESCHREIBUNG") + ","
            + CursorHelper.qualifyColumn("BEWERTUNGEN", "FLAGS");

    private final String talkId;

    public ReviewRepository(String talkId) {
        this.talkId = talkId;
    }

    @Override
    public Class getEntityClass() {
        return ReviewTarget.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new ReviewTarget().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // This is an implicit join: FROM both tables, filtered by the talk id and matched on ID =
        // BEWERTUNG_ID. A question linked twice to the same talk therefore appears twice.
        return new SqlBuilder().selectColumn(COLUMNS).from().appendToken("BEWERTUNGEN").appendToken(",")
                .appendToken("VORTRAEGE_BEWERTUNGEN_REL").whereClause()
                .whereColumnEquals("VORTRAEGE_BEWERTUNGEN_REL", "VORTRAG_ID", talkId).and()
                .whereColumnsEqual("BEWERTUNGEN", "ID", "VORTRAEGE_BEWERTUNGEN_REL", "BEWERTUNG_ID")
                .orderByColumn("VORTRAEGE_BEWERTUNGEN_REL", "S_ORDER")
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        // The detail query does not check the link table, so any question id loads, whichever talk
        // this repository was created for.
        return new SqlBuilder().selectColumn(COLUMNS).fromTable("BEWERTUNGEN").whereClause()
                .whereColumnEquals("BEWERTUNGEN", "ID", id).build();
    }
}
