/*
 * Runs the list controllers of ViewControllerFactory over sample content that is installed before
 * each test, and closes the database after each test. Tests build list URIs from the app's scheme
 * string and host fields and let the factory create a controller. Rows are loaded through
 * createLoader and the default adapter, with header items dropped. The tests check row types, row
 * URIs, full-text search, theme filter trees, the talk timeline by day, and saving and restoring a
 * list's state through its footer-text tag.
 */
package app.search2;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SampleContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.adapter.BaseRowAdapter;
import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import app.model2.Item;
import app.model2.TextItem;
import app.model2.SimpleItem;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * The entity lists on the sample content: every list URI ViewControllerFactory knows gets its
 * controller, which loads the rows of that list, and each row opens a URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ListHostsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the sample configs and database.
        installSampleContent();
    }

    /** the sample content's configs and database (as the build makes eyec.bin), favourites attached */
    public static void installSampleContent() throws Exception {
        // The configs are installed first, then the database is written, and only then is the
        // favourites database attached.
        SampleContent.installConfigs("config.plist", "urlconfig.plist", "en/uicustom.plist");
        SampleContent.writeDatabase();
        FavouritesDb.attachFavouriteDb();
    }

    @After
    public void closeDb() {
        // The shared database instance is closed after each test so the next setUp can write its
        // own.
        AppDatabase.INSTANCE.close();
    }

    private static Uri uri(String host, String query) {
        return Uri.parse(SymeVexCFApp.getInstance().getString(de.teldatix.android.eyeguidecf.bauma16.R.string.uri_schema)
                + "://" + host + (query == null ? "" : "?" + query));
    }

    /** the rows (not headers) of the controller's list */
    private static List<Item> rows(SearchCallbacks controller) throws Exception {
        AbstractResultList list = (AbstractResultList) controller;
        // A missing or empty parameter set is passed to the loader as null rather than as an empty
        // set.
        BaseRowAdapter adapter = list.createLoader(list.getParams() == null || list.getParams().isEmpty()
                ? null : list.getParams(), list.getDefaultSortOrder(), null).createDefaultAdapter();
        List<Item> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            // TextItem and SimpleItem entries are skipped, so only entity rows are returned.
            if (!(item instanceof TextItem) && !(item instanceof SimpleItem)) rows.add(item);
        }
        return rows;
    }

    @Test
    public void everyListHostLoadsItsRowsAndEachRowOpens() throws Exception {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        // The LinkedHashMap keeps insertion order, so the lists are checked and failures reported
        // in a fixed order; each URI maps to a class that at least one of its rows must be an
        // instance of.
        Map<Uri, Class> lists = new LinkedHashMap<>();
        lists.put(uri(app.uriHostCompanies, null), app.exhibitor.Company.class);
        lists.put(uri(app.uriHostProducts, null), app.query.ProductItem.class);
        lists.put(uri(app.uriHostProducts, "companyId=F1"), app.query.ProductItem.class);
        lists.put(uri(app.uriHostVehicles, null), app.vehicles.NoteItem.class);
        lists.put(uri(app.uriHostJobs, null), app.jobs.Job.class);
        lists.put(uri(app.uriHostLicenses, null), app.license.License.class);
        // A query parameter can change what a host lists, e.g. the licence host with id=L1 lists
        // companies instead of licences.
        lists.put(uri(app.uriHostLicenses, "id=L1"), app.exhibitor.Company.class);
        lists.put(uri(app.uriHostTalks, null), app.lecture.Talk.class);
        lists.put(uri(app.uriHostPerson, null), symevex.person.Person.class);
        lists.put(uri(app.uriHostBrand, null), app.model.brand.Brand.class);
        lists.put(uri(app.uriHostInfo, null), app.pressinfo.PressInfo.class);
        lists.put(uri(app.uriHostThemes, "id=T1"), app.topics.Topic.class);
        lists.put(uri(app.uriHostThemesCompanies, "id=T11"), app.exhibitor.Company.class);
        lists.put(uri(app.uriHostThemesProducts, "id=T1"), app.topics.Topic.class);
        lists.put(uri(app.uriHostThemesTalks, "id=T2"), app.topics.Topic.class);
        lists.put(uri(app.uriHostThemesJobs, "id=T1"), app.topics.Topic.class);
        lists.put(uri(app.uriHostThemesVehicles, "id=T1"), app.topics.Topic.class);
        lists.put(uri(app.uriHostRecommendations, "ids=T12"), app.exhibitor.Company.class);
        lists.put(uri(app.uriHostNavDialog, "navDialogPois=1"), app.poi.PoiItem.class);
        lists.put(uri(app.uriHostNavDialog, "navDialogStands=1"), app.data.Stand2.class);
        for (Map.Entry<Uri, Class> list : lists.entrySet()) {
            // No NavigationHost is passed, so these controllers are created without one.
            SearchCallbacks controller = ViewControllerFactory.getInstance().createController(list.getKey(), null);
            List<Item> rows = rows(controller);
            assertTrue(list.getKey() + " lists nothing", !rows.isEmpty());
            boolean found = false;
            for (Item row : rows) found |= list.getValue().isInstance(row);
            assertTrue(list.getKey() + " lists no " + list.getValue().getSimpleName(), found);
            // Rows of the nav-dialog host are not required to open anything, so only the other
            // hosts check that their last row yields a URI.
            if (!list.getKey().getHost().equals(app.uriHostNavDialog)) {
                assertTrue(list.getKey() + " row opens nothing", controller.getRowUri(rows.get(rows.size() - 1)) != null);
            }
        }
        // every company below a parent is in the given theme: nothing to recommend
        assertTrue(rows(ViewControllerFactory.getInstance()
                .createController(uri(app.uriHostRecommendations, "ids=T11"), null)).isEmpty());
        // the search screen's suggestions come from the word list
        SearchCallbacks suggestions = ViewControllerFactory.getInstance().createController(uri(app.uriHostDbsearch, null), null);
        // For the search host only the item class is checked, and no rows are loaded.
        assertEquals(app.provider.WordCountEntity.class, suggestions.getItemClass());
    }

    @Test
    public void fullTextSearchRunsForEveryKindOfHit() throws Exception {
        Class[] kinds = {app.exhibitor.Company.class, app.poi.PoiItem.class, app.lecture.Talk.class,
                app.topics.Topic.class, app.query.ProductItem.class, app.vehicles.NoteItem.class,
                app.model.brand.Brand.class, model.TitledEntity.class, symevex.person.Person.class,
                app.pressinfo.PressInfo.class, app.jobs.Job.class, app.license.License.class};
        int kindsWithHits = 0;
        for (Class kind : kinds) {
            // Each kind is searched for the text "e", and a kind counts when at least one row
            // comes back.
            if (!new app.provider.EntityQueryProvider(kind, "e").loadItems(app.model2.LoadMode.LIST).isEmpty()) {
                kindsWithHits++;
            }
        }
        // At least 8 of the 12 kinds must have hits, which allows for a few kinds with no matching
        // sample rows.
        assertTrue("hits in " + kindsWithHits + " kinds", kindsWithHits >= 8);
        List<Item> cranes = new app.provider.EntityQueryProvider(app.topics.Topic.class, "cranes")
                .loadItems(app.model2.LoadMode.LIST);
        // For "cranes" the topic T11 ranks first, and a term that matches nothing gives an empty
        // list rather than an error.
        assertEquals("T11", cranes.get(0).getId());
        assertTrue(new app.provider.EntityQueryProvider(app.exhibitor.Company.class, "zzzz")
                .loadItems(app.model2.LoadMode.LIST).isEmpty());
    }

    @Test
    public void themeFilterOffersTheRootsOfAKindAndKeepsChildrenWithHits() throws Exception {
        // A null parent asks for the root topics of the Talk kind, and the sample holds exactly
        // one, T2.
        List<Item> roots = new app.topics.EntityTopicQuery(app.lecture.Talk.class, null).loadItems(app.model2.LoadMode.LIST);
        assertEquals("T2", roots.get(0).getId());
        assertEquals(1, roots.size());
        // Creating the entry with T22 preselected makes T22 the only selected key and its title
        // the summary.
        app.themefilter.FilterEntry talkTopics = app.themefilter.FilterEntry.create(roots.get(0), java.util.Arrays.asList("T22"), null);
        List<String> titles = new ArrayList<>();
        // populate with the Talk class keeps only the child topics that have talks, here two
        // titles in the order asserted below.
        for (app.themefilter.FilterEntry e : talkTopics.populate(null, null, app.lecture.Talk.class)) titles.add(e.getTitle());
        assertEquals(java.util.Arrays.asList("Digitalisation", "Sustainability"), titles);
        assertEquals(java.util.Arrays.asList("T22"), talkTopics.getSelectedKeys());
        assertEquals("Sustainability", talkTopics.getSummary());
        // below the product groups only "Robotics and automation" has talks
        app.themefilter.FilterEntry groups = app.themefilter.FilterEntry.create(
                app.lookup.RequestFactory.fetchThemeDetail("T1"), null, null);
        List<app.themefilter.FilterEntry> withTalks = groups.populate(null, null, app.lecture.Talk.class);
        assertEquals(1, withTalks.size());
        assertEquals("T13", withTalks.get(0).getId());
    }

    @Test
    public void talkTimelineShowsOneDayAtATime() throws Exception {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        SearchCallbacks controller = ViewControllerFactory.getInstance()
                .createController(uri(app.uriHostThemesTalks, "id=T22&dateFilter="), null);
        assertTrue(controller instanceof DayGroupedEventLoader);
        DayGroupedEventLoader timeline = (DayGroupedEventLoader) controller;
        // The ROOT locale keeps the day format independent of the device's locale.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT);
        List<String> firstDay = new ArrayList<>();
        for (Item row : rows(timeline)) {
            if (row instanceof app.lecture.Talk) firstDay.add(day.format(((app.lecture.Talk) row).getStartDate()));
        }
        assertEquals(2, timeline.getDates().size());
        // Before any date is selected, the rows hold only talks from the first of the two dates.
        assertTrue(firstDay.toString(), !firstDay.isEmpty() && firstDay.stream().allMatch("2054-12-16"::equals));
        // Selecting position 1 makes the next load return the talks of the second date.
        timeline.selectDatePosition(1);
        List<String> secondDay = new ArrayList<>();
        for (Item row : rows(timeline)) {
            if (row instanceof app.lecture.Talk) secondDay.add(day.format(((app.lecture.Talk) row).getStartDate()));
        }
        assertTrue(secondDay.toString(), !secondDay.isEmpty() && secondDay.stream().allMatch("2054-12-17"::equals));
    }

    @Test
    public void talkListOpensAtTodaysTalks() throws Exception {
        // Today's date is taken at run time, so the inserted talk always falls on the day the test
        // runs.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
        // The talk VT is inserted straight into VORTRAEGE, starting at 10:00 and ending at 11:00
        // today.
        app.database.SqlDatabase.getInstance().execSqlWithArgs("insert into VORTRAEGE (ID, TITEL, S_ORDER, FLAGS, BEGINN, ENDE)"
                + " values ('VT', 'Today', '99', 0, ?, ?)", new String[]{today + " 10:00", today + " 11:00"});
        SearchCallbacks talks = ViewControllerFactory.getInstance()
                .createController(uri(SymeVexCFApp.getInstance().uriHostTalks, null), null);
        AbstractResultList list = (AbstractResultList) talks;
        BaseRowAdapter adapter = list.createLoader(null, list.getDefaultSortOrder(), null).createDefaultAdapter();
        // For the talk list, getSearchMode returns the adapter position to open at, and it must
        // not be negative.
        int position = talks.getSearchMode();
        assertTrue("position " + position, position >= 0);
        Item at = (Item) adapter.getItem(position);
        // If that position lands on a header TextItem, the talk is the row after it.
        if (at instanceof TextItem) at = (Item) adapter.getItem(position + 1);
        assertEquals("VT", at.getId());
    }

    @Test
    public void talkTopicsOfTalksOnlyOfferTheirCalendar() throws Exception {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        SearchCallbacks topics = ViewControllerFactory.getInstance()
                .createController(uri(app.uriHostThemesTalks, "id=T2&expandable=1"), null);
        // The rows are loaded first, as a list screen would load them, before the menu URI is
        // requested.
        rows(topics);
        Uri calendar = topics.getItemUri(de.teldatix.android.eyeguidecf.bauma16.R.id.custom_menu_show_calendar);
        // The calendar menu item opens the calendar host with the topic id passed on.
        assertEquals(app.uriHostCalendar, calendar.getHost());
        assertEquals("T2", calendar.getQueryParameter("id"));
    }

    @Test
    public void aThemeFilterNarrowsTheCompaniesAndIsKeptInTheListState() throws Exception {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        AbstractResultList companies = (AbstractResultList) ViewControllerFactory.getInstance()
                .createController(uri(app.uriHostCompanies, null), null);
        app.search.FilterSet filter = new app.search.FilterSet();
        // Theme T12 under "Product groups" is the only filter, and rowsOf applies it instead of
        // the list's own params.
        filter.putTheme("Product groups", java.util.Arrays.asList("T12"), "Logistics and warehousing");
        List<String> ids = new ArrayList<>();
        for (Item row : rowsOf(companies, filter)) {
            // A company can appear in more than one row, so ids are deduplicated and then sorted,
            // since the row order is not what is checked.
            if (!ids.contains(row.getId())) ids.add(row.getId());
        }
        java.util.Collections.sort(ids);
        assertEquals(java.util.Arrays.asList("F2", "F3", "F8"), ids);

        // the state tag the list screen saves brings the filter back
        companies.filter = filter;
        String tag = companies.getFooterText();
        AbstractResultList restored = (AbstractResultList) ViewControllerFactory.getInstance()
                .createController(uri(app.uriHostCompanies, null), null);
        // setCurrentTag on a new controller brings the theme ids back into its params.
        restored.setCurrentTag(tag);
        assertEquals(java.util.Arrays.asList("T12"), new ArrayList<>(restored.getParams().getThemeIds("Product groups")));
    }

    @Test
    public void aCompanyListRestoredFromItsTagWithATextFilterShowsTheMatchingCompanies() throws Exception {
        Uri list = uri(SymeVexCFApp.getInstance().uriHostCompanies, "navDialogCompanies=true");
        // A NavigationHost whose callbacks do nothing is passed to both controllers.
        NavigationHost host = new NavigationHost() {
            public app.ui2.BaseWebFragment.FragmentListener getResultHandler() { return null; }
            public void setCallback(SearchCallbacks.SearchMode mode) { }
            public void onNavigationFinished() { }
            public void onException(Exception ex) { }
        };
        AbstractResultList companies = (AbstractResultList) ViewControllerFactory.getInstance().createController(list, host);
        // Closing the search starts loading, and the wait polls for up to 20 seconds until
        // getSearchFilter holds an adapter.
        companies.onSearchClosed();
        assertTrue(AppRun.waitFor(() -> companies.getSearchFilter() != null, 20_000));
        // The text filter is set after loading has finished, so the tag taken next includes it.
        companies.setSearchText("Borealis");
        String tag = companies.getFooterText();

        AbstractResultList restored = (AbstractResultList) ViewControllerFactory.getInstance().createController(list, host);
        restored.setCurrentTag(tag);
        // The restored list also loads in the background, so the same wait is needed before its
        // adapter is read.
        assertTrue("restored list shows nothing", AppRun.waitFor(() -> restored.getSearchFilter() != null, 20_000));
        List<String> ids = new ArrayList<>();
        BaseRowAdapter shown = restored.getSearchFilter();
        for (int i = 0; i < shown.getCount(); i++) {
            // Only company rows are collected, and the restored text filter leaves exactly one,
            // F2.
            if (shown.getItem(i) instanceof app.exhibitor.Company) ids.add(((Item) shown.getItem(i)).getId());
        }
        assertEquals(java.util.Arrays.asList("F2"), ids);
    }

    /**
     * Unlike rows, this keeps only Company items and uses the filter passed in instead of the
     * list's params.
     */
    private static List<Item> rowsOf(AbstractResultList list, app.search.FilterSet filter) throws Exception {
        BaseRowAdapter adapter = list.createLoader(filter, list.getDefaultSortOrder(), null).createDefaultAdapter();
        List<Item> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            if (item instanceof app.exhibitor.Company) rows.add(item);
        }
        return rows;
    }
}
