/*
 * Drives the real start to the main shell in each test and checks navigation through the shell's
 * leftFragment and rightFragment and its views. The checks cover every egcf host mapped to its
 * screen; the tab bar, banner, drawer, back history and feed badge; a kiosk config link that
 * restarts the app and later idles to the kiosk home and interstitial; the tablet's two panes; and
 * the review check. Each test owns one AppRun, stopped in @After.
 */
package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.bauma16.R;

/** The main shell's tabs, drawer, history, link routing, banners and badges; the kiosk link; the tablet's dual pane. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Steps 300 ms so the opened link's fragment transaction runs, then reads what the left pane
     * holds.
     */
    private static Fragment shown(EgcfFragmentActivity shell) {
        AppRun.waitFor(() -> false, 300);
        return shell.leftFragment;
    }

    @Test
    public void everyHostOpensItsScreen() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        // LinkedHashMap keeps insertion order, so links open one after another on the same shell
        // in a fixed sequence.
        Map<String, String> hosts = new LinkedHashMap<>();
        hosts.put("egcf://companies", "EntityListFragment");
        hosts.put("egcf://companies?id=F1", "ExhibitorDetailsFragment");
        // An unknown id is still expected to open the detail screen, not a list or nothing.
        hosts.put("egcf://companies?id=NOPE404", "ExhibitorDetailsFragment");
        hosts.put("egcf://talks?id=V1", "TalkDetailsFragment");
        hosts.put("egcf://products?id=PR1", "ProductDetailFragment");
        hosts.put("egcf://vehicles?id=FZ1", "ProductDetailFragment");
        hosts.put("egcf://jobs?id=J1", "JobDetailsFragment");
        hosts.put("egcf://brand?id=M1", "ExhibitorFragment");
        hosts.put("egcf://info?id=PI1", "PressInfoFragment");
        hosts.put("egcf://person?id=P1", "PersonDetailFragment");
        hosts.put("egcf://themes?id=T1", "EntityListFragment");
        hosts.put("egcf://talks", "EntityListFragment");
        hosts.put("egcf://licenses", "EntityListFragment");
        hosts.put("egcf://dbsearch", "SearchInputFragment");
        hosts.put("egcf://dbsearch?searchStr=Acme", "SearchResultsFragment");
        hosts.put("egcf://hall?showcfinder=1", "ShowCfinderFragment");
        hosts.put("egcf://hall", "HallPlanFragment");
        hosts.put("egcf://favcalendar", "FavouritesCalendarFragment");
        hosts.put("egcf://calendar", "ThemesCalendarFragment");
        hosts.put("egcf://settings", "SettingsFragment");
        hosts.put("egcf://handshake", "HandshakeFragment");
        hosts.put("egcf://image?url=x.png", "ImageFragment");
        hosts.put("egcf://favexport", "FavouritesExportFragment");
        hosts.put("egcf://voting", "VotingFragment");
        hosts.put("egcf://webview/index.html", "WebFragment");
        hosts.put("egcf://webview/quicklinks.html", "TilesWebFragment");
        hosts.put("egcf://webview/favorites.html", "FavoritesWebFragment");
        // Collects every mismatch so one run reports all failing links; the final assertEquals
        // against "" prints the list.
        StringBuilder wrong = new StringBuilder();
        for (Map.Entry<String, String> e : hosts.entrySet()) {
            try {
                shell.openUri(Uri.parse(e.getKey()));
                Fragment f = shown(shell);
                String name = f == null ? "null" : f.getClass().getSimpleName();
                                // A screen of the right class without a view also counts as wrong.
                                if (!e.getValue().equals(name) || f.getView() == null) {
                    wrong.append(e.getKey()).append(" -> ").append(name).append('\n');
                }
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                wrong.append(e.getKey()).append(" crashed: ").append(t).append('\n');
            }
        }
        assertEquals("", wrong.toString());
    }

    /** The back key as the device hands it in. */
    private static void back(EgcfFragmentActivity shell) {
        // Down then up, as a device sends it; the activity may act on either.
        shell.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    private static View tab(EgcfFragmentActivity shell, int index) {
        // Index into the tab bar's children, 0 being the home tab.
        return ((TabWidget) shell.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
    }

    @Test
    public void tabsDrawerHistoryBannerAndBadges() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        // the tabs of config.plist controllerInfos, home first
        assertEquals(7, ((TabWidget) shell.findViewById(android.R.id.tabs)).getTabCount());
        assertEquals("Talks", ((TextView) tab(shell, 2).findViewById(R.id.tab_indicator_text)).getText().toString());
        // The home tab is active after start and shows a WebFragment.
        assertEquals("WebFragment", shown(shell).getClass().getSimpleName());

        // the home tab's banner shows and leads to its destination
        View banner = shell.findViewById(R.id.image_banner_right);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("ExhibitorDetailsFragment", shown(shell).getClass().getSimpleName());

        // side drawer with the menu page
        assertTrue(shell.hasSideMenu());
        Fragment menu = shell.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        assertEquals("menu.html", menu.getArguments().getString("uri"));
        assertNotNull(menu.getView());

        // tab switch, a detail, back through the history
        tab(shell, 1).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Acme Cranes GmbH"), 10_000));
        shell.openUri(Uri.parse("egcf://talks?id=V1"));
        assertEquals("TalkDetailsFragment", shown(shell).getClass().getSimpleName());
        back(shell);
        assertEquals("EntityListFragment", shown(shell).getClass().getSimpleName());
        back(shell);
        assertEquals("ExhibitorDetailsFragment", shown(shell).getClass().getSimpleName());

        // the unread items of the sample RSS feed (catalog.rss) show as a badge on the home tab
        TextView badge = tab(shell, 0).findViewById(R.id.tab_indicator_badge);
        // the counts come from a background task; the start's two overlapping count runs (shell and home page) may
        // leave the later one reading the count before the earlier one stored it, so the test counts once more
        app.feed.RssFeedManager.getInstance().refreshCounts();
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE, 30_000);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getText().toString(), Integer.parseInt(badge.getText().toString()) > 0);
        // Only the home tab carries the feed count; tab 1's badge stays GONE.
        assertEquals(View.GONE, tab(shell, 1).findViewById(R.id.tab_indicator_badge).getVisibility());
    }

    @Test
    public void kioskConfigLinkRestartsTheAppAndTheIdleShellGoesHomeToTheInterstitial() throws Exception {
        // kioskHome is encoded so its own scheme and slashes stay one query value of the outer
        // config link.
        run = AppRun.launch("egcf://config?kioskTimeout=10&kioskAdTimeout=3&kioskAdSpec=interstitial1&kioskHome="
                + Uri.encode("egcf://webview/quicklinks.html") + "&reset=1");
        EgcfFragmentActivity first = run.toShell(60_000);
        assertNotNull(first);
        // The toast confirms the config link was taken before the restart.
        assertEquals("Test config set! Restarting app...", ShadowToast.getTextOfLatestToast());
        // Android ends the finished start screen; a second later the shell starts the app anew and ends itself
        run.start.pause().stop().destroy();
        Intent[] restart = new Intent[1];
        // The assignment inside the lambda captures the intent it polls, which must be a new
        // StartActivity.
        assertTrue(AppRun.waitFor(() -> (restart[0] = shadowOf(first).getNextStartedActivity()) != null, 5_000));
        assertEquals(StartActivity.class.getName(), restart[0].getComponent().getClassName());
        assertTrue(first.isFinishing());
        // The first shell is ended before a new StartActivity is built on the same AppRun, so stop
        // still stops its servers; toShell then replaces run.shell.
        run.shell.pause().stop().destroy();
        run.start = Robolectric.buildActivity(StartActivity.class, restart[0]).setup();
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);

        // a web link stays in the app
        shell.openUri(Uri.parse("http://127.0.0.1:8765/files/acme_brochure.html"));
        assertEquals("WebFragment", shown(shell).getClass().getSimpleName());
        // No external browser or other activity was started for the http link.
        assertNull(shadowOf(shell).getNextStartedActivity());
        // left idle, the shell goes to the kiosk home page, then shows the kiosk interstitial
        assertTrue(AppRun.waitFor(() -> shell.leftFragment instanceof app.ui2.TilesWebFragment, 60_000));
        Intent[] ad = new Intent[1];
        assertTrue(AppRun.waitFor(() -> {
            // Drains every queued for-result start and keeps the last interstitial among them;
            // other activities are ignored.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(shell).getNextStartedActivityForResult()) != null; ) {
                ad[0] = InterstitialActivity.class.getName().equals(r.intent.getComponent().getClassName()) ? r.intent : ad[0];
            }
            return ad[0] != null;
        }, 30_000));
        assertEquals("interstitial1", ad[0].getStringExtra("id"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletShowsListAndDetailSideBySide() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        assertTrue(shell.isDualPane());
        assertNotNull(shell.findViewById(R.id.right_layout));
        tab(shell, 1).performClick();
        shell.openUri(Uri.parse("egcf://companies?id=F1"));
        // The list stays left while the detail link fills the right pane.
        assertEquals("EntityListFragment", shown(shell).getClass().getSimpleName());
        assertEquals("ExhibitorDetailsFragment", shell.rightFragment.getClass().getSimpleName());
        assertNotNull(shell.rightFragment.getView());
    }

    /** Once the usage time passes config.plist reviewTime, the shell's check runs the review flow to its end. */
    @Test
    public void reviewPromptRunsOnceUsageTimePassesReviewTime() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        // One unit past the review time makes the shell's check due.
        AppSettings.setUsageTime(AppSettings.getReviewTime() + 1);
        // with a crash recorded the app asks for no review
        AppSettings.setCrashOccurred(true);
        // pause and resume make the shell run its check again; 500 ms later no review may have
        // been marked.
        run.shell.pause().resume();
        AppRun.waitFor(() -> false, 500);
        assertFalse(AppSettings.isReviewShown());
        AppSettings.setCrashOccurred(false);
        run.shell.pause().resume();
        // With the crash flag cleared the same check completes the review flow within 10 s.
        assertTrue(AppRun.waitFor(AppSettings::isReviewShown, 10_000));
    }
}
