package app.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.api.ExhibitorSync;
import app.api.IndexChangeListener;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.database2.AppDatabase;
import app.exhibitor.Company;
import app.model.book.Book;
import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * Favourites and their export through ExhibitorSync on the attached favourites file:
 * states, notes and picture notes, per-type counts, the upload rows, the type keys and the export
 * text and zip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesJobsTest {

    private final ExhibitorSync sync = ExhibitorSync.getInstance();

    @Before
    public void writeContentDb() {
        AppDatabase.INSTANCE.close();
        File file = StorageManager.INSTANCE.getConfigFile();
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table FIRMEN (ID, NAME, FLAGS INTEGER)");
        db.execSQL("insert into FIRMEN values ('u1','ACME',0),('u3','Hidden',2048)");
        db.close();
        FavouritesDb.attachFavouriteDb();
    }

    @After
    public void close() {
        AppDatabase.INSTANCE.close();
    }

    private static List<String> ids(SqlStatement statement) {
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndexOrThrow("ENTITY_ID")));
        }
        c.close();
        return ids;
    }

    @Test
    public void notesPicturesAndCountsGoToTheirTables() throws Exception {
        sync.storeState("n1", Company.class, "ACME", 4);
        sync.storeState("n2", Company.class, "Bolt", 8);
        assertEquals(0x14, (int) sync.setNote("n1", Company.class, "ACME", "booth tour at 10"));
        assertEquals("booth tour at 10", sync.getNoteText("n1", Company.class));
        assertEquals(0x14, (int) sync.getState("n1", Company.class));

        File picture = writePicture("p1.jpg", 40, 20);
        assertEquals(0x34, (int) sync.addFavorite("n1", Company.class, "ACME", picture.getPath()));
        assertEquals(picture.getPath(), sync.getAttachmentFiles("n1", Company.class)[0]);

        DatedFavourite summary = sync.buildSummary(Company.class, null);
        assertEquals("company", summary.getKey());
        assertEquals(1, (int) summary.getCount());
        assertEquals(1, (int) summary.getExtraCount());

        // an empty note clears only the note bit
        assertEquals(0x24, (int) sync.setNote("n1", Company.class, "ACME", ""));
    }

    @Test
    public void uploadRowsLeaveOutHiddenEntities() {
        sync.storeState("u1", Company.class, "ACME", 4);
        sync.storeState("u3", Company.class, "Hidden", 4);
        List<String> upload = ids(FavouritesDb.FavouriteQueries.selectFavouritesWithNotes(Company.class));
        assertEquals(1, upload.size());
        assertEquals("u1", upload.get(0));
    }

    @Test
    public void everyTypeKeyMapsBackToItsType() {
        for (EntityType type : EntityType.values()) {
            assertEquals(type, EntityType.fromName(type.toString()));
        }
        assertEquals("book", EntityType.fromClass(Book.class).toString());
    }

    @Test
    public void exportTextListsMarkedItemsWithNotesAndZipScalesPictures() throws Exception {
        sync.storeState("e1", Company.class, "ACME", 4);
        sync.storeState("e2", Company.class, "Bolt", 2);
        sync.setNote("e1", Company.class, "ACME", "ask for the catalogue");
        sync.addFavorite("e1", Company.class, "ACME", writePicture("p2.jpg", 400, 200).getPath());

        String text = sync.getExportPath();
        assertTrue(text, text.contains("ACME"));
        assertTrue(text, text.contains("ask for the catalogue"));
        assertFalse(text, text.contains("Bolt"));

        File zip = sync.exportToFile(2, new IndexChangeListener() {
            @Override public void onIndexAdded(int p) { }
            @Override public void onIndexRemoved(int p) { }
            @Override public void onIndexChanged(int p) { }
            @Override public void onIndexMoved(int p) { }
        });
        Map<String, byte[]> entries = unzip(zip);
        assertEquals(text, new String(entries.get("favourites.txt"), "UTF-8"));
        byte[] picture = entries.get("pictures/p2.jpg");
        assertNotNull(entries.keySet().toString(), picture);
        assertEquals(200, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }

    @Test
    public void exportOfNothingGivesNoFile() {
        assertEquals("", sync.getExportPath());
        assertNull(sync.exportToFile(0, null));
    }

    private static File writePicture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }
}
