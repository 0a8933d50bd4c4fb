/*
 * Covers the URI helpers used for links, notifications and web pages. egcf-link URIs are rewritten
 * to the app scheme and routed by FragmentRouter to a detail or list fragment. The hall URI's list
 * parameters are split and edited through UriUtils. LinkRequest maps a file in the web directory
 * to an app-scheme webview URI. Every expected URI is built with the app helper, which reads the
 * scheme from the running app, so the tests follow whatever scheme the config supplies.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.details.ExhibitorDetailsFragment;
import app.ui.list.EntityListFragment;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * App-scheme and egcf-link URIs as links, notifications and pages hand them in (J4, J5): scheme
 * resolution, the router's choice of screen, the hall URI's lists and the navigation request.
 */
@RunWith(RobolectricTestRunner.class)
public class UriRoutingTest {

    private static Uri app(String rest) {
        return Uri.parse(SymeVexCFApp.getInstance().uriSchema + "://" + rest);
    }

    @Test
    public void egcfLinkResolvesToTheAppSchemeAndOpensTheExhibitor() {
        // The egcf-link scheme counts as an app scheme, while https does not.
        Uri link = Uri.parse("egcf-link://companies?persistentId=f1");
        assertTrue(UriUtils.isAppScheme(link.getScheme()));
        assertFalse(UriUtils.isAppScheme("https"));
        // Only the scheme is replaced; the host and the query are kept exactly as they were.
        Uri uri = UriUtils.resolveEgcfLink(link);
        assertEquals(app("companies?persistentId=f1"), uri);
        // getId reads the persistentId query parameter.
        assertEquals("f1", FragmentRouter.getId(uri));

        Fragment detail = FragmentRouter.createDetailFragment(uri);
        assertTrue(detail instanceof ExhibitorDetailsFragment);
        assertEquals(uri.toString(), detail.getArguments().getString("uri"));
        // Without an id there is no detail fragment; the same URI yields a list fragment instead.
        assertNull(FragmentRouter.createDetailFragment(app("companies")));
        assertTrue(FragmentRouter.createListFragment(app("companies")) instanceof EntityListFragment);
    }

    @Test
    public void hallUriListsAreReadAndEdited() {
        // Both parameters join their values with U+2028, the line separator character, which the
        // getters split on.
        Uri hall = app("hall").buildUpon()
                .appendQueryParameter("stand_list", "s1\u2028s2")
                .appendQueryParameter("map_hints", "h1\u2028h2").build();
        assertEquals(Arrays.asList("s1", "s2"), UriUtils.getStandIds(hall));
        assertEquals(Arrays.asList("h1", "h2"), UriUtils.getMapHints(hall));
        // standMapHintUri builds a hall URI carrying a single stand id.
        assertEquals(Collections.singletonList("s9"), UriUtils.getStandIds(UriUtils.standMapHintUri("s9", "h9")));

        assertFalse(UriUtils.isSessionUri(hall));
        // Adding type values is what makes a hall URI count as a session URI, and the set
        // comparison ignores their order.
        Uri typed = UriUtils.addTypeValue(UriUtils.addTypeValue(hall, "7"), "8");
        assertEquals(new HashSet<>(Arrays.asList("7", "8")), new HashSet<>(UriUtils.getTypes(typed)));
        assertTrue(UriUtils.isSessionUri(typed));
        // Removing the last type gives null from getTypes, not an empty list.
        assertNull(UriUtils.getTypes(UriUtils.removeTypeValue(UriUtils.removeTypeValue(typed, "7"), "8")));
    }

    @Test
    public void requestForAPageOfTheWebDirUsesTheWebviewHost() {
        File page = new File(StorageManager.INSTANCE.getWebDirectory(), "events.html");
        // A file inside the web directory is rewritten to the app scheme's webview host followed
        // by its file name; other URIs come back unchanged.
        LinkRequest request = new LinkRequest(Uri.fromFile(page), null);
        assertEquals(app("webview/events.html"), request.getUri());
        Uri web = Uri.parse("https://localhost/page.html");
        assertEquals(web, new LinkRequest(web, null).getUri());
    }
}
