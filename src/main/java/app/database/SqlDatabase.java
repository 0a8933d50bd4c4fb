/*
 * Wraps one SQLCipher database, opened through DatabaseOpenHelper, and passes queries, updates and
 * transaction calls on to it. open, or openDefault with the config file path, must run before any
 * other method, since each one uses the database field. close releases the helper and clears both
 * fields until the next open. Opening first logs native library, data and ICU directory state,
 * then loads the SQLCipher native libraries with one fallback before creating the helper; the
 * shared instance comes from AppDatabase rather than from this class.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import app.database2.AppDatabase;
import app.database2.DatabaseOpenHelper;
import app.nativelib.LibraryLoader;
import app.settings.AppLogger;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public final class SqlDatabase {
    private SQLiteDatabase database;
    private DatabaseOpenHelper helper;

    /**
     * Only logs whether the ICU directory and its data file exist under the app's files dir, the
     * file's length, and whether the system copy exists; it changes nothing.
     */
    private void logIcuState(Context context) {
        File databaseDirectory = context.getFilesDir();
        //noinspection SpellCheckingInspection
        File icuDirectory = new File(databaseDirectory, "icu");
        //noinspection SpellCheckingInspection
        File datafile = new File(icuDirectory, "icudt46l.dat");

        boolean systemICUFileExists = new File("/system/usr/icu/icudt46l.dat").exists();

        AppLogger.info("ICU: icuDir exists: " + icuDirectory.exists() +
            " dataFile exists: " + datafile.exists() + " length: " + datafile.length() +
            " systemICUFileExists: " + systemICUFileExists);
    }

    public void close() {
        AppLogger.info("closing database " + database.getPath());
        helper.close();
        helper = null;
        database = null;
    }

    /**
     * Binds every arg as a string at positions 1, 2 and so on, and returns the first column of the
     * first result row as a long.
     */
    public long queryLong(String sql, String[] args) {
        SQLiteStatement statement = database.compileStatement(sql);
        if (args != null && args.length > 0) {
            int index = 1;
            for (String arg : args) {
                statement.bindString(index++, arg);
            }
        }
        long result = statement.simpleQueryForLong();
        statement.close();
        return result;
    }

    /**
     * Marking the transaction successful before ending it commits the work begun by
     * beginTransaction; ending without that mark would roll it back.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public long executeUpdate(String sql, String[] args) {
        SQLiteStatement statement = database.compileStatement(sql);
        if (args != null && args.length > 0) {
            for (int i = 1; i <= args.length; i++) {
                statement.bindString(i, args[i - 1]);
            }
        }
        // Returns the number of rows changed by the update or delete.
        long count = statement.executeUpdateDelete();
        statement.close();

        return count;
    }

    public void open(String databaseFilename) {
        Context context = SymeVexCFApp.getInstance().getApplicationContext();

        // log the state of the native library and data directories
        try {
            // Failures while logging these directories are caught, so they cannot stop the
            // database from opening.
            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            AppLogger.info("native: " + nativeLibraryDir);
            File nativeLibraryDirToCheck = new File(nativeLibraryDir);
            AppLogger.logFileAccess(nativeLibraryDirToCheck, true);

            String appDataDir = context.getApplicationInfo().dataDir;
            AppLogger.info("data: " + appDataDir);
            File shadowDirectory = new File(context.getFilesDir().getParentFile(), "lib");
            AppLogger.logFileAccess(shadowDirectory, true);

        } catch (Exception ex) {
            AppLogger.error(ex);
        }
        try {

            // If the native library cannot be linked, it is loaded through LibraryLoader and
            // loadLibs is tried once more; a failure of that retry is only logged, and opening
            // goes on.
            SQLiteDatabase.loadLibs(context);
        } catch (UnsatisfiedLinkError ex) {
            LibraryLoader.loadLibrary(context, "sqlcipher");
            try {
                SQLiteDatabase.loadLibs(context);
            } catch (Exception ex2) {
                AppLogger.error(ex2);
            }
            AppLogger.error("Using ReLinker solved UnsatisfiedLinkError!!!");
        }

        logIcuState(context);

        // The resolved path is shown only when it differs from the given name; File.length() gives
        // 0 when no file exists there yet.
        String databasePath = context.getDatabasePath(databaseFilename).getAbsolutePath();
        if (databasePath.equals(databaseFilename)) {
            AppLogger.info("opening database " + databaseFilename);
        } else {
            AppLogger.info("opening database " + databaseFilename + "( -> " + databasePath + ")");
        }
        File db = new File(databasePath);
        long fileSize = db.length();
        AppLogger.info("file size: " + fileSize);

        // The helper is kept so close can release it later; the database itself is obtained from
        // it in writable mode.
        helper = new DatabaseOpenHelper(context, databaseFilename);
        database = helper.getWritableDatabase("DATABASE_PASSPHRASE_PLACEHOLDER");

    }

    /**
     * Logs the first column of the first row as text, or nothing when no row is returned.
     */
    public void logQueryResult(String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                AppLogger.info(sql + ": " + cursor.getString(0));
            }
            cursor.close();
        }
    }

    static public SqlDatabase getInstance() {
        return AppDatabase.INSTANCE.getDatabase();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public int delete(String tableName, String whereClause, String[] args) {
        return database.delete(tableName, whereClause, args);
    }

    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public void execSqlWithArgs(String sql, String[] args) {
        database.execSQL(sql, args);
    }


    public void openDefault() {
        open(StorageManager.INSTANCE.getConfigFile().getPath());
    }

    public Cursor rawQuery(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }
}
