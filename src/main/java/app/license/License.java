/*
 * Licence entity read from a cursor row, with copy support for the repository layer.
 */
package app.license;

import android.database.Cursor;

import app.database.CursorHelper;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.Named;

/**
 * One licence (LIZENZEN row): name, info text and logo picture.
 */
public class License extends FlaggedItem implements Named, Labeled {

    /**
     * Fields start as empty strings, so the getters give "" before readFromCursor runs.
     */
    private String title = "";
    private String info = "";
    private String logo = "";

    public License() {
    }

    protected License(License source) {
        // Copies the superclass state first, then the three licence fields.
        super(source);
        title = source.title;
        info = source.info;
        logo = source.logo;
    }

    /**
     * Reads the columns of {@link LicenseQuery#LIST_COLUMNS}.
     */
    public License readFromCursor(Cursor c) {
        // Each column falls back to an empty string. The method returns this so it can follow new
        // License() in one expression.
        itemId = CursorHelper.getString(c, "ID", "");
        title = CursorHelper.getString(c, "NAME", "");
        info = CursorHelper.getString(c, "INFO", "");
        logo = CursorHelper.getString(c, "LOGO", "");
        return this;
    }

    /**
     * Title, name and label all come from the one NAME column.
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getLabel() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    /**
     * The logo picture name (LOGO), looked up in the licences picture folder.
     */
    public String getLogoUrl() {
        return logo;
    }

    /**
     * The picture that stands for the licence on a company screen: its logo.
     */
    public String getLicenseId() {
        return logo;
    }

    @Override
    public Item copy() {
        return new License(this);
    }
}
