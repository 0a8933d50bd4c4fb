/*
 * Builds a small content database from scratch before each test, then calls the app's queries, and
 * the controllers built from URIs, directly and compares the ids they return. The tables are
 * created from the queries' own column lists. writeContentDb closes the app database, replaces the
 * file at the config path, writes the tables, attaches the favourites database and reloads a
 * config with filtering and top results enabled; closeDb closes the database again after each
 * test. Tests that change rows go through the app's SqlDatabase so the open connection sees them,
 * and expected orders follow the S_ORDER values the helpers set.
 */
package app.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.BaseRowAdapter;
import app.database2.AppDatabase;
import app.exhibitor.Company;
import app.favourites.FavouritesDb;
import app.jobs.Job;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.provider.EntityQueryProvider;
import app.provider.WordCountEntity;
import app.settings.AppSettings;
import app.topics.EntityTopicQuery;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * The queries the lists, the full-text search and the theme filter rest on, run on
 * a small content database written where the app opens it: the theme tree, the controllers
 * ViewControllerFactory builds for theme and recommendation URIs, company search and word
 * suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class ListQueriesTest {

    /**
     * Turns a query's column list into plain names for create table by removing every occurrence
     * of the table name plus a dot and dropping duplicates in first-seen order; for example,
     * "THEMEN.ID, THEMEN.TITEL, ID" with table THEMEN gives ID,TITEL. The columns get no type, so
     * SQLite stores values as given.
     */
    private static String columnsOf(String qualifiedColumns, String table) {
        java.util.Set<String> cols = new java.util.LinkedHashSet<>();
        for (String c : qualifiedColumns.split(",")) {
            cols.add(c.trim().replace(table + ".", ""));
        }
        return String.join(",", cols);
    }

    /**
     * companies, talks and jobs fill HAT_FIRMEN, HAT_VORTRAEGE and HAT_JOBS, while the product,
     * vehicle and press-info flags are always 0; the data uses both -1 and null as the parent of a
     * root.
     */
    private static void topic(SQLiteDatabase db, String id, String key, String parent, String root, String title,
                              String order, int flags, int companies, int talks, int jobs) {
        db.execSQL("insert into THEMEN (ID,PERSISTENTE_ID,PARENT_ID,ROOT_ID,TITEL,S_ORDER,FLAGS,HAT_FIRMEN,"
                        + "HAT_PRODUKTE,HAT_VORTRAEGE,HAT_FAHRZEUGE,HAT_JOBS,HAT_PRESSEINFOS) values (?,?,?,?,?,?,?,?,0,?,0,?,0)",
                new Object[]{id, key, parent, root, title, order, flags, companies, talks, jobs});
    }

    /**
     * S_ORDER is set to the name itself, so company rows sort alphabetically by name.
     */
    private static void company(SQLiteDatabase db, String id, String name, String parent) {
        db.execSQL("insert into FIRMEN (ID,NAME,PARENT_ID,S_ORDER,FLAGS,SEGMENTE,LAND,STADT,INFO,PROFIL) values (?,?,?,?,0,0,'DE','','','')",
                new Object[]{id, name, parent, name});
    }

    @Before
    public void writeContentDb() throws Exception {
        // Closed first so the app reopens the file written below instead of keeping a connection
        // to the previous test's database.
        AppDatabase.INSTANCE.close();
        File file = StorageManager.INSTANCE.getConfigFile();
        file.getParentFile().mkdirs();
        // Deleted so every test starts from an empty database at the path the app opens.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table THEMEN (" + columnsOf(TopicQuery.COLUMNS, "THEMEN") + ")");
        // Products: Machines (companies) > Cranes (companies), Drills (talks only); Jobs > Type >
        // Full time, Jobs level > Senior
        topic(db, "t1", "MACH", "-1", "-1", "Machines", "A", 0, 1, 0, 0);
        topic(db, "t2", "CRANE", "t1", "t1", "Cranes", "B", 0, 1, 0, 0);
        topic(db, "t3", "DRILL", "t1", "t1", "Drills", "A", 0, 0, 1, 0);
        topic(db, "t4", "TOWER", "t2", "t1", "Tower cranes", "C", 0, 1, 0, 0);
        topic(db, "j1", "JT", null, null, "Contract", "J1", 0, 0, 0, 1);
        topic(db, "j2", "JL", null, null, "Level", "J2", 0, 0, 0, 1);
        topic(db, "j11", "FT", "j1", "j1", "Full time", "A", 0, 0, 0, 1);
        topic(db, "j21", "SR", "j2", "j2", "Senior", "A", 0, 0, 0, 1);
        // ADWORDLISTE is added on top of the detail columns.
        db.execSQL("create table FIRMEN (" + columnsOf(app.exhibitor.FirmListQuery.DETAIL_COLUMNS, "FIRMEN")
                + ",ADWORDLISTE)");
        company(db, "p1", "Alpha Group", "-1");
        company(db, "p2", "Beta Group", null);
        company(db, "c1", "Acme Cranes", "p1");
        company(db, "c2", "Acme Drills", "p1");
        company(db, "c3", "Bolt", "p2");
        company(db, "c4", "Crane Corp", "p2");
        db.execSQL("create table FIRMEN_THEMEN_REL (FIRMA_ID,THEMA_ID,FLAGS INTEGER,S_ORDER)");
        // c1 and the parents p1 and p2 are linked to t1 itself, and c4 only to t4 below it; c2 and
        // c3 have no theme.
        db.execSQL("insert into FIRMEN_THEMEN_REL values ('c1','t1',0,''),('c4','t4',0,''),('p2','t1',0,''),('p1','t1',0,'')");
        db.execSQL("create table JOBS_THEMEN_REL (JOB_ID,THEMA_ID)");
        // job1 carries one topic below each job root: j11 under j1 and j21 under j2.
        db.execSQL("insert into JOBS_THEMEN_REL values ('job1','j21'),('job1','j11')");
        db.execSQL("create table KARTEN (ID,NAME,FLOOR,PARENT_ID,PARENT_ELEMENT_ID,SPLASH_ID,BANNER_ID,BANNER_URL,"
                + "H,W,FLAGS,EAST,WEST,SOUTH,NORTH,ROTATION,LAGEPLANVERWEIS)");
        // A.1 lies on floor 1 and A.2 on floor 0, which the hall-order test relies on.
        db.execSQL("insert into KARTEN (ID,NAME,FLOOR,FLAGS) values ('m1','A.1',1,0),('m2','A.2',0,0)");
        db.execSQL("create table WORDLIST (ID,WORD,CODE,NUM_DISTINCT INTEGER)");
        // For the prefix cr the suggestion test expects crawler (count 5) ahead of crane (count
        // 2); drill does not match the prefix.
        db.execSQL("insert into WORDLIST values (1,'crane','c',2),(2,'crawler','c',5),(3,'drill','d',9)");
        db.close();
        FavouritesDb.attachFavouriteDb();

        // The plist switches filterEnabled and topResultsEnabled on, and loadConfigs re-reads it
        // so the queries below run with both settings.
        File config = StorageManager.INSTANCE.getFile("config.plist", true, false);
        try (FileWriter w = new FileWriter(config)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>filterEnabled</key><true/><key>topResultsEnabled</key><true/></dict></plist>");
        }
        SymeVexCFApp.getInstance().loadConfigs();
    }

    @After
    public void closeDb() {
        AppDatabase.INSTANCE.close();
    }

    /**
     * Keeps the ids in the order the query returned them, so the assertions check ordering too.
     */
    private static List<String> ids(List<? extends Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) ids.add(item.getId());
        return ids;
    }

    /** the rows of a built list without its headers */
    private static List<String> rowIds(BaseRowAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            // Only topic, company and word rows count, so section headers and other items are
            // dropped; a word row contributes its word instead of an id.
            if (item instanceof Topic || item instanceof Company || item instanceof WordCountEntity) {
                ids.add(item instanceof WordCountEntity ? ((WordCountEntity) item).getWord() : item.getId());
            }
        }
        return ids;
    }

    @Test
    public void topicQueriesWalkTheTreeByContentAndId() {
        // children in S_ORDER, narrowed to the topics that carry companies
        assertEquals(Arrays.asList("t3", "t2"), ids(new TopicQuery("t1").load(LoadMode.LIST)));
        // Unfiltered, the children come back as t3 then t2, because S_ORDER A sorts before B;
        // narrowed to companies only t2 is left, since t3 has HAT_FIRMEN 0.
        assertEquals(Arrays.asList("t2"), ids(new TopicQuery("t1", Company.class).load(LoadMode.LIST)));
        // The roots include both t1, whose parent is -1, and j1 and j2, whose parent is null,
        // ordered by S_ORDER A, J1, J2.
        assertEquals(Arrays.asList("t1", "j1", "j2"), ids(RequestFactory.fetchThemeList("-1")));
        // by id or by persistent id; a class the topic does not carry finds nothing
        assertEquals("Cranes", RequestFactory.fetchThemeDetail("CRANE").getTitle());
        assertEquals("t2", new TopicQuery(Company.class).loadItem(LoadMode.LIST, "t2").getId());
        // t3 exists but has HAT_FIRMEN 0, so loading it for companies gives null.
        assertNull(new TopicQuery(Company.class).loadItem(LoadMode.LIST, "t3"));
        Topic tower = new TopicQuery().loadItem(LoadMode.LIST, "t4");
        assertEquals("t2", tower.getParentId());
        assertTrue(tower.hasRoot() && tower.isHatCompanies() && !tower.isHatLectures());
        // "search in all themes": keyword below the root of the topic
        assertEquals("t1", TopicQuery.resolveRedirect(tower));
        // The keyword cran below t1 matches Cranes (t2) and Tower cranes (t4); Drills neither
        // matches nor carries companies.
        assertEquals(Arrays.asList("t2", "t4"),
                ids(new TopicQuery(Company.class, "cran", TopicQuery.resolveRedirect(tower)).load(LoadMode.LIST)));
        // Each given id is kept and its subtree added without duplicates: t2 brings t4 and t3 has
        // no children; with t1 and t2, the t2 subtree is not repeated.
        assertEquals(Arrays.asList("t2", "t3", "t4"), TopicQuery.collectDescendantIds(Arrays.asList("t2", "t3")));
        assertEquals(Arrays.asList("t1", "t2", "t3", "t4"), TopicQuery.collectDescendantIds(Arrays.asList("t1", "t2")));
        // the filter dialog's roots for a class, minus the excluded ones
        assertEquals(Arrays.asList("j1", "j2"), ids(new EntityTopicQuery(Job.class, null).loadItems(LoadMode.LIST)));
        // Excluded roots are named by persistent id, so JT removes j1.
        assertEquals(Arrays.asList("j2"), ids(new EntityTopicQuery(Job.class, Arrays.asList("JT")).loadItems(LoadMode.LIST)));
        // a job's contract type and level come from its topics under the first and second root
        assertEquals("Full time", new TopicQuery().findJobTypeTitle("job1"));
        // The level comes from job1's topic under j2, just as the type came from its topic under
        // j1.
        assertEquals("Senior", new TopicQuery().findJobLevelTitle("job1"));
    }

    @Test
    public void themeUriOfACompanyTopicListsSubTopicsThenItsCompanies() throws Exception {
        // A theme URI for t1, a topic that carries companies, yields a company search controller.
        SearchCallbacks controller = ViewControllerFactory.getInstance()
                .createController(UriUtils.openSpaceUri("t1", "Machines"), null);
        assertTrue(controller instanceof ThemeCompanySearch);
        assertEquals(Company.class, controller.getItemClass());
        BaseRowAdapter adapter = ((ThemeCompanySearch) controller)
                .createLoader(null, AppSettings.defaultSortOrder, null).createDefaultAdapter();
        // The sub-topic with companies, t2, comes first, then the companies linked directly to t1
        // in name order: Acme Cranes, Alpha Group, Beta Group. c4, linked only to t4, and t3,
        // which has no companies, are absent.
        assertEquals(Arrays.asList("t2", "c1", "p1", "p2"), rowIds(adapter));
        // a sub-topic row opens that topic's list again
        assertEquals(UriUtils.openSpaceUri("t2", "Cranes"), controller.getRowUri((Item) adapter.getItem(findRow(adapter, "t2"))));
        // an unknown topic gives the empty list rather than an error
        assertTrue(ViewControllerFactory.getInstance()
                .createController(UriUtils.openSpaceUri("nope", "x"), null) instanceof EmptySearch);
    }

    /**
     * Position of the first item with the given id, or -1 when no item has it.
     */
    private static int findRow(BaseRowAdapter adapter, String id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (id.equals(((Item) adapter.getItem(i)).getId())) return i;
        }
        return -1;
    }

    @Test
    public void hallOrderListsACompanyUnderEachHallWithHallLevelsByFloor() throws Exception {
        // c1 lists two halls, A.1 and B, so it appears under both.
        db("update FIRMEN set HALLE = 'A.1|B', STAND = '5|7' where ID = 'c1'");
        db("update FIRMEN set HALLE = 'A.2', STAND = '202' where ID = 'c2'");
        // two stands in one hall: c3 sorts by its first stand, 103, before c2 at 202
        db("update FIRMEN set HALLE = 'A.2|A.2', STAND = '103|202' where ID = 'c3'");
        // Builds one sorted section from the three companies in hall order; a hall is a text item,
        // which the loop below shows in brackets.
        BaseRowAdapter adapter = new sections.SortedSectionBuilder(false)
                .addSection(new app.exhibitor.FirmListQuery(null, null, Arrays.asList("c1", "c2", "c3")),
                        SortOrder.HALL_AND_S_ORDER, true).createDefaultAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            rows.add(item instanceof app.model2.TextItem ? "[" + item.getTitle() + "]" : item.getId());
        }
        // A.2 lies on floor 0 and comes before A.1 on floor 1
        assertEquals(Arrays.asList("[A.2]", "c3", "c2", "[A.1]", "c1", "[B]", "c1"), rows);
    }

    @Test
    public void recommendationsRankParentsByCompaniesOutsideTheGivenThemes() throws Exception {
        // c1 (t1) and c4 (t4, below t1) are in the themes; p1 keeps c2, p2 keeps c3
        db("insert into FIRMEN (ID,NAME,PARENT_ID,S_ORDER,FLAGS,SEGMENTE) values ('c5','Extra','p2','E',0,0)");
        // Theme t1 and t4 below it cover c1 and c4, which leaves c2 under p1 and c3 and c5 under
        // p2; two outside companies rank p2 ahead of p1 with one.
        IdListSearch search = ViewControllerFactory.getInstance()
                .createRecommendationController(Uri.parse("egcf://recommendations?ids=t1"), null);
        // With SortOrder.CUSTOM the ranking stands, since sorting by name would put p1 first.
        BaseRowAdapter adapter = search.createLoader(null, SortOrder.CUSTOM, null).createDefaultAdapter();
        assertEquals(Arrays.asList("p2", "p1"), rowIds(adapter));
    }

    /**
     * Runs through the app's own connection, so later queries see the change without reopening the
     * database.
     */
    private static void db(String sql) {
        app.database.SqlDatabase.getInstance().execSql(sql);
    }

    @Test
    public void fullTextSearchFindsTopLevelCompaniesWithoutParentAndSuggestsWords() throws Exception {
        // "Beta Group" has PARENT_ID NULL, as top-level companies may have
        List<String> found = ids(new EntityQueryProvider(Company.class, "group").loadItems(LoadMode.LIST));
        // Both parents match group by name, including p2, whose parent is null.
        assertTrue(found.toString(), found.contains("p1") && found.contains("p2"));
        // The topic search for crane finds Cranes (t2) and Tower cranes (t4).
        assertEquals(Arrays.asList("t2", "t4"), ids(new EntityQueryProvider(Topic.class, "crane").loadItems(LoadMode.LIST)));

        SearchSuggestionController suggestions = new SearchSuggestionController(Uri.parse("egcf://dbsearch"), null);
        // With the prefix cr both crane and crawler match, and the higher NUM_DISTINCT, crawler
        // with 5, comes first; a blank term gives no rows at all.
        assertEquals(Arrays.asList("crawler", "crane"),
                rowIds(suggestions.createLoader(null, SortOrder.NONE, "cr").createDefaultAdapter()));
        assertEquals(0, suggestions.createLoader(null, SortOrder.NONE, " ").createDefaultAdapter().getCount());
    }

    @Test
    public void aListThatCannotLoadReportsTheErrorToItsScreen() throws Exception {
        // A one-element array so the anonymous NavigationHost can store the exception it receives.
        final Exception[] reported = new Exception[1];
        NavigationHost screen = new NavigationHost() {
            @Override
            public app.ui2.BaseWebFragment.FragmentListener getResultHandler() {
                return null;
            }

            @Override
            public void setCallback(SearchCallbacks.SearchMode mode) {
            }

            @Override
            public void onNavigationFinished() {
            }

            // The only callback that records anything; the others do nothing.
            @Override
            public void onException(Exception ex) {
                reported[0] = ex;
            }
        };
        // this database has no brands table
        SearchCallbacks brands = ViewControllerFactory.getInstance()
                .createController(Uri.parse("egcf://" + SymeVexCFApp.getInstance().uriHostBrand), screen);
        // After onSearchClosed the list load runs, and the test waits for its failure to reach
        // onException.
        brands.onSearchClosed();
        // Polls up to 10 s because the error arrives asynchronously.
        assertTrue(de.teldatix.android.eyeguidecf.AppRun.waitFor(() -> reported[0] != null, 10_000));
        // The message names the MARKEN table, which this database lacks.
        assertTrue(reported[0].getMessage(), reported[0].getMessage().contains("MARKEN"));
    }
}
