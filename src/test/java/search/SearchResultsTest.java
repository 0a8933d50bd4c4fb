/*
 * Installs the sample content before each test and closes the shared database after it. pagesFor
 * drives SearchResultsFragment without a UI: it sets the fragment's private uri field by
 * reflection, runs loadInBackground on the test thread and collects the key of each section, which
 * is the entity class shown on that tab. The test checks which tabs appear, their order, and that
 * a term without hits gives no tabs.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.database2.AppDatabase;
import app.exhibitor.Company;
import app.lecture.Talk;
import app.search2.ListHostsTest;
import app.topics.Topic;
import app.ui2.BaseWebFragment;

/**
 * The full-text search screen builds one page per kind of hit from the sample content, in its
 * tab order, and nothing for a term without hits.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

    @Before
    public void installSampleContent() throws Exception {
        ListHostsTest.installSampleContent();
    }

    @After
    public void closeDb() {
        // AppDatabase.INSTANCE is shared, so it is closed for the next test to start from freshly
        // installed content.
        AppDatabase.INSTANCE.close();
    }

    private static List<Class> pagesFor(String term) throws Exception {
        SearchResultsFragment screen = new SearchResultsFragment();
        // The field is declared on BaseWebFragment, so it has to be looked up there and not on the
        // subclass.
        Field uri = BaseWebFragment.class.getDeclaredField("uri");
        uri.setAccessible(true);
        // The term is not URL-encoded, which works for the single plain words these tests use.
        uri.set(screen, Uri.parse("egcf://dbsearch?searchStr=" + term));
        // Called directly and synchronously, so screen.sections is filled when it returns.
        screen.loadInBackground();
        List<Class> pages = new ArrayList<>();
        for (java.util.AbstractMap.SimpleEntry<Class, ?> section : screen.sections) pages.add(section.getKey());
        return pages;
    }

    @Test
    public void oneTabPerKindWithHits() throws Exception {
        List<Class> pages = pagesFor("crane");
        assertTrue(pages.toString(), pages.contains(Company.class) && pages.contains(Topic.class));
        // Company hits come before Topic hits in tab order.
        assertTrue(pages.indexOf(Company.class) < pages.indexOf(Topic.class));
        assertTrue(pagesFor("keynote").contains(Talk.class));
        assertEquals(0, pagesFor("zzzz").size());
    }
}
