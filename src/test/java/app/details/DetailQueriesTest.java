/*
 * Rebuilds a small SQLite content database at the app's config file path before every test and
 * checks what the detail screens' query classes and entity lookups read from it. Setup closes the
 * shared AppDatabase before deleting and rewriting the file, and teardown closes it again, so each
 * test opens the rows just written. The tables hold only the columns the queries read, and their
 * S_ORDER values put most expected orders against insert order, so a passing order proves the
 * sort. The last test stores a note and a picture through ExhibitorSync and runs the two bookmark
 * tasks against plain views to see them shown or hidden.
 */
package app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.answer.AnswerEntity;
import app.answer.RatingAnswersQuery;
import app.api.ExhibitorSync;
import app.favourites.FavouritesDb;
import app.database2.AppDatabase;
import app.license.License;
import app.license.LicenseQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.model3.Company;
import app.model3.Product;
import app.model3.Vehicle;
import app.query.BaseProductQuery;
import app.query.FirmaQuery;
import app.query.ProductItem;
import app.review.ReviewRepository;
import app.review.ReviewTarget;
import app.tasks.BookmarkGalleryTask;
import app.tasks.BookmarkImageTask;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.vehicles.NoteItem;
import app.vehicles.VehicleQuery;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

/**
 * The detail screens' queries, detail entities and notes on a small content database written
 * where the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailQueriesTest {

    /**
     * Strips the "TABLE." prefix from a comma-separated column list, so the THEMEN table gets
     * exactly the columns TopicQuery selects; for example "THEMEN.ID, THEMEN.TITEL" with table
     * "THEMEN" gives "ID,TITEL".
     */
    private static String columnsOf(String qualifiedColumns, String table) {
        List<String> cols = new ArrayList<>();
        for (String c : qualifiedColumns.split(",")) {
            cols.add(c.trim().replace(table + ".", ""));
        }
        return String.join(",", cols);
    }

    @Before
    public void writeContentDb() {
        // The shared database is closed first so the file is not held open while it is deleted and
        // replaced below.
        AppDatabase.INSTANCE.close();
        File file = StorageManager.INSTANCE.getConfigFile();
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // PRODUKTE and FAHRZEUGE share this column list; only FLAGS is typed INTEGER, and it is
        // the column the innovation filter reads.
        String product = "ID,PERSISTENTE_ID,TITEL,UNTERTITEL,HALLE,STAND,LOGO,WEB,BILDER,BILDER_TEXTE,"
                + "BILDER_VERSIONEN,INFO,SPLASH_ID,SCAN_ID,FIRMA_ID,S_ORDER,FLAGS INTEGER";
        db.execSQL("create table PRODUKTE (" + product + ")");
        db.execSQL("create table FAHRZEUGE (" + product + ")");
        // p2 has FLAGS 1 and S_ORDER B, p1 FLAGS 0 and A, p3 belongs to f2 with C, so sorting by
        // S_ORDER gives p1, p2, p3 although p2 is inserted first.
        db.execSQL("insert into PRODUKTE values ('p2','p2','Crane','big','A1','10','crane.png','http://localhost/crane',"
                + "'','','','<p>i</p>','','','f1','B',1)");
        db.execSQL("insert into PRODUKTE values ('p1','p1','Auger','small','A1','10','auger.png','','','','','','','','f1','A',0)");
        db.execSQL("insert into PRODUKTE values ('p3','p3','Other','','B2','1','','','','','','','','','f2','C',0)");
        db.execSQL("insert into FAHRZEUGE values ('v1','v1','Truck','','A1','10','truck.png','','','','','','','','f1','A',0)");
        db.execSQL("create table LIZENZEN (ID,NAME,INFO,LOGO,S_ORDER)");
        db.execSQL("insert into LIZENZEN values ('l1','Dealer','','dealer.png','B'),('l2','Service','','','A')");
        db.execSQL("create table LIZENZEN_FIRMEN_THEMEN_REL (LIZENZ_ID,FIRMA_ID,THEMA_ID)");
        // f1 links l1 to t2 and t1 and l2 to t1, giving three licence-theme pairs for f1; the f2
        // row must not appear in f1's result.
        db.execSQL("insert into LIZENZEN_FIRMEN_THEMEN_REL values ('l1','f1','t2'),('l2','f1','t1'),('l1','f1','t1'),('l2','f2','t1')");
        db.execSQL("create table THEMEN (" + columnsOf(TopicQuery.COLUMNS, "THEMEN") + ")");
        db.execSQL("insert into THEMEN (ID,PERSISTENTE_ID,PARENT_ID,ROOT_ID,TITEL,S_ORDER,FLAGS) values "
                + "('t1','t1','-1','-1','Cranes','A',0),('t2','t2','-1','-1','Trucks','B',0)");
        db.execSQL("create table BEWERTUNGEN (ID,TITEL,BESCHREIBUNG,FLAGS INTEGER)");
        // Review 2 has FLAGS 1, which the test reads back as multiple choice, while review 1 with
        // 0 is single choice.
        db.execSQL("insert into BEWERTUNGEN values ('1','Stars','How was it?',0),('2','Topics','Which topics?',1)");
        db.execSQL("create table VORTRAEGE_BEWERTUNGEN_REL (VORTRAG_ID,BEWERTUNG_ID,S_ORDER)");
        // talk1 links review 2 with B before review 1 with A, so the expected order 1, 2 comes
        // from S_ORDER and not from insert order.
        db.execSQL("insert into VORTRAEGE_BEWERTUNGEN_REL values ('talk1','2','B'),('talk1','1','A'),('talk2','1','A')");
        db.execSQL("create table ANTWORTEN (ID,BESCHREIBUNG)");
        db.execSQL("insert into ANTWORTEN values ('11','Safety'),('12','Costs')");
        db.execSQL("create table BEWERTUNGEN_ANTWORTEN_REL (BEWERTUNG_ID,ANTWORT_ID,S_ORDER)");
        db.execSQL("insert into BEWERTUNGEN_ANTWORTEN_REL values ('2','12','B'),('2','11','A')");
        db.execSQL("create table FIRMEN (ID,PERSISTENTE_ID,NAME,PARENT_ID,S_ORDER,FLAGS INTEGER,SEGMENTE INTEGER,KONTAKTURL)");
        db.execSQL("insert into FIRMEN values ('f1','f1','ACME','-1','A',0,0,'http://localhost/contact'),('f2','f2','Bolt','-1','B',0,0,'')");
        db.close();
    }

    @After
    public void closeDb() {
        // Closing here lets the next test's setup delete the file without the singleton still
        // holding it.
        AppDatabase.INSTANCE.close();
    }

    private static List<String> ids(List<? extends Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) ids.add(item.getId());
        return ids;
    }

    @Test
    public void productsOfCompanySortByOrderAndFilterInnovations() {
        assertEquals(List.of("p1", "p2", "p3"), ids(new BaseProductQuery().loadItems(LoadMode.LIST)));
        // A null filter keeps both of f1's products, true keeps only p2 with FLAGS 1, false only
        // p1 with FLAGS 0; p3 is excluded by its FIRMA_ID f2.
        assertEquals(List.of("p1", "p2"), ids(new FirmaQuery("f1", null).loadItems(LoadMode.LIST)));
        assertEquals(List.of("p2"), ids(new FirmaQuery("f1", true).loadItems(LoadMode.LIST)));
        assertEquals(List.of("p1"), ids(new FirmaQuery("f1", false).loadItems(LoadMode.LIST)));
        // DETAIL mode loads a single row by ID and must fill the company ID the list items need to
        // link back.
        ProductItem detail = (ProductItem) new BaseProductQuery().loadItem(LoadMode.DETAIL, "p2");
        assertEquals("f1", detail.getFirmaId());
    }

    @Test
    public void vehiclesOfCompanyAreVehicleItems() {
        List<Item> vehicles = new VehicleQuery("f1").loadItems(LoadMode.LIST);
        assertEquals(List.of("v1"), ids(vehicles));
        assertTrue(vehicles.get(0) instanceof NoteItem);
        assertEquals("FAHRZEUGE_STAENDE_REL", ((NoteItem) vehicles.get(0)).getCategory());
        // f2 has no row in FAHRZEUGE, so its query gives an empty list rather than null.
        assertTrue(new VehicleQuery("f2").loadItems(LoadMode.LIST).isEmpty());
    }

    @Test
    public void licencesOfCompanyComeGroupedWithTheirThemes() {
        List<Pair<Topic, License>> pairs = new LicenseQuery().queryByCompany("f1");
        assertEquals(3, pairs.size());
        // l2 (S_ORDER A) first, then both themes of l1 sharing one License instance
        assertEquals("Service", pairs.get(0).second.getTitle());
        assertEquals("Cranes", pairs.get(1).first.getTitle());
        assertEquals("Trucks", pairs.get(2).first.getTitle());
        assertSame(pairs.get(1).second, pairs.get(2).second);
        assertEquals("dealer.png", pairs.get(1).second.getLogoUrl());
        // All licences listed without a company: l2 with S_ORDER A comes before l1 with B.
        assertEquals(List.of("l2", "l1"), ids(new LicenseQuery().loadItems(LoadMode.LIST)));
    }

    @Test
    public void reviewsOfTalkWithTheirAnswers() {
        List<Item> reviews = new ReviewRepository("talk1").loadItems(LoadMode.LIST);
        assertEquals(List.of("1", "2"), ids(reviews));
        assertFalse(((ReviewTarget) reviews.get(0)).isMultipleChoice());
        assertTrue(((ReviewTarget) reviews.get(1)).isMultipleChoice());
        assertEquals("Which topics?", ((ReviewTarget) reviews.get(1)).getDescription());
        // Answers of review 2 come through BEWERTUNGEN_ANTWORTEN_REL: 11 with A before 12 with B,
        // and the description comes from ANTWORTEN.
        List<Item> answers = new RatingAnswersQuery("2").loadItems(LoadMode.LIST);
        assertEquals(List.of("11", "12"), ids(answers));
        assertEquals("Costs", ((AnswerEntity) answers.get(1)).getDescription());
        assertEquals(List.of("1"), ids(new ReviewRepository("talk2").loadItems(LoadMode.LIST)));
    }

    @Test
    public void detailEntitiesReadImageWebAndContactUrl() {
        Product product = AppDatabase.INSTANCE.findProduct("p2");
        assertEquals("crane.png", product.getLogo());
        assertEquals("http://localhost/crane", product.getWeb());
        Vehicle vehicle = AppDatabase.INSTANCE.findVehicle("v1");
        // Checks the exact class, so a subclass returned for FAHRZEUGE rows would fail.
        assertEquals(Vehicle.class, vehicle.getClass());
        assertEquals("truck.png", vehicle.getLogo());
        Company acme = AppDatabase.INSTANCE.findCompany("f1");
        assertEquals("http://localhost/contact", acme.getContactUrl());
        // f2 has no contact URL text in KONTAKTURL, and the entity reports null for it.
        assertNull(AppDatabase.INSTANCE.findCompany("f2").getContactUrl());
    }

    @Test
    public void textAndPictureNotesOfAnEntityShowOnItsDetail() throws Exception {
        // Attached before the note and favourite are written, as the calls below store into the
        // favourites database.
        FavouritesDb.attachFavouriteDb();
        final Company acme = AppDatabase.INSTANCE.findCompany("f1");
        // The entity class together with the catalog key identifies the company in ExhibitorSync,
        // so both calls below and the tasks refer to the same entry.
        Class type = acme.getType().getEntityClass();
        ExhibitorSync.getInstance().setNote(acme.getCatalogKey(), type, acme.getTitle(), "Meet at 10");
        ExhibitorSync.getInstance().addFavorite(acme.getCatalogKey(), type, acme.getTitle(), "/photos/acme.jpg");

        Context context = RuntimeEnvironment.getApplication();
        TextView noteView = new TextView(context);
        LinearLayout noteBox = new LinearLayout(context);
        noteBox.setVisibility(View.GONE);
        // get() blocks until the background part of the task has finished; view updates it posts
        // to the main thread still wait in the looper.
        new BookmarkImageTask(noteView, noteBox).execute(acme).get();
        final SymeVexCFGallery gallery = new SymeVexCFGallery(context, null);
        final LinearLayout pictureBox = new LinearLayout(context);
        pictureBox.setVisibility(View.GONE);
        // The anonymous subclass supplies the container and gallery the task fills, since
        // BookmarkGalleryTask takes no views of its own.
        new BookmarkGalleryTask() {
            @Override
            public ViewGroup getContainer() {
                return pictureBox;
            }

            @Override
            public SymeVexCFGallery getGallery() {
                return gallery;
            }
        }.execute(acme).get();
        // Runs the work posted to the main looper, so text, visibility and adapter changes from
        // both tasks are applied before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Meet at 10", noteView.getText().toString());
        assertEquals(View.VISIBLE, noteBox.getVisibility());
        // One stored picture gives one gallery entry, and the box holding the gallery is made
        // visible.
        assertEquals(1, gallery.getAdapter().getCount());
        assertEquals(View.VISIBLE, pictureBox.getVisibility());
        // the other company has no notes: both boxes stay hidden
        Company bolt = AppDatabase.INSTANCE.findCompany("f2");
        // A new LinearLayout starts VISIBLE, so the GONE assertion below shows the task itself
        // hides the box when the entity has no note.
        LinearLayout otherBox = new LinearLayout(context);
        new BookmarkImageTask(noteView, otherBox).execute(bolt).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, otherBox.getVisibility());
    }
}
