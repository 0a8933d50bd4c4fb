/*
 * Holds one answer, an ID and a description read from a cursor row; the protected copy constructor
 * backs copy().
 */
package app.answer;

import android.database.Cursor;

import app.database.CursorHelper;

import app.model2.BaseItem;

public class AnswerEntity extends BaseItem {

  private String description;

  public AnswerEntity() {
    itemId = "";
    description = "";
  }

  /**
   * Both columns default to empty strings, and returning this lets a new entity be filled in one
   * expression.
   */
  public AnswerEntity fillFromCursor(Cursor c) {
    itemId = CursorHelper.getString(c, "ID", "");
    description = CursorHelper.getString(c, "BESCHREIBUNG", "");
    return this;
  }

  protected AnswerEntity(AnswerEntity source) {
    super(source);
    description = source.description;
  }

  @Override
  public app.model2.Item copy() {
    return new AnswerEntity(this);
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getTitle() {
    return null;
  }
}
