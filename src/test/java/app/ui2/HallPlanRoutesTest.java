/*
 * Writes a one-hall content database and a single grey map tile before each test, resets the
 * RouteMapManager singleton, and then exercises the hall plan fragment, stand selection, the
 * PathFinder strategies and RoundTripCalculator on that graph. Stands join the graph through
 * KNOTEN bound to their map elements, and the KANTEN lengths set every route cost the tests
 * assert. Tests that change the database write through a separate connection and then close
 * AppDatabase so the app reopens it. The singleton is cleared both before and after each test so
 * no state from one database carries over.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.api.RouteMapManager;
import app.data.MapArea;
import app.data.MapNode;
import app.data.NodeByTypeQuery;
import app.data.Stand2;
import app.data.StandQuery2;
import app.database2.AppDatabase;
import app.dialog2.RoundTripCalculationDialog;
import app.favourites.FavouritesDb;
import app.model2.Item;
import app.model2.LoadMode;
import app.roundtrip.PathFinder;
import app.roundtrip.RoundTripCalculator;
import app.roundtrip.RouteNode;
import app.util.FragmentRouter;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * Hall plan and routes on a small content database: one hall (map 1, 1000 x 1000 px, about
 * 110 x 110 m) with stands A1 (left), B1 (right) and C1 (bottom), an entrance (KNOTEN type 96), and
 * two ways between the corridor nodes: a short one through a lift (93) and a longer one over stairs
 * (97), whose KNOTEN belong to the lift and stairs elements.
 */
@RunWith(RobolectricTestRunner.class)
public class HallPlanRoutesTest {

    @Before
    public void writeContentDb() throws Exception {
        // Closed so the app reopens the file written below.
        AppDatabase.INSTANCE.close();
        File file = StorageManager.INSTANCE.getConfigFile();
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table KARTEN (ID, NAME, W, H, NORTH, EAST, SOUTH, WEST, ROTATION, PARENT_ID,"
                + " PARENT_ELEMENT_ID, FLOOR, FLAGS INTEGER, LAGEPLANVERWEIS, SPLASH_ID, BANNER_ID, BANNER_URL)");
        // The only map, a root with parent -1; its bounds span 0.001 of latitude and 0.0015 of
        // longitude across the 1000 px.
        db.execSQL("insert into KARTEN values ('1','Hall 1',1000,1000,48.001,11.0015,48.0,11.0,0,'-1','',0,0,'hall1','','','')");
        db.execSQL("create table KARTENELEMENTE (ID, KARTEN_ID, X, Y, W, H, XCOORDS, YCOORDS, TYPE INTEGER, BGCOLOR, FGCOLOR)");
        // Each stand element is a 20 x 20 px box, and its graph node sits at the box centre; for
        // example, e1 at 100,500 gives k1 at 110,510.
        db.execSQL("insert into KARTENELEMENTE values ('e1','1',100,500,20,20,null,null,1,'',''),"
                + "('e2','1',880,500,20,20,null,null,1,'',''),('e3','1',490,880,20,20,null,null,1,'','')");
        db.execSQL("create table STAENDE (ID, NAME, HALLE, INFO, FLAGS INTEGER)");
        db.execSQL("insert into STAENDE values ('s1','A1','Hall 1','',0),('s2','B1','Hall 1','',0),('s3','C1','Hall 1','',0)");
        db.execSQL("create table STAENDE_KARTENELEMENTE_REL (STAND_ID, KARTENELEMENT_ID)");
        // Stand s4, added in a later test, gets no row here, which keeps it off every map.
        db.execSQL("insert into STAENDE_KARTENELEMENTE_REL values ('s1','e1'),('s2','e2'),('s3','e3')");
        db.execSQL("create table KNOTEN (ID, X, Y, ORIGIN_X, ORIGIN_Y, ORIGIN_MAP_ID, KARTENELEMENT_ID, TYPE INTEGER, NAME)");
        // The corridor nodes na, nb and nc carry no element; each lift or stairs pair shares one
        // element (el or es) and one type (93 or 97).
        db.execSQL("insert into KNOTEN values "
                + "('k1',110,510,110,510,'1','e1',0,''),('k2',890,510,890,510,'1','e2',0,''),('k3',500,890,500,890,'1','e3',0,''),"
                + "('na',200,510,200,510,'1',null,0,''),('nb',800,510,800,510,'1',null,0,''),('nc',500,800,500,800,'1',null,0,''),"
                + "('l1',300,520,300,520,'1','el',93,'Lift'),('l2',700,520,700,520,'1','el',93,'Lift'),"
                + "('t1',300,300,300,300,'1','es',97,'Stairs'),('t2',700,300,700,300,'1','es',97,'Stairs'),"
                + "('ent',500,950,500,950,'1',null,96,'Entrance')");
        db.execSQL("create table KANTEN (ID, KNOTEN_1_ID, KNOTEN_2_ID, LENGTH)");
        // The lift way from k1 to k2 costs 10 + 10 + 1 + 10 + 10 = 41, the stairs way 10 + 20 + 30
        // + 20 + 10 = 90, and the way round via nc 10 + 100 + 100 + 10 = 220.
        db.execSQL("insert into KANTEN values ('x1','k1','na',10),('x2','na','l1',10),('x3','l1','l2',1),('x4','l2','nb',10),"
                + "('x5','na','t1',20),('x6','t1','t2',30),('x7','t2','nb',20),('x8','nb','k2',10),"
                + "('x9','na','nc',100),('x10','nc','nb',100),('x11','nc','k3',10),('x12','nc','ent',15)");
        // POITYPEN and FIRMEN stay empty, so this content has no POI types or companies.
        db.execSQL("create table POITYPEN (TYPE INTEGER, NAME, SUCHWORTLISTE, LOGO)");
        db.execSQL("create table FIRMEN (ID, LISTENICON, LOGO, NAME, PARENT_ID, STAND, HALLE, FLAGS INTEGER, LAND, SEGMENTE,"
                + " S_ORDER, SUCHWORTLISTE, HAUPTAUSSTELLER_ID)");
        db.close();
        // The plan's one tile covers the whole 1000 x 1000 map.
        writeTile(StorageManager.INSTANCE.getMapTileFile("hall1-1000-0-0.png"), 1000, 1000);
        resetRouteMapManager();
    }

    /** A plain grey PNG of the given size (the plan's only tile). */
    private static void writeTile(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // Raw image data: each row is a filter byte 0 followed by width RGB pixels of grey 200, so
        // 1000 x 1000 gives 1000 x 3001 = 3,001,000 bytes.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(new byte[] {(byte) 200, (byte) 200, (byte) 200});
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The fixed eight-byte signature that every PNG file begins with.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // The IHDR body: width and height as big-endian ints, bit depth 8, colour type 2 (RGB),
        // then compression, filter and interlace methods 0.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, the format an IDAT chunk requires; closing it
        // finishes the stream before packed is read.
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(packed)) {
            raw.writeTo(out);
        }
        chunk(png, "IDAT", packed.toByteArray());
        // An empty IEND chunk ends the file.
        chunk(png, "IEND", new byte[0]);
        java.nio.file.Files.write(file.toPath(), png.toByteArray());
    }

    /**
     * Writes one chunk as length, type, data and a CRC-32 over type and data; ByteBuffer's default
     * big-endian order matches PNG, and the int cast keeps the CRC's low 32 bits.
     */
    private static void chunk(java.io.ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes("US-ASCII"));
        png.write(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    @After
    public void close() throws Exception {
        // Also reset after the test, so no manager built on this database outlives it.
        resetRouteMapManager();
        AppDatabase.INSTANCE.close();
    }

    /** RouteMapManager keeps the root map of the first database it saw. */
    private static void resetRouteMapManager() throws Exception {
        // Clears the private static instance field by reflection, so no manager built on an
        // earlier database survives.
        Field instance = RouteMapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Stand2 stand(String id) {
        // Loads the stand by id through the app's query; the cast assumes StandQuery2 returns
        // Stand2 items.
        return (Stand2) new StandQuery2().loadItem(LoadMode.LIST, id);
    }

    /**
     * Space-separated node ids, used as assertion messages.
     */
    private static String ids(List<RouteNode> route) {
        StringBuilder sb = new StringBuilder();
        for (RouteNode node : route) {
            sb.append(node.getId()).append(' ');
        }
        return sb.toString();
    }

    /**
     * True when any node's segment has the given KNOTEN type, for example 93 for the lift.
     */
    private static boolean passes(List<RouteNode> route, int type) {
        for (RouteNode node : route) {
            if (node.getSegment().getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hallUriOpensThePlanAndMarksTheStand() throws Exception {
        Uri uri = UriUtils.standUri("s1");
        // A stand URI routes to the hall plan, whose selection parameter is stand_id.
        Fragment fragment = FragmentRouter.createListFragment(uri);
        assertTrue(fragment instanceof HallPlanFragment);
        assertEquals("stand_id", HallPlanFragment.getSelectionParam(uri));

        HallPlanFragment plan = (HallPlanFragment) fragment;
        // Sets the URI directly and loads on the test thread, bypassing the fragment's lifecycle.
        plan.uri = uri;
        plan.loadInBackground();
        // The stand cache for map 1 holds the selected stand's element, which for s1 is e1.
        Iterable<MapArea> marked = RouteMapManager.getInstance().getCache(RouteMapManager.Mode.STAND).getItems("1");
        assertNotNull(marked);
        assertEquals("e1", marked.iterator().next().getId());
        // A stand URI for another stand still counts as the plan's current URI.
        assertTrue(plan.isCurrentUri(UriUtils.standUri("s2")));
    }

    @Test
    public void choosingAStandOffThePlanLeavesNoDestination() {
        // D1 is a stand with no element on any map
        SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageManager.INSTANCE.getConfigFile().getPath(), null, 0);
        // Written through its own connection; closing AppDatabase afterwards makes the app reopen
        // the file and see s4.
        db.execSQL("insert into STAENDE values ('s4','D1','Hall 1','',0)");
        db.close();
        AppDatabase.INSTANCE.close();
        // s1 has element e1 on map 1, so selecting it sets a destination.
        RouteMapManager.getInstance().selectPoint("s1", new app.exhibitor.Company());
        assertNotNull(RouteMapManager.getInstance().getDestination());
        // s4 has no element, so the same call leaves the destination null.
        RouteMapManager.getInstance().selectPoint("s4", new app.exhibitor.Company());
        assertNull(RouteMapManager.getInstance().getDestination());
    }

    @Test
    public void eachStrategyTakesItsWay() {
        // A1 and B1 sit at opposite ends of the corridor, so every route between them takes the
        // lift pair l1-l2, the stairs pair t1-t2, or the way round via nc.
        Stand2 from = stand("s1");
        Stand2 to = stand("s2");
        // the lift way (41) is cheaper than the stairs (90) by less than 150 per lift: standard
        // and lift-free routes take the stairs, the barrier-free one the lift
        List<RouteNode> standard = new PathFinder(from, to).findRoute(false, RouteNode.Strategy.NTStandard);
        List<RouteNode> barrierFree = new PathFinder(from, to).findRoute(false, RouteNode.Strategy.NTBarrierFree);
        List<RouteNode> noLifts = new PathFinder(from, to).findRoute(false, RouteNode.Strategy.NTWithoutLifts);
        assertTrue(ids(standard), passes(standard, 97) && !passes(standard, 93));
        assertTrue(ids(barrierFree), passes(barrierFree, 93) && !passes(barrierFree, 97));
        assertTrue(ids(noLifts), passes(noLifts, 97) && !passes(noLifts, 93));
        // The standard and lift-free routes both take the stairs way, so both cost 90.
        assertEquals(PathFinder.totalCost(noLifts), PathFinder.totalCost(standard), 0.01);

        // stairs (260) and the way round (220) more than 150 longer: the standard route keeps the lift
        SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageManager.INSTANCE.getConfigFile().getPath(), null, 0);
        // Raising x6 from 30 to 200 makes the stairs way 10 + 20 + 200 + 20 + 10 = 260.
        db.execSQL("update KANTEN set LENGTH = 200 where ID = 'x6'");
        db.close();
        // Closed so the next PathFinder reads the new length.
        AppDatabase.INSTANCE.close();
        assertTrue(passes(new PathFinder(from, to).findRoute(false, RouteNode.Strategy.NTStandard), 93));
    }

    @Test
    public void roundTripVisitsEveryStandAndReturns() {
        FavouritesDb.attachFavouriteDb();
        // The entrance is the only KNOTEN of type 96, so the first result is ent.
        MapNode entrance = (MapNode) new NodeByTypeQuery(96).loadItems(LoadMode.LIST).get(0);
        List<Stand2> stations = new ArrayList<>();
        // Stations are added out of tour order, so the order of the result comes from the
        // calculator.
        stations.add(stand("s2"));
        stations.add(stand("s1"));
        stations.add(stand("s3"));
        RoundTripCalculator calculator = new RoundTripCalculator(stations, entrance);
        // Three stations are solved exactly, not with the greedy heuristic.
        assertFalse(calculator.useGreedy());
        // CalculationTask is an inner class of the dialog and needs its own progress bar, text and
        // button views, all built on the application context.
        RoundTripCalculationDialog.CalculationTask task = new RoundTripCalculationDialog().new CalculationTask(
                new ProgressBar(RuntimeEnvironment.getApplication()), new TextView(RuntimeEnvironment.getApplication()),
                new Button(RuntimeEnvironment.getApplication()));
        List<RouteNode> tour = calculator.calculate(RuntimeEnvironment.getApplication(), task);

        // entrance - C1 - A1 - B1 - entrance (or the reverse): 25 + 120 + 41 + 125 = 311; any other
        // order passes the long corridor twice more (490)
        assertEquals("ent", tour.get(0).getId());
        // The tour begins and ends at the entrance node.
        assertEquals("ent", tour.get(tour.size() - 1).getId());
        assertEquals(311.0, PathFinder.totalCost(tour), 1.0);

        // more than ten stations switch to the nearest-neighbour heuristic
        List<Stand2> many = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // i % 3 cycles through s1, s2 and s3, so the eleven stations repeat stands; the count
            // alone decides the greedy switch.
            many.add(stand("s" + (1 + i % 3)));
        }
        assertTrue(new RoundTripCalculator(many, entrance).useGreedy());
    }
}
