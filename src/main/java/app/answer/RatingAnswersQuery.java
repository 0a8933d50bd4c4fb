/*
 * Lists the answers linked to one rating by joining ANTWORTEN with BEWERTUNGEN_ANTWORTEN_REL,
 * filtered by the rating ID given at construction. Each cursor row becomes an AnswerEntity through
 * readItem; buildDetailQuery returns null.
 */
package app.answer;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;

import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class RatingAnswersQuery extends CursorRepository {

  private final String ratingId;

  public RatingAnswersQuery(String ratingId) {
    this.ratingId = ratingId;
  }

  @Override
  protected SqlStatement buildListQuery(LoadMode mode) {
    SqlBuilder b = new SqlBuilder();
    // Selects ANTWORTEN.ID and BESCHREIBUNG, keeps relation rows whose BEWERTUNG_ID equals
    // ratingId and whose ANTWORT_ID matches the answer ID, and orders them by the relation's
    // S_ORDER.
    b.select().appendToken(CursorHelper.qualifyColumn("ANTWORTEN", "ID")).appendToken(",")
      .appendToken(CursorHelper.qualifyColumn("ANTWORTEN", "BESCHREIBUNG")).from().appendToken("ANTWORTEN")
      .appendToken(",").appendToken("BEWERTUNGEN_ANTWORTEN_REL").whereClause()
      .whereColumnEquals("BEWERTUNGEN_ANTWORTEN_REL", "BEWERTUNG_ID", ratingId).and()
      .appendToken(CursorHelper.qualifyColumn("ANTWORTEN", "ID")).appendToken("=")
      .appendToken(CursorHelper.qualifyColumn("BEWERTUNGEN_ANTWORTEN_REL", "ANTWORT_ID"))
      .orderByColumn("BEWERTUNGEN_ANTWORTEN_REL", "S_ORDER");
    return b.build();
  }

  @Override
  public Class getEntityClass() {
    return AnswerEntity.class;
  }

  @Override
  protected Item readItem(LoadMode mode, Cursor c) {
    return new AnswerEntity().fillFromCursor(c);
  }

  @Override
  protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
    return null;
  }

}
