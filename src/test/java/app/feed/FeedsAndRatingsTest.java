/*
 * Tests, under Robolectric against a local test server, how talk ratings are uploaded and kept
 * until accepted, how unread counts of the two RSS feeds are worked out, how a feed item's zoned
 * date and link markup are parsed, and how the feedback form reached from the side menu is sent.
 * Before each test the bundled content is installed and the RssFeedManager and ReviewQueue
 * singletons are reset, so each one reads its stored state again. The server is stopped after each
 * test. Uploads and feed fetches finish in the background, so the tests poll with AppRun.waitFor
 * instead of asserting at once.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentUpdateTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.FeedParser;

import standin.FairServer;

/**
 * Talk ratings sent to review_url and kept until the server took them; unread counts of the local and the
 * served RSS feed (uicustom rssFeeds) for the tab badges; the feedback page's form (linked from the side menu) sent
 * to crashreport_url.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsAndRatingsTest {
    /**
     * The feedback test replaces this with the server its launched app brings along, so stop()
     * always stops the instance that is running.
     */
    private FairServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        ContentUpdateTest.installBundledContent();
        // a fresh process: the singletons of an earlier test in this JVM are gone
        ReflectionHelpers.setStaticField(RssFeedManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ReviewQueue.class, "instance", null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void ratingsStayQueuedUntilTheServerTookThem() throws Exception {
        // The first upload is refused, so the review has to stay stored. The wait needs two things
        // before the stored queue is read: the server has seen exactly one attempt, and no upload
        // task is still running.
        server.failNextUploads(1);
        ReviewQueue.getInstance().addReview("V1", new long[]{4, 5}, null);
        assertTrue(AppRun.waitFor(() -> server.received("/review/").size() == 1
                && ReviewQueue.getInstance().activeTask == null, 20_000));
        // After the failed attempt, the persisted JSON array under the suffixed key
        // review_queue_data still holds the one review.
        assertEquals(1, new JSONArray(SymeVexCFApp.getInstance().getStringSuffixed("review_queue_data")).length());

        // the queue is read back after a restart of the app (a review without feedback included)
        ReflectionHelpers.setStaticField(ReviewQueue.class, "instance", null);
        // The new instance loads the stored queue, and sendPending retries it. That retry is the
        // server's second receipt.
        ReviewQueue.getInstance().sendPending();
        assertTrue(AppRun.waitFor(() -> server.received("/review/").size() == 2
                && ReviewQueue.getInstance().activeTask == null, 20_000));
        // An upload body is a JSON array of reviews. The first entry of the second receipt is the
        // retried review, and of its star values {4, 5} the second one must come back as Q2_Stars.
        JSONObject sent = new JSONArray(server.received("/review/").get(1).text()).getJSONObject(0);
        assertEquals("V1", sent.getString("EventId"));
        assertEquals(5, sent.getJSONObject("Questions").getInt("Q2_Stars"));
        // Once the server accepts the upload, the stored queue is empty.
        assertEquals(0, new JSONArray(SymeVexCFApp.getInstance().getStringSuffixed("review_queue_data")).length());
    }

    @Test
    public void rssReaderShowsTheServedFeedAndMarksItRead() {
        EgcfFragmentActivity shell = Robolectric.buildActivity(EgcfFragmentActivity.class).setup().get();
        // Index 1 is the served feed. Index 0 is the local file feed, as the next test checks.
        shell.openUri(android.net.Uri.parse("egcf://rssreader?index=1"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Shuttle bus every 15 minutes"), 20_000));
        assertTrue(AppRun.texts(shell).contains("Halls open at 9:00"));
        // The per-feed request count is stored under rss_req_cnt plus the feedKey of the feed's
        // URL. Showing the feed sets it to 0, and the default of -1 would reveal a key that was
        // never written.
        assertEquals(0L, SymeVexCFApp.getInstance().getPrefs().getLong(
                "rss_req_cnt" + RssFeedManager.getInstance().feedKey(RssFeedManager.getInstance().getFeedUrl(1)), -1));
    }

    @Test
    public void unreadCountsOfLocalAndServedFeedsDropWhenRead() throws Exception {
        RssFeedManager feeds = RssFeedManager.getInstance();
        // A one-element array, so the listener lambda can store the latest list of counts. Each
        // call replaces the previous list.
        final List<?>[] counts = new List<?>[1];
        feeds.addListener(c -> counts[0] = c);
        assertEquals(2, feeds.getFeedCount());
        assertEquals("file", feeds.getFeedUrl(0).getProtocol());

        // Counts are worked out in the background. The listener gets one Long per feed, in feed
        // order, so index 1 is the served feed.
        feeds.refreshCounts();
        assertTrue(AppRun.waitFor(() -> counts[0] != null, 20_000));
        assertEquals(2, counts[0].size());
        assertTrue(counts[0].toString(), (Long) counts[0].get(0) > 0 && (Long) counts[0].get(1) > 0);
        // Working out the counts fetched the served feed exactly once.
        assertEquals(1, server.received("/feeds/news.rss").size());

        URL served = feeds.getFeedUrl(1);
        // The assertions right after this need no wait, so the listener has already been called
        // with the new counts by the time markFeedRead returns. Only the served feed's entry drops
        // to 0.
        feeds.markFeedRead(served);
        assertEquals(0L, counts[0].get(1));
        assertTrue((Long) counts[0].get(0) > 0);
        // The fetched feed stays cached after it is marked read.
        assertNotNull(feeds.getCached(served));
    }

    @Test
    public void feedItemKeepsTheZonedDateAndAllOfItsLinks() throws Exception {
        // The pubDate carries an explicit +01:00 offset. The encoded content holds two link tags
        // with a URL and a text, escaped inside the XML.
        String rss = "<rss><channel><item><title>News</title>"
                + "<pubDate>2026-01-01T10:00:00+01:00</pubDate>"
                + "<content:encoded>&lt;link http://a&gt;A&lt;/link&gt; &lt;link http://b&gt;B&lt;/link&gt;</content:encoded>"
                + "</item></channel></rss>";
        List<FeedParser.FeedItem> items = new FeedParser().parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, items.size());
        // The expected instant already has the one-hour offset applied. A parser that dropped the
        // zone would be off by 3,600,000 ms.
        assertEquals(new Date(1767258000000L), items.get(0).getPubDate());
        // Both link tags must become anchors, not only the first one.
        assertEquals("<a href=\"http://a\">A</a> <a href=\"http://b\">B</a>", items.get(0).getContent());
    }

    /** A tap on the page's send link; the page's getFeedback() answers with the form's text. */
    private static void sendFeedback(WebView page, String text) {
        // A return of true means the app's client handles the egcf link itself. It then asks the
        // page for the form's text by evaluating getFeedback(), and the test answers through the
        // recorded callback with a JSON-quoted string, the form in which a web view hands back
        // script results.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "egcf://feedback"));
        assertEquals("getFeedback();", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
    }

    @Test
    public void feedbackPageOfTheMenuSendsItsFormToTheServer() throws Exception {
        // AppRun.launch starts its own server. The one from setUp is stopped first, and the field
        // then points at the new one so stop() ends it.
        server.stop();
        AppRun run = AppRun.launch(null);
        server = run.server;
        try {
            EgcfFragmentActivity shell = run.toShell(60_000);
            assertNotNull(shell);
            // the side menu's link opens the form's page
            Fragment menu = shell.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
            WebView menuView = AppRun.views(menu.getView(), WebView.class, new ArrayList<>()).get(0);
            String link = "egcf://webview/feedback.html";
            // The link is first checked to exist in the installed menu.html, so the tap below
            // matches a link the menu really offers.
            assertTrue(new String(Files.readAllBytes(StorageManager.INSTANCE.getWebFile("menu.html").toPath())).contains(link));
            shadowOf(menuView).getWebViewClient().shouldOverrideUrlLoading(menuView, link);
            Fragment[] form = new Fragment[1];
            // The form's fragment is found among the resumed fragments that have a view, by the
            // uri argument ending in feedback.html.
            assertTrue(AppRun.waitFor(() -> {
                for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
                    if (f.isResumed() && f.getView() != null && f.getArguments() != null
                            && String.valueOf(f.getArguments().getString("uri")).endsWith("feedback.html")) {
                        form[0] = f;
                    }
                }
                return form[0] != null;
            }, 10_000));
            WebView page = AppRun.views(form[0].getView(), WebView.class, new ArrayList<>()).get(0);

            // An empty form is refused with the feedback_empty toast and sends nothing.
            sendFeedback(page, "");
            assertEquals(shell.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
            sendFeedback(page, "More seats in hall A, please");
            // sent: the form's page closes
            assertTrue(AppRun.waitFor(() -> !form[0].isResumed(), 20_000));
            assertEquals(shell.getString(R.string.feedback_upload_succeeded), ShadowToast.getTextOfLatestToast());
            // the crash-report upload also takes the start's own logs; the feedback goes as a log named so
            List<String> feedback = new ArrayList<>();
            // Only uploads whose query contains _feedback_ are collected, and exactly one of them
            // must carry the typed text.
            for (FairServer.Received r : server.received("/crash/upload")) {
                if (r.query.contains("_feedback_")) {
                    feedback.add(r.text());
                }
            }
            assertEquals(List.of("More seats in hall A, please"), feedback);
        } finally {
            // The matchmaking server is stopped in finally, so a failed assertion does not leave
            // it running. The main server is stopped by stop().
            run.matchmaking.stop();
        }
    }
}
