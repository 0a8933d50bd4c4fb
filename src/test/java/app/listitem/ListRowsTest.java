/*
 * Checks that BaseRowAdapter.getView builds a row for each kind of item, shows the item's text,
 * keeps its holder as a view tag and reuses a view passed back in. The first test makes items from
 * one-row cursors over an empty content database with the favourites attached and an empty config.
 * The second loads brands from the sample content and puts a decoded logo into the bitmap cache.
 * Both close AppDatabase at their end.
 */
package app.listitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.BaseRowAdapter;
import app.bitmap.BitmapCache;
import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.model.book.Book;
import app.model.brand.BrandQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.TextItem;
import app.topics.Topic;
import app.topics.TopicQuery;
import de.teldatix.android.eyeguidecf.SampleContent;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * The rows of the lists: each kind of item gets its row layout and holder, shows its texts,
 * and a recycled row keeps its holder.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

    /**
     * Turns a comma-separated list of qualified columns into a one-row cursor: each name is
     * trimmed and its table prefix removed, so "T.A, T.B, T.C" with table T gives A, B and C.
     * Values fill the row from the left and missing ones stay null, so {"x"} gives x, null, null;
     * more values than columns make arraycopy throw. The cursor is returned already on its row.
     */
    private static MatrixCursor cursorOf(String qualifiedColumns, String table, Object[] row) {
        List<String> names = new ArrayList<>();
        for (String c : qualifiedColumns.split(",")) names.add(c.trim().replace(table + ".", ""));
        MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]));
        Object[] full = new Object[names.size()];
        System.arraycopy(row, 0, full, 0, row.length);
        cursor.addRow(full);
        cursor.moveToFirst();
        return cursor;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void everyKindOfItemIsShownInItsOwnRow() throws Exception {
        // rows ask the favourites for their state: an empty content database with them attached
        AppDatabase.INSTANCE.close();
        // The shared database was closed just above; its file is deleted and recreated as an empty
        // SQLite file, with mkdirs covering a missing folder.
        File db = StorageManager.INSTANCE.getConfigFile();
        db.getParentFile().mkdirs();
        db.delete();
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        FavouritesDb.attachFavouriteDb();
        File config = StorageManager.INSTANCE.getFile("config.plist", true, false);
        // An empty plist dict is written so loadConfigs has a file to parse; try-with-resources
        // closes the writer before it is read.
        try (FileWriter w = new FileWriter(config)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict></dict></plist>");
        }
        SymeVexCFApp.getInstance().loadConfigs();

        // Values follow the order of TopicQuery.COLUMNS; any columns past the array stay null
        // through cursorOf.
        Topic topic = new Topic().readFromCursor(cursorOf(TopicQuery.COLUMNS, "THEMEN",
                new Object[]{"t1", "t1", "-1", "-1", "Cranes", "Cranes", null, 0}));
        Company company = new Company().loadListFromCursor(cursorOf(FirmListQuery.LIST_COLUMNS, "FIRMEN",
                new Object[]{"c1", "", "", "Acme", "-1", "", "", 0, "", 0, "Acme"}));
        Book book = new Book("b1", "Cranes 101", "A. Author", "Press", "978-3", null);
        List<Item> items = Arrays.asList(new TextItem("C"), topic, company, book);
        BaseRowAdapter adapter = new BaseRowAdapter(null, items, 19);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A null convertView makes the adapter inflate a new row for each position.
        assertEquals("C", text(adapter.getView(0, null, parent), R.id.list_item_category_separator_text));
        assertEquals("Cranes", text(adapter.getView(1, null, parent), R.id.list_item_theme_text));
        assertEquals("Acme", text(adapter.getView(2, null, parent), R.id.list_item_company_text));
        View bookRow = adapter.getView(3, null, parent);
        assertEquals("A. Author", text(bookRow, R.id.list_item_book_author));
        Object holder = bookRow.getTag(R.id.list_item_book_tag_id);
        assertEquals(BookViewHolder.class, holder.getClass());
        // a recycled book row keeps its holder
        assertSame(bookRow, adapter.getView(3, bookRow, parent));
        assertSame(holder, bookRow.getTag(R.id.list_item_book_tag_id));
        AppDatabase.INSTANCE.close();
    }

    @Test
    public void aBrandRowReusedForABrandWithALogoHidesTheLetterItShowedBefore() throws Exception {
        SampleContent.installConfigs("config.plist", "urlconfig.plist", "en/uicustom.plist");
        SampleContent.writeDatabase();
        FavouritesDb.attachFavouriteDb();
        // HydroMax's logo file is missing, Acme Lift's is on disk and already decoded
        Item letter = new BrandQuery().loadItem(LoadMode.LIST, "M3");
        Item withLogo = new BrandQuery().loadItem(LoadMode.LIST, "M1");
        File logo = new File(StorageManager.INSTANCE.getPicturesDir(), "brands/m1.png");
        logo.getParentFile().mkdirs();
        // The source path is relative, so the test has to run with the module folder as working
        // directory.
        Files.copy(Paths.get("src/main/content/pics/brands/m1.png"), logo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the app sizes its cache from the heap as an int, which the test JVM's 2 GB heap overflows: a phone's cache
        ReflectionHelpers.setField(SymeVexCFApp.getInstance(), "bitmapCache",
                new BitmapCache(RuntimeEnvironment.getApplication(), 1 << 20));
        // The cache key is the logo's absolute path; a 4x4 bitmap is enough for the row to find a
        // decoded logo.
        SymeVexCFApp.getInstance().getBitmapCache().put(logo.getAbsolutePath(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        BaseRowAdapter adapter = new BaseRowAdapter(null, Arrays.asList(letter, withLogo), 19);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_brand_placeholder).getVisibility());
        // The row that showed M3's letter is handed back for M1: binding has to hide the
        // placeholder again, not only set it on a newly inflated row.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals(View.GONE, row.findViewById(R.id.list_item_brand_placeholder).getVisibility());
        AppDatabase.INSTANCE.close();
    }
}
