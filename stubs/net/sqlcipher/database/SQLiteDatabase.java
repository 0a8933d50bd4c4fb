// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher) net.sqlcipher.database.SQLiteDatabase.
// SQLCipher's native library cannot run here, so every call is handed on to android.database.sqlite: the content
// database is a plain SQLite file. Passphrases and ATTACH keys are taken and not used.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    /** SQLCipher's cursor factory type; the stand-in always uses Android's default cursors. */
    public interface CursorFactory {
    }

    /** SQLCipher's "ATTACH ... KEY expr" clause, which plain SQLite does not need. */
    private static final Pattern ATTACH_KEY =
            Pattern.compile("(?is)^(\\s*attach\\b.*?)\\s+key\\s+(\\?|'(?:[^']|'')*')\\s*(;?\\s*)$");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; Android's own SQLite is already part of the framework. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void execSQL(String sql) {
        Matcher m = ATTACH_KEY.matcher(sql);
        // SQLCipher attaches the file encrypted with the KEY given, whereas here the clause is cut
        // off, since Android's SQLite has no KEY syntax in ATTACH.
        db.execSQL(m.matches() ? m.group(1) + m.group(3) : sql);
    }

    /**
     * An "ATTACH ? AS ? KEY ?" statement loses its KEY clause, and with it the bound key when that was a parameter,
     * so the file is attached as plain SQLite.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            sql = m.group(1) + m.group(3);
            if ("?".equals(m.group(2)) && bindArgs != null && bindArgs.length > 0) {
                bindArgs = Arrays.copyOf(bindArgs, bindArgs.length - 1);
            }
        }
        db.execSQL(sql, bindArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public String getPath() {
        return db.getPath();
    }
}
