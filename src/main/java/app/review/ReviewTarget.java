/*
 * Rating question built from a cursor row by readFromCursor, which fills the fields in place and
 * returns itself. copy duplicates it through the protected copy constructor, which subclasses can
 * reuse.
 */
package app.review;

import android.database.Cursor;

import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;

/**
 * One rating question (BEWERTUNGEN row) shown under a talk: a title, a description and either
 * stars / a single choice or, with FLAGS bit 1, a multiple choice over its answers (ANTWORTEN).
 */
public class ReviewTarget extends BaseItem {

    private String title = "";
    private String description = "";
    /**
     * Raw FLAGS value. Only bit value 1 is tested, so FLAGS 3 or 5 also mean multiple choice,
     * while 2 does not.
     */
    private int flags = 0;

    public ReviewTarget() {
    }

    protected ReviewTarget(ReviewTarget source) {
        super(source);
        title = source.title;
        description = source.description;
        flags = source.flags;
    }

    public ReviewTarget readFromCursor(Cursor c) {
        // The id is kept as text in the inherited itemId, which is the value the detail query
        // looks questions up by.
        itemId = CursorHelper.getString(c, "ID", "");
        title = CursorHelper.getString(c, "TITEL", "");
        description = CursorHelper.getString(c, "BESCHREIBUNG", "");
        flags = CursorHelper.getInteger(c, "FLAGS", 0);
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMultipleChoice() {
        return (flags & 1) != 0;
    }

    @Override
    public Item copy() {
        return new ReviewTarget(this);
    }
}
