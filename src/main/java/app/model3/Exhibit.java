/*
 * Holds one exhibit place read from a database row, with its hall, name, info, sort key and a flag
 * bit mask. fromCursor maps the named columns onto the public constructor, and toString joins hall
 * and name with a separator taken from the app instance.
 */
package app.model3;

import android.database.Cursor;

import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * Gelände, Halle, etc.
 */
public class Exhibit {

    private final int flags;
    private final String hall;
    private final String id;
    private final String info;
    private final String name;
    private String sortOrder;

    public Exhibit(String id, String hall, String name, String info,
                   String sortId, int flags) {
        this.id = id;
        this.hall = hall;
        this.name = name;
        this.info = info;
        this.sortOrder = sortId;
        this.flags = flags;
    }

    public static Exhibit fromCursor(Cursor cursor) {
        return new Exhibit(AppUtils.getStringColumn(cursor, "ID"),
                           AppUtils.getStringColumn(cursor, "HALLE"),
                           AppUtils.getStringColumn(cursor, "NAME"),
                           AppUtils.getStringColumn(cursor, "INFO"),
                           AppUtils.getStringColumn(cursor, "S_ORDER"),
                           AppUtils.getIntegerColumn(cursor, "FLAGS"));
    }

    public String getHall() {
        return this.hall;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }
    
    /**
     * A stored flags value of -1 means no flags at all, so every query then returns false;
     * otherwise any shared bit counts, e.g. flags 5 gives true for 4 and false for 2.
     */
    public boolean hasFlag(int flag) {
    	if ( flags == -1 ) {
    		return false;
    	}
    	return (flag & flags) != 0;
    }
    
    /**
     * Hall and name joined by the app's hall/stand separator.
     */
    @Override
    public String toString() {
    	return hall + SymeVexCFApp.getInstance().hallStandSeparator + name;
    }
}
