/*
 * Loads items from the SQL database through statements that subclasses build. List and detail
 * queries run on the shared database, readItem turns each row into an Item, and each cursor is
 * closed after reading. queryItems can also read and fill the shared query cache, but loadItems
 * always bypasses it. Two helpers read plain string columns: the distinct values of a column, and
 * ids matched by name.
 */
package app.model2;

import android.database.Cursor;

import java.util.ArrayList;

import app.database.CursorHelper;
import app.database.QueryCache;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;

public abstract class CursorRepository extends RepositoryBase {
    /**
     * Called with the cursor already on a row; it should read that row and leave the cursor where
     * it is.
     */
    protected abstract Item readItem(LoadMode mode, Cursor cursor);

    /**
     * Returning null makes queryItems yield an empty list without touching the database.
     */
    protected abstract SqlStatement buildListQuery(LoadMode mode);

    protected abstract SqlStatement buildDetailQuery(LoadMode mode, String objectId);

    @Override
    public final Item loadItem(LoadMode mode, String id) {
        SqlStatement q = buildDetailQuery(mode, id);
        // Only the first row of the detail result is used. No row, or no cursor, gives null.
        return queryFirst(mode, q);
    }

    public ArrayList<Item> queryItems(LoadMode mode, boolean useCache) {
        ArrayList<Item> lst = new ArrayList<>();
        SqlStatement q;
        q = buildListQuery(mode);
        if (q == null) return lst;
        if (useCache) {
            // The cache is looked up by the statement's text. A hit that is an ArrayList is
            // returned without running the query.
            Object obj = QueryCache.getInstance().get(q.toString());
            if (obj == null || !(obj instanceof ArrayList)) {
            }
            else {
                try {
                    return (ArrayList<Item>)obj;
                } catch (Exception e){
                    // ignore
                }
            }
        }

        SqlDatabase db = SqlDatabase.getInstance();
        Cursor c;

        // A null cursor leaves the list empty, and that empty list is still stored below when
        // useCache is set.
        c = db.rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                lst.add(readItem(mode, c));
            }
            c.close();
        }
        if (useCache) {
            // The fresh result is stored even when it is empty.
            QueryCache.getInstance().put(q, lst);
        }
        return lst;
    }


    protected final ArrayList<String> queryDistinct(String column, String tableName) {
        SqlStatement q;
        // Builds "select DISTINCT column from table order by", followed by the column as qualified
        // by CursorHelper and ASC. There are no bound arguments.
        q = new SqlBuilder("select").appendToken("DISTINCT")
                .appendToken(column)
                .appendToken("from")
                .appendToken(tableName)
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn(tableName, column) + " ASC")
                .build();
        if (q == null) return new ArrayList<>();
        SqlDatabase db = SqlDatabase.getInstance();
        Cursor c;

        c = db.rawQuery(q.getSql(), q.getArgs());
        ArrayList<String> lst = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                lst.add(CursorHelper.getString(c, column, ""));
            }
            c.close();
        }
        return lst;
    }

    /**
     * Returns the ids of the rows of the table whose NAME contains the filter text.
     */
    protected final ArrayList<String> findIdsByName(String filter, String tableName) {
        // The filter is wrapped in % on both sides, so any NAME containing it matches; for example
        // "ab" becomes "%ab%".
        SqlStatement q = new SqlBuilder().selectColumn("ID").fromTable(tableName).whereClause()
                .whereLike(tableName, "NAME", "%" + filter + "%").build();
        ArrayList<String> lst = new ArrayList<>();
        Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                lst.add(CursorHelper.getString(c, "ID", ""));
            }
            c.close();
        }
        return lst;
    }

    public final Item queryFirst(LoadMode mode, SqlStatement q) {
        if (q == null) return null;
        SqlDatabase db = SqlDatabase.getInstance();
        Cursor c;
        c = db.rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            Item t = null;
            // moveToFirst returns false on an empty result, leaving t null.
            if (c.moveToFirst()) {
                t = readItem(mode, c);
            }
            c.close();
            return t;
        }
        return null;
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        // Plain loads never read or write the query cache.
        return queryItems(mode, false);
    }
}
