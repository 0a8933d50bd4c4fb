/*
 * Drives the detail screens through the app's activity shell under Robolectric. Before each test
 * the sample configs and content database are installed, and the exhibitor sync, the downloads and
 * appointments databases and the feature flags are brought up on that content. After each test the
 * shared AppDatabase is closed. A test calls open with an app-scheme URI, which builds a fresh
 * EgcfFragmentActivity and polls until a fragment of the wanted class shows content, then reads
 * texts, visibilities and child counts from the returned root; shareText works on whatever the
 * last successful open stored.
 */
package app.details;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SampleContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.database2.AppDatabase;
import app.api.AppointmentsDatabase;
import app.api.DownloadsDatabase;
import app.api.ExhibitorSync;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Each detail screen opened with its app-scheme URI, as a link hands it to the shell, shows
 * the entity's title and sections from the sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * Runs before every test, so each test starts from the content written here; a test that edits
     * tables does so after this and before its open.
     */
    @Before
    public void installSampleContent() throws Exception {
        SampleContent.installConfigs("config.plist", "urlconfig.plist", "en/uicustom.plist");
        SampleContent.writeDatabase();
        // what ContentSyncManager does once the content is installed
        ExhibitorSync.getInstance().resetAndSync();
        DownloadsDatabase.getInstance().reopenDatabase();
        AppointmentsDatabase.getInstance().reopenDatabase();
        SymeVexCFApp.getInstance().loadFeatureFlags();
    }

    @After
    public void closeDb() {
        // AppDatabase.INSTANCE outlives a single test; closing it lets the next test's setup write
        // and open the content database anew.
        AppDatabase.INSTANCE.close();
    }

    /**
     * Both fields are overwritten by each successful open and read by shareText, so shareText acts
     * on the screen opened last.
     */
    private EgcfFragmentActivity activity;
    private Fragment screenFragment;

    /** Opens the URI in the shell, as a link hands it in, and waits until the screen has loaded. */
    private View open(String uri, Class<? extends Fragment> screen) throws Exception {
        // The shell gets the URI only as the intent's data; no extras are set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup() takes the activity through create, start and resume, so the shell has handled
        // the intent before polling starts; every call builds a new activity, which is why a
        // second open in one test rebuilds the screen from stored data.
        activity = Robolectric.buildActivity(EgcfFragmentActivity.class, intent).setup().get();
        // At most 200 rounds with a 20 ms sleep each, about 4,000 ms of sleeping before the screen
        // counts as not loaded.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks queued on the main looper so far; posted fragment transactions and
            // results handed to the main thread only run here.
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                View root = f.getView();
                // Loaded means a fragment of the requested class whose root is a ViewGroup with
                // its first child visible; fragments of other classes, or without a view yet, are
                // checked again next round.
                if (screen.isInstance(f) && root instanceof ViewGroup
                        && ((ViewGroup) root).getChildAt(0).getVisibility() == View.VISIBLE) {
                    screenFragment = f;
                    return root;
                }
            }
            // The sleep gives work on other threads time to finish before the looper is idled
            // again.
            Thread.sleep(20);
        }
        throw new AssertionError("screen did not load: " + uri);
    }

    /** Shares from the screen's menu and returns the text handed to the chooser. */
    private String shareText() {
        ((DetailFragment) screenFragment).onMenuItem(new RoboMenuItem(R.id.default_menu_share));
        // The started activity is the chooser; the intent wrapped in its EXTRA_INTENT holds the
        // shared text in EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(View root, int id) {
        // The id must name a TextView inside the given view; the text comes back as a String so
        // assertEquals compares contents.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void exhibitorDetail() throws Exception {
        View v = open("egcf://companies?id=F1", ExhibitorDetailsFragment.class);
        assertEquals("Acme Cranes GmbH", text(v, R.id.exhibitor_details_title));
        assertTrue(((ViewGroup) v.findViewById(R.id.exhibitor_details_stand_container)).getChildCount() > 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.exhibitor_details_person_container).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.exhibitor_details_brands_container).getVisibility());
        // The company name followed by a newline means the title is the whole first line of the
        // share text.
        assertTrue(shareText().startsWith("Acme Cranes GmbH\n"));
        // favourite toggle: the company becomes a favourite
        v.findViewById(R.id.exhibitor_details_title).performClick();
        // A non-zero state for F1 as a Company means the click stored the favourite.
        assertTrue(ExhibitorSync.getInstance().getState("F1", app.exhibitor.Company.class) != 0);
    }

    @Test
    public void exhibitorShowsOnlyTheSegmentsOfItsBits() throws Exception {
        // F3 has SEGMENTE 5: the first and third segment, not the second
        View v = open("egcf://companies?id=F3", ExhibitorDetailsFragment.class);
        ViewGroup segments = v.findViewById(R.id.exhibitor_details_segment_container);
        StringBuilder shown = new StringBuilder();
        // Child 0 is left out and only the rows after it are compared. 5 is binary 101: bits 0 and
        // 2 set, bit 1 clear, giving two names, each followed by '|'.
        for (int i = 1; i < segments.getChildCount(); i++) {
            shown.append(text(segments.getChildAt(i), R.id.detail_view_item_title)).append('|');
        }
        assertEquals("Trade visitors|Start-ups|", shown.toString());
    }

    @Test
    public void productDetail() throws Exception {
        View v = open("egcf://products?id=PR1", ProductDetailFragment.class);
        assertEquals("Tower crane TC-500", text(v, R.id.product_details_title));
        // LOGO is the picture, WEB the link
        assertEquals("http://127.0.0.1:8765/web/acme-tc500.html", text(v, R.id.product_details_webbt));
        assertEquals("Acme Cranes GmbH", text(v, R.id.product_details_companybt));
    }

    @Test
    public void talkDetail() throws Exception {
        View v = open("egcf://talks?id=V1", TalkDetailsFragment.class);
        assertTrue(text(v, R.id.talk_details_title).startsWith("Opening keynote"));
        // sponsor from VORTRAEGE.SPONSOR, speaker from VORTRAEGE_PERSONEN_REL
        assertEquals(View.VISIBLE, v.findViewById(R.id.talk_details_sponsor_container).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.talk_details_person_container).getVisibility());
        // its three rating questions (stars, single and multiple choice) sit between the header
        // and the comment / send views
        ViewGroup reviews = v.findViewById(R.id.talk_details_reviews_container);
        assertEquals(View.VISIBLE, reviews.getVisibility());
        assertEquals(7, reviews.getChildCount());
        String share = shareText();
        // The first line is the full talk title and the second the location; share is passed as
        // the message so a mismatch prints the actual text.
        assertTrue(share, share.startsWith("Opening keynote: The digital construction site\nForum Hall A\n"));
    }

    @Test
    public void talkWithoutLogoStillShowsItsSponsor() throws Exception {
        // The table is changed after setup wrote the database and before open, so the screen loads
        // the talk without its LOGO value.
        app.database.SqlDatabase.getInstance().execSqlWithArgs(
                "update VORTRAEGE set LOGO = NULL where ID = 'V1'", new String[0]);
        View v = open("egcf://talks?id=V1", TalkDetailsFragment.class);
        ViewGroup sponsors = v.findViewById(R.id.talk_details_sponsor_container);
        assertEquals(View.VISIBLE, sponsors.getVisibility());
        assertEquals(2, sponsors.getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.talk_details_person_container).getVisibility());
    }

    @Test
    public void checkedRatingAnswersWithLongIdsAreStoredAndShownAgain() throws Exception {
        // the topics question's answers get seven-digit ids
        app.database.SqlDatabase.getInstance().execSqlWithArgs(
                "update ANTWORTEN set ID = ID + 1000000 where ID in ('4', '5', '6')", new String[0]);
        app.database.SqlDatabase.getInstance().execSqlWithArgs(
                "update BEWERTUNGEN_ANTWORTEN_REL set ANTWORT_ID = ANTWORT_ID + 1000000 where BEWERTUNG_ID = '3'", new String[0]);
        View v = open("egcf://talks?id=V1", TalkDetailsFragment.class);
        List<CheckBox> boxes = AppRun.views(v, CheckBox.class, new ArrayList<>());
        // The boxes are only checked here; the reopened screen below shows which of them were
        // kept.
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        // a third id would not fit the stored number: that box does not stay checked
        boxes.get(2).setChecked(true);
        assertFalse(boxes.get(2).isChecked());

        // A second open builds a new activity and fragment, so the checked states shown here come
        // from what was stored, not from the earlier views.
        View again = open("egcf://talks?id=V1", TalkDetailsFragment.class);
        List<CheckBox> shown = AppRun.views(again, CheckBox.class, new ArrayList<>());
        assertTrue(shown.get(0).isChecked());
        assertTrue(shown.get(1).isChecked());
        assertFalse(shown.get(2).isChecked());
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
        assertEquals(View.VISIBLE, v.findViewById(R.id.press_info_details_person_container).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.press_info_details_company_container).getVisibility());
    }

    @Test
    public void brandDetail() throws Exception {
        // The brand URI opens an ExhibitorFragment; open checks the class with isInstance, so a
        // subclass would match as well.
        View v = open("egcf://brand?id=M1", ExhibitorFragment.class);
        assertEquals("Acme Lift", text(v, R.id.brand_details_title));
        assertEquals("Acme Cranes GmbH", text(v, R.id.brand_details_companybt));
    }
}
