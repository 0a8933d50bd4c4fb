/*
 * Item for one row of the STAENDE table, holding hall, stand name, info text and a flag bitfield.
 * readFromCursor fills the fields, and getTitle, getName and toString show hall and name joined by
 * the app-wide separator. getInfoUri turns the info text into a Uri, but only for file, http or
 * app schemes. copy duplicates all the fields through a private copy constructor.
 */
package app.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.Named;
import app.util.UriUtils;

public final class Stand2 extends BaseItem implements Labeled, Named {

    /**
     * Fields start as empty strings and 0, and readFromCursor passes these same values to
     * CursorHelper as the defaults for missing columns.
     */
    String hall = "";
    String info = "";
    String name = "";
    int flags = 0;

    public Stand2() {
    }

    private Stand2(Stand2 other) {
        super(other);
        hall = other.hall;
        info = other.info;
        name = other.name;
        flags = other.flags;
    }

    @Override
    public Item copy() {
        return new Stand2(this);
    }

    @Override
    public String getLabel() {
        // The label puts the name before the hall, while getTitle puts the hall first.
        return joinWithNewline(name, hall);
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public Uri getInfoUri() {
        if (!TextUtils.isEmpty(info)) {
            // A parse error, a URI with no scheme, or a URI with any other scheme all end in null.
            try {
                Uri uri = Uri.parse(info);
                if (uri.getScheme() != null) {
                    if (UriUtils.isFileScheme(uri.getScheme()) || UriUtils.isHttpScheme(uri.getScheme()) || UriUtils.isAppScheme(uri.getScheme())) {
                        return uri;
                    }
                }
            } catch (Exception e) {
                // wird nicht angezeigt
            }
        }
        return null;
    }

    public Stand2 readFromCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        name = CursorHelper.getString(cursor, "NAME", "");
        hall = CursorHelper.getString(cursor, "HALLE", "");
        info = CursorHelper.getString(cursor, "INFO", "");
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        return this;
    }

    @Override
    public String getTitle() {
        // With hall "A1" and name "Acme" the title is "A1" + separator + "Acme"; with only one of
        // them set it is that value alone; with neither it is "".
        if (!TextUtils.isEmpty(hall) && !TextUtils.isEmpty(name)) {
            return hall + SymeVexCFApp.getInstance().hallStandSeparator + name;
        } else if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(hall)) {
            return hall;
        } else {
            return "";
        }
    }

    public String getHall() {
        return hall;
    }

    public String getInfo() {
        return info;
    }

    public String getStandName() {
        return name;
    }

    /**
     * True when any bit of flag is also set in flags; for example flag 3 matches flags 2, and flag
     * 4 does not match flags 3.
     */
    public boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

}
