/*
 * Drives the running app through its shell activity the way a user would. Each test starts the
 * app, switches tabs by clicking the tab whose label matches, then reads the list fragment's
 * ListView adapter or the search pager and asserts on what appears. start() sets the run and shell
 * fields and stop() tears them down, so every test must call start() first. Lists load
 * asynchronously, so every check on list contents polls through AppRun.waitFor with a timeout
 * instead of reading once.
 */
package app.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.details.TalkDetailsFragment;
import app.themefilter.ThemeFilterDialog;
import app.ui.list.EntityListFragment;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import search.SearchInputFragment;
import search.SearchResultsFragment;

/** The lists as a user reaches them in the running shell: tabs, rows, search field and filter dialog. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Set by start(); stays null if launching throws, which is why stop() checks it.
     */
    private AppRun run;
    private EgcfFragmentActivity shell;

    @After
    public void stop() {
        // Runs after every test, failed ones included, so the app that start() launched is stopped
        // before the next test launches its own.
        if (run != null) {
            run.stop();
        }
    }

    private void start() throws Exception {
        // Launches with no start URI; toShell waits up to 60 s for the main shell, and the
        // assertion below turns a missing shell into a clear failure.
        run = AppRun.launch(null);
        shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
    }

    /** Clicks the tab whose label is the text, as a finger on the tab bar does. */
    private void tab(String label) {
        // Searches the whole window from the decor view, but find() only accepts a TextView below
        // a TabWidget, so the same words elsewhere on screen are ignored.
        View v = find(shell.getWindow().getDecorView(), label);
        assertNotNull("no tab " + label, v);
        while (!(v.getParent() instanceof TabWidget)) v = (View) v.getParent();
        // The loop before this click climbs from the label to the view whose direct parent is the
        // TabWidget, which is the tab itself; hasTabParent already proved such an ancestor exists,
        // so the loop always ends.
        v.performClick();
    }

    /**
     * Depth-first search in child order that returns the first match, or null when nothing
     * matches; a TextView matches only if its text equals the label exactly and it lies somewhere
     * below a TabWidget.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && hasTabParent(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean hasTabParent(View v) {
        // Walks up while the parent is a View; the window root's parent is not a View, so the walk
        // ends there with false.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof TabWidget) return true;
        }
        return false;
    }

    private <T extends Fragment> T screen(Class<T> type) {
        return AppRun.screen(shell, type);
    }

    /** The entity rows (not headers) the list shows, waiting for the load. */
    private static List<Object> rows(Fragment list, Class<?> kind) {
        // Filled inside the lambda because the lambda cannot reassign a local; it is cleared on
        // each poll so only the last poll's rows are kept.
        List<Object> rows = new ArrayList<>();
        AppRun.waitFor(() -> {
            rows.clear();
            // Looked up afresh on every poll because the list view or its adapter may not exist
            // yet; both null cases count as no rows.
            ListView l = list.getView().findViewById(R.id.fragment_entity_list_listview);
            ListAdapter a = l == null ? null : l.getAdapter();
            // Headers are skipped by keeping only instances of kind; for example, an adapter
            // holding a date header and two talks yields two rows when kind is Talk.
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (kind.isInstance(a.getItem(i))) rows.add(a.getItem(i));
            }
            return !rows.isEmpty();
        }, 15_000);
        // The waitFor result is ignored, so after 15 s without rows this returns an empty list and
        // the caller's own assertion reports it.
        return rows;
    }

    @Test
    public void talksTabShowsTheTimelineAndARowOpensTheTalk() throws Exception {
        start();
        tab("Talks");
        EntityListFragment talks = screen(EntityListFragment.class);
        List<Object> rows = rows(talks, app.lecture.Talk.class);
        assertTrue("no talks listed", !rows.isEmpty());
        // the timeline runs by start time
        for (int i = 1; i < rows.size(); i++) {
            // Equal start times pass; a row fails only if it starts strictly before the row above
            // it.
            assertTrue(!((app.lecture.Talk) rows.get(i)).getStartDate().before(((app.lecture.Talk) rows.get(i - 1)).getStartDate()));
        }

        ListView list = talks.getView().findViewById(R.id.fragment_entity_list_listview);
        // Finds the first Talk position in the adapter, skipping any leading headers; the earlier
        // non-empty check means at is set.
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount() && at < 0; i++) {
            if (list.getAdapter().getItem(i) instanceof app.lecture.Talk) at = i;
        }
        String title = ((app.lecture.Talk) list.getAdapter().getItem(at)).getTitle();
        // Clicks the row at that position without a row view, passing the position as the id as
        // well.
        list.performItemClick(null, at, at);
        TalkDetailsFragment detail = screen(TalkDetailsFragment.class);
        // Any visible text that starts with the talk's title counts, so the detail screen may show
        // more after the title.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).stream().anyMatch(s -> s.startsWith(title)), 10_000));
    }

    @Test
    public void searchTabWithATermShowsOneTabPerKindWithHits() throws Exception {
        start();
        tab("Search");
        SearchInputFragment input = screen(SearchInputFragment.class);
        EditText field = input.getView().findViewById(R.id.fragment_entity_list_text_filter);
        field.setText("crane");
        // Sending IME_ACTION_SEARCH acts as pressing the keyboard's search key after typing the
        // term.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsFragment results = screen(SearchResultsFragment.class);
        ViewPager pager = results.getView().findViewById(R.id.fragment_entity_search_pager);
        // At least two pages are expected, one for each kind of entity with hits for the term.
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2, 15_000));
        List<String> titles = new ArrayList<>();
        // The page titles serve only as the failure message of the next assertion.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        assertTrue(titles.toString(), AppRun.waitFor(() -> AppRun.texts(shell).contains("Acme Cranes GmbH"), 10_000));
    }

    @Test
    public void theFilterDialogNarrowsTheExhibitors() throws Exception {
        start();
        tab("Exhibitors");
        EntityListFragment companies = screen(EntityListFragment.class);
        // Counted before filtering; the filtered list must end up smaller than this but not empty.
        int all = rows(companies, app.exhibitor.Company.class).size();
        // The add image of the filter preview opens the theme filter dialog.
        companies.getView().findViewById(R.id.view_filter_preview_add_image).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ThemeFilterDialog, 5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no filter dialog: " + dialog, dialog instanceof ThemeFilterDialog && dialog.isShowing());
        LinearLayout main = dialog.findViewById(R.id.dialog_theme_filter_main_page_layout);
        assertTrue(AppRun.waitFor(() -> main.getChildCount() > 0, 10_000));
        // Picks the first root theme, which moves the dialog to that root's sub-theme list.
        main.getChildAt(0).performClick();
        ListView sublist = dialog.findViewById(R.id.dialog_theme_filter_sub_themes_list);
        assertTrue(AppRun.waitFor(() -> sublist.getAdapter() != null && sublist.getAdapter().getCount() > 0, 10_000));
        sublist.performItemClick(null, 0, 0); // Cranes and lifting
        View ok = dialog.findViewById(R.id.dialog_theme_filter_button_ok);
        // The first click on OK returns from the sub-themes to the roots; the second confirms and
        // applies the filter.
        ok.performClick();
        ok.performClick();
        // Polls until the list has fewer companies than before but still some; each poll re-reads
        // the adapter through rows(), which itself waits for at least one row.
        assertTrue(AppRun.waitFor(() -> {
            List<Object> now = rows(companies, app.exhibitor.Company.class);
            return now.size() < all && now.size() > 0;
        }, 15_000));
        // The chosen sub-theme's title must appear among the shell's texts once the filter
        // applies.
        assertTrue(AppRun.texts(shell).toString(), AppRun.texts(shell).contains("Cranes and lifting"));
    }
}
