package app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * D1-D6: each detail screen opened with its app-scheme URI, as a link hands it to the shell, shows
 * the entity's title and sections from the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    @Before
    public void installSampleContent() throws Exception {
        for (String name : new String[]{"config.plist", "urlconfig.plist", "en/uicustom.plist"}) {
            boolean localized = name.startsWith("en/");
            File target = StorageManager.INSTANCE.getFile(name.replace("en/", ""), true, localized);
            Files.copy(Paths.get("src/main/content/data", name), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SymeVexCFApp.getInstance().loadConfigs();
        AppDatabase.INSTANCE.close();
        File db = StorageManager.INSTANCE.getConfigFile();
        db.getParentFile().mkdirs();
        db.delete();
        // the build makes eyec.bin from eyec.sql the same way (sqlite3)
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/content/data/en/eyec.sql"))) {
            if (line.trim().startsWith("--")) continue;
            sql.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                sqlite.execSQL(sql.toString());
                sql.setLength(0);
            }
        }
        sqlite.close();
        FavouritesDb.attachFavouriteDb();
    }

    @After
    public void closeDb() {
        AppDatabase.INSTANCE.close();
    }

    /** Opens the URI in the shell, as a link hands it in, and waits until the screen has loaded. */
    private View open(String uri, Class<? extends Fragment> screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, intent).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                View root = f.getView();
                if (screen.isInstance(f) && root instanceof ViewGroup
                        && ((ViewGroup) root).getChildAt(0).getVisibility() == View.VISIBLE) {
                    return root;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen did not load: " + uri);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void exhibitorDetail() throws Exception {
        View v = open("egcf://companies?id=F1", ExhibitorDetailsFragment.class);
        assertEquals("Acme Cranes GmbH", text(v, R.id.exhibitor_details_title));
    }

    @Test
    public void productDetail() throws Exception {
        View v = open("egcf://products?id=PR1", ProductDetailFragment.class);
        assertEquals("Tower crane TC-500", text(v, R.id.product_details_title));
        assertEquals(View.VISIBLE, v.findViewById(R.id.product_details_webbt).getVisibility());
    }

    @Test
    public void talkDetail() throws Exception {
        View v = open("egcf://talks?id=V1", TalkDetailsFragment.class);
        assertTrue(text(v, R.id.talk_details_title).startsWith("Opening keynote"));
    }

    @Test
    public void personDetail() throws Exception {
        View v = open("egcf://person?id=P1", PersonDetailFragment.class);
        assertEquals("Dr. Ada Lovelace", text(v, R.id.person_details_name));
    }

    @Test
    public void jobDetail() throws Exception {
        View v = open("egcf://jobs?id=J1", JobDetailsFragment.class);
        assertTrue(text(v, R.id.job_details_title).startsWith("Crane technician"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.job_details_companies_container).getVisibility());
    }

    @Test
    public void pressInfoDetail() throws Exception {
        View v = open("egcf://info?id=PI1", PressInfoFragment.class);
        assertEquals("Acme presents the TC-500", text(v, R.id.press_info_title));
        assertNotNull(v.findViewById(R.id.press_info_details_person_container));
    }

    @Test
    public void brandDetail() throws Exception {
        View v = open("egcf://brand?id=M1", ExhibitorFragment.class);
        assertEquals("Acme Lift", text(v, R.id.brand_details_title));
    }
}
