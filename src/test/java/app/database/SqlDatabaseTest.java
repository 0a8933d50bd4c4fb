package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * The database layer every job reads through (J1, J2): SqlBuilder queries run by SqlDatabase on a
 * small content file where the app opens it, the favourites file attached with SQLCipher's
 * "ATTACH ... KEY ?" statement, update.sql import and the cached row count.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlDatabaseTest {

    @Before
    public void writeContentDb() {
        AppDatabase.INSTANCE.close();
        File file = StorageManager.INSTANCE.getConfigFile();
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table FIRMEN (ID, NAME, LAND, S_ORDER, FLAGS INTEGER)");
        db.execSQL("insert into FIRMEN values ('f1','ACME','DE','B',0),('f2','Bolt','US$','A',0),"
                + "('f3','Hidden','DE','C',1),('f4','Crane?','DE','D',0)");
        db.close();
    }

    @After
    public void close() {
        AppDatabase.INSTANCE.close();
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void builtQueryBindsItsParametersAndSorts() {
        SqlStatement statement = new SqlBuilder().selectColumn("ID").fromTable("FIRMEN").whereClause()
                .whereColumnIn("FIRMEN", "LAND", Arrays.asList("DE", "US$")).and()
                .whereBitClear("FIRMEN", "FLAGS", 1)
                .orderByColumn("FIRMEN", "S_ORDER").limitTo(3).build();
        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        assertEquals(Arrays.asList("f2", "f1", "f4"), column(cursor, "ID"));
    }

    @Test
    public void cachedCountKeepsArgsWithDollarOrQuestionMark() {
        SqlStatement dollar = new SqlBuilder().select().count().fromTable("FIRMEN").whereClause()
                .whereColumnEquals("FIRMEN", "LAND", "US$").build();
        assertEquals(1, CursorHelper.countRowsCached(dollar, true));
        SqlStatement first = new SqlBuilder().select().count().fromTable("FIRMEN").whereClause()
                .whereColumnEquals("FIRMEN", "NAME", "Crane?").and().whereColumnEquals("FIRMEN", "LAND", "DE").build();
        SqlStatement second = new SqlBuilder().select().count().fromTable("FIRMEN").whereClause()
                .whereColumnEquals("FIRMEN", "NAME", "CraneDE").and().whereColumnEquals("FIRMEN", "LAND", "?").build();
        assertEquals(1, CursorHelper.countRowsCached(first, true));
        assertEquals(0, CursorHelper.countRowsCached(second, true));
    }

    @Test
    public void favouritesFileIsAttachedWithItsKeyClause() {
        FavouritesDb.attachFavouriteDb();
        SqlDatabase db = SqlDatabase.getInstance();
        db.execSqlWithArgs("insert into FAVOURITE_DB.FAVOURITES (ENTITY_ID, ENTITY_TYPE, STATE) values (?, ?, ?)",
                new String[]{"f2", "companies", "2"});
        assertEquals(1, db.queryLong("select count(*) from FAVOURITE_DB.FAVOURITES where ENTITY_ID = ?", new String[]{"f2"}));
        Cursor cursor = db.rawQuery("select NAME from FIRMEN inner join FAVOURITE_DB.FAVOURITES"
                + " on FIRMEN.ID = FAVOURITES.ENTITY_ID", null);
        assertEquals(Arrays.asList("Bolt"), column(cursor, "NAME"));
        assertEquals(1, db.executeUpdate("update FAVOURITE_DB.FAVOURITES set STATE = ? where ENTITY_ID = ?",
                new String[]{"4", "f2"}));
    }

    @Test
    public void updateScriptJoinsLinesInsideQuotesAndCommits() throws Exception {
        File script = new File(StorageManager.INSTANCE.getConfigFile().getParentFile(), "update.sql");
        try (FileWriter writer = new FileWriter(script)) {
            writer.write("insert into FIRMEN values ('f5','Two\nlines','DE','E',0);\n");
            writer.write("delete from FIRMEN where ID = 'f1';\n");
        }
        AppDatabase.INSTANCE.importSqlScript(StorageManager.INSTANCE.getConfigFile().getPath(), script.getPath());
        Cursor cursor = SqlDatabase.getInstance().rawQuery("select NAME from FIRMEN where ID in ('f1','f5')", null);
        assertEquals(Arrays.asList("Two\nlines"), column(cursor, "NAME"));
        assertTrue(AppDatabase.INSTANCE.tableExists("firmen"));
        assertFalse(AppDatabase.INSTANCE.tableExists("FAVOURITES"));
    }
}
