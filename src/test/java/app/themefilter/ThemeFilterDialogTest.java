/*
 * Installs the sample content shared with ListHostsTest, then runs the theme filter dialog for
 * companies in a bare activity. The first test picks the first root and its first sub-theme,
 * confirms, and checks the FilterSet handed to the callback; the second drops the THEMEN table and
 * checks that the dialog closes itself. The app database is closed after each test so the next one
 * reopens fresh content.
 */
package app.themefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.database.SqlDatabase;
import app.database2.AppDatabase;
import app.exhibitor.Company;
import app.search.FilterSet;
import app.search2.ListHostsTest;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * The theme filter dialog on the sample content offers the root themes of the list's kind,
 * opens a root's sub-themes with their hit counts, and hands the picked ones back as a FilterSet.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeFilterDialogTest {

    @Before
    public void installSampleContent() throws Exception {
        // Writes the database that every test here reads.
        ListHostsTest.installSampleContent();
    }

    @After
    public void closeDb() {
        AppDatabase.INSTANCE.close();
    }

    @Test
    public void pickedSubThemesComeBackAsTheFilter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array because the callback lambda cannot assign a local.
        final FilterSet[] result = new FilterSet[1];
        ThemeFilterDialog dialog = new ThemeFilterDialog(activity, Company.class, filter -> result[0] = filter, null);
        dialog.show();
        final LinearLayout main = dialog.findViewById(R.id.dialog_theme_filter_main_page_layout);
        // Root rows are added asynchronously, so the test polls for the first child.
        assertTrue(AppRun.waitFor(() -> main.getChildCount() > 0, 10_000));
        // one root carries companies with hits: the product groups (the segments have none)
        View root = main.getChildAt(0);
        assertEquals("Product groups", ((TextView) root.findViewById(R.id.list_item_theme_ifno_text)).getText().toString());
        assertEquals(2, main.getChildCount()); // the row and its divider

        root.performClick();
        final ListView sublist = dialog.findViewById(R.id.dialog_theme_filter_sub_themes_list);
        // Waits for the adapter and also for the sub-list layout to become visible, which shows
        // the dialog has moved to the sub-theme page.
        assertTrue(AppRun.waitFor(() -> sublist.getAdapter() != null
                && dialog.findViewById(R.id.dialog_theme_filter_sublist_layout).getVisibility() == View.VISIBLE, 10_000));
        assertEquals(4, sublist.getAdapter().getCount());
        FilterEntry cranes = (FilterEntry) sublist.getAdapter().getItem(0);
        assertEquals("Cranes and lifting", cranes.getTitle());
        // The sample content gives this sub-theme 3 hits.
        assertEquals(3, cranes.hitCount);
        sublist.performItemClick(null, 0, 0);

        View ok = dialog.findViewById(R.id.dialog_theme_filter_button_ok);
        ok.performClick(); // back to the roots
        ok.performClick(); // done
        // The filter keys the picked ids and titles by root title; only T11, the first sub-theme,
        // was picked.
        assertEquals(Arrays.asList("T11"), new ArrayList<>(result[0].getThemeIds("Product groups")));
        assertEquals("Cranes and lifting", result[0].getThemeTitle("Product groups"));
        assertEquals(Company.class, result[0].getEntityClass());
    }

    @Test
    public void theDialogClosesWhenItsThemesCannotBeLoaded() {
        // Removing the table makes the dialog's theme load fail.
        SqlDatabase.getInstance().execSql("drop table THEMEN");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThemeFilterDialog dialog = new ThemeFilterDialog(activity, Company.class, filter -> { }, null);
        dialog.show();
        // The dialog must dismiss itself within 10 s instead of staying on its progress page.
        assertTrue("still showing its progress page", AppRun.waitFor(() -> !dialog.isShowing(), 10_000));
    }
}
