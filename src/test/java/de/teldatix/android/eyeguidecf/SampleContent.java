/*
 * Puts sample configs and the content database into the app's storage for tests that skip
 * StartActivity. installConfigs copies files and then reloads the configs. writeDatabase rebuilds
 * the database file statement by statement from the SQL source.
 */
package de.teldatix.android.eyeguidecf;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.database2.AppDatabase;

/** The bundled sample content put in place for rule tests that do not run the whole start. */
public final class SampleContent {
    private SampleContent() {
    }

    /** Copies the named files of src/main/content/data ("en/..." = the language dir) and loads the configs. */
    public static void installConfigs(String... names) throws Exception {
        for (String name : names) {
            // The "en/" prefix marks a localized file and is stripped from the target name, e.g.
            // "en/config.plist" goes to the localized "config.plist".
            boolean localized = name.startsWith("en/");
            File target = StorageManager.INSTANCE.getFile(name.replace("en/", ""), true, localized);
            // Paths are relative to the working directory; REPLACE_EXISTING lets repeated installs
            // overwrite.
            Files.copy(Paths.get("src/main/content/data", name), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Configs are loaded once, after every file is in place.
        SymeVexCFApp.getInstance().loadConfigs();
    }

    /** Makes the content database eyec.bin from eyec.sql, as the build does with sqlite3. */
    public static void writeDatabase() throws Exception {
        // The open database is closed before its file is deleted and rewritten.
        AppDatabase.INSTANCE.close();
        File db = StorageManager.INSTANCE.getConfigFile();
        db.getParentFile().mkdirs();
        db.delete();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        StringBuilder sql = new StringBuilder();
        // Lines starting with "--" are skipped; other lines accumulate until one ends with ";",
        // e.g. "CREATE TABLE t (" and "a TEXT);" run as one execSQL.
        for (String line : Files.readAllLines(Paths.get("src/main/content/data/en/eyec.sql"))) {
            if (line.trim().startsWith("--")) continue;
            sql.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                sqlite.execSQL(sql.toString());
                sql.setLength(0);
            }
        }
        sqlite.close();
    }
}
