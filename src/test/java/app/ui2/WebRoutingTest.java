/*
 * Checks which URLs the web client consumes and where each one goes, using a real RecordingHost
 * activity under Robolectric. The @Before method starts the host, attaches a minimal PageFragment
 * and wraps it in an AppWebViewClient with its own ObservableWebView. Each test then passes URLs
 * to handleUrl, reads its boolean (true means consumed, false means the web view loads the URL),
 * and inspects started activities through the Robolectric shadow and the host's opened list.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

/**
 * The URL decisions of the web pages' client (AppWebViewClient.handleUrl): mail and phone
 * links leave the app, app links navigate in the shell, data URLs are dropped, links inside a
 * loaded remote page stay in the web view (PDFs go to the shell), calendar export links insert an
 * event.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRoutingTest {

    /**
     * The smallest concrete BaseWebFragment: no login, never ready, no layout id, no menu items.
     * Its content is an empty FrameLayout, so it can attach without inflating a real layout.
     */
    public static class PageFragment extends BaseWebFragment {
        @Override protected boolean requiresLogin() { return false; }
        @Override protected boolean isReady() { return false; }
        @Override public int getLayoutId() { return 0; }
        @Override public void buildMenu(Menu menu) { }
        @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }
    }

    private RecordingHost host;
    private ObservableWebView webView;
    private AppWebViewClient client;

    @Before
    public void attach() throws Exception {
        // Runs before the activity is built, so the configs are in place when the activity and
        // fragment start.
        RecordingHost.loadEmptyConfigs();
        host = Robolectric.buildActivity(RecordingHost.class).setup().get();
        PageFragment page = new PageFragment();
        // The fragment is added without a container and capped at STARTED. commitNow attaches it
        // synchronously, so the client built below gets a fragment that already has its host
        // activity.
        host.getSupportFragmentManager().beginTransaction().add(page, "page")
                .setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow();
        webView = new ObservableWebView(host);
        client = new AppWebViewClient(page, webView);
    }

    @Test
    public void mailAndPhoneLinksStartOtherApps() {
        // The mailto link is consumed and turned into a chooser wrapping ACTION_SEND, with the
        // address in EXTRA_EMAIL as an array and the subject taken from the query parameter.
        assertTrue(client.handleUrl(webView, "mailto:info@localhost?subject=Stand"));
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Stand", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A tel link becomes a plain ACTION_VIEW carrying the unchanged URI.
        assertTrue(client.handleUrl(webView, "tel:+49301234"));
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+49301234"), call.getData());
        // The empty opened list shows that neither link was routed through the shell's openUri.
        assertTrue(host.opened.isEmpty());
    }

    @Test
    public void appLinksNavigateInTheShellAndDataUrlsAreDropped() {
        String link = SymeVexCFApp.getInstance().uriSchema + "://" + SymeVexCFApp.getInstance().uriHostCompanies
                + "?title=Exhibitors";
        // An app-scheme link is consumed and passed once to openUri, keeping its host.
        assertTrue(client.handleUrl(webView, link));
        assertEquals(1, host.opened.size());
        assertEquals(SymeVexCFApp.getInstance().uriHostCompanies, host.opened.get(0).getHost());

        // A data URL also returns true, but it reaches neither openUri nor an activity, so it is
        // dropped.
        assertTrue(client.handleUrl(webView, "data:text/html,<p>x</p>"));
        assertEquals(1, host.opened.size());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void linksInsideALoadedPageStayButPdfsGoToTheShell() {
        // Marks a remote page as loaded, which changes the decision for the links that follow.
        client.setCurrentUrl("http://localhost/index.html");
        // A page on the same host returns false, so the web view loads it itself.
        assertFalse(client.handleUrl(webView, "http://localhost/news.html"));
        // A PDF on the same host is still consumed and handed to the shell.
        assertTrue(client.handleUrl(webView, "http://localhost/plan.pdf"));
        assertEquals(Uri.parse("http://localhost/plan.pdf"), host.opened.get(0));
    }

    @Test
    public void calendarExportLinkInsertsAnAllDayEvent() {
        // The export link has a date and no time, and the client turns it into an ACTION_INSERT
        // calendar intent marked as all-day.
        assertTrue(client.handleUrl(webView,
                SymeVexCFApp.getInstance().uriSchema + "://exportCalendar?title=Opening&date=2026-05-04"));
        Intent insert = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Opening", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
    }
}
