/*
 * A single shared access point for the app's SQL data. Each lookup goes through query, or through
 * rawQuery, which calls query with no arguments. The first query opens the shared connection
 * through ensureOpen, and the SQL then runs with its "?" placeholders bound in order. Finder
 * methods either map the first row through a model's fromCursor or loop over every row into a
 * list, and close the cursor themselves. Methods that return a Cursor leave closing it to the
 * caller. importSqlScript works on its own connection to a given path, and close drops the shared
 * connection so the next query reopens it.
 */
package app.database2;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.model3.Beacon;
import app.model3.Brand;
import app.model3.Category;
import app.model3.Company;
import app.model3.Exhibit;
import app.model3.FloorPlan;
import app.model3.PressInfo;
import app.model3.Product;
import app.model3.Vehicle;
import app.settings.AppLogger;
import app.util.AppUtils;
import geo.Bounds;
import lombok.SneakyThrows;

public enum AppDatabase {
	/**
	 * The only enum constant, so every caller shares one connection field.
	 */
	INSTANCE;

	/**
	 * Null until ensureOpen creates it and null again after close; only synchronized methods
	 * assign it.
	 */
	private SqlDatabase database;
	private Hashtable<String, Bounds> cache;

	private AppDatabase() {
		this.database = null;
		this.cache = new Hashtable<String, Bounds>();
	}

	/**
	 * Counts exact matches of one character, e.g. "a'b'c" with '\'' gives 2; importSqlScript uses
	 * the parity of this count.
	 */
	private int countChar(final String text, final char c) {
		int count = 0;
	    for (int i = 0; i < text.length(); i++) {
	        if (text.charAt(i) == c)
	        	count++;
	    }
	    return count;
	}

	/**
	 * Synchronized so two threads that both find the field null cannot each open a connection.
	 */
	private synchronized void ensureOpen() {
		if (database == null) {
			database = new SqlDatabase();
			database.openDefault();
		}
	}

	/**
	 * Returns the same object that close() later closes, so a reference held past close points at
	 * a closed connection.
	 */
	public SqlDatabase getDatabase() {
		ensureOpen();
		return database;
	}

	/*
	 * Find map for booth
	 */
	public FloorPlan findMapByBooth(final String booth) {
		// The nested subqueries go from stand_id through staende_kartenelemente_rel to
		// kartenelemente and then to the matching karten row.
		final String query = "select * from karten" +
				" where id in (select karten_id from kartenelemente" +
				" where kartenelemente.id in" +
				" (select kartenelement_id from staende_kartenelemente_rel" +
				" where stand_id = ?))";
		Cursor c = query(query, booth);
		c.moveToFirst();
		FloorPlan plan = FloorPlan.fromCursor(c);
		c.close();
		return plan;
	}

	public List<Category> findTopicsByCompanyGroup(final String groupId) {
		return findTopicsByCompany(groupId, true);
	}

	public List<Category> findTopicsByCompany(final Company company) {
		return findTopicsByCompany(company.getId(), false);
	}

	/**
	 * isGroup picks which query runs; both results go through the same row loop below.
	 */
	private List<Category> findTopicsByCompany(final String id,
			final boolean isGroup) {
		// LOAD TOPICS
		final List<Category> topics = new ArrayList<Category>();
		final Cursor c;
		if ( isGroup ){

			// For every company whose parent_id is the given id, min(...) with group by firma_id
			// keeps that company's lowest thema_id. Each child therefore adds at most one topic:
			// children with topics {3,7} and {5} give topics 3 and 5, ordered by S_ORDER.
			String query = "select * from themen " +
					"where themen.id in " +
					"(select min(firmen_themen_rel.thema_id) from firmen_themen_rel " +
					"where firmen_themen_rel.firma_id in " +
					"(select id from firmen where firmen.parent_id = ?)" +
					" group by firmen_themen_rel.firma_id) order by themen.S_ORDER";
			c = query(query, id);

		}else{ //for COMPANY

			// Keeps topics with a root_id other than '-1' and with bit 16 of flags clear. For
			// example, flags 18 (16+2) is dropped and flags 2 is kept.
			String query = "select *" +
					" from themen where themen.root_id NOT NULL" +
					" AND themen.root_id != '-1'" +
					" AND themen.flags&16=0" +
					" AND themen.id in" +
					" (select thema_id from firmen_themen_rel where firma_id  = ?)" +
					" order by themen.S_ORDER";

			c = query(query, id);
		}
		
		// A fresh cursor sits before the first row, so moveToNext visits every row, and an empty
		// result yields an empty list.
		while (c.moveToNext()) {
			topics.add(Category.fromCursor(c));
		}
		c.close();
		return topics;
	}

	/**
	 * Applies the same root_id and flags filter as the company query, but through
	 * produkte_themen_rel.
	 */
	public List<Category> findTopicsByProduct(final Product product) {
		List<Category> topics = new ArrayList<Category>();
		String query = "select *" +
				" from themen where themen.root_id NOT NULL" +
				" AND themen.root_id != '-1'" +
				" AND themen.flags&16=0" +
				" AND themen.id in" +
				" (select thema_id from produkte_themen_rel where produkt_id  = ?)" +
				" order by themen.S_ORDER";
		Cursor c = query(query, product.getId());
		while (c.moveToNext()) {
			topics.add(Category.fromCursor(c));
		}
		c.close();
		return topics;
	}

	/**
	 * Same filter again, through fahrzeuge_themen_rel.
	 */
	public List<Category> findTopicsByVehicle(final Vehicle vehicle) {
		List<Category> topics = new ArrayList<Category>();
		String query = "select *" +
				" from themen where themen.root_id NOT NULL" +
				" AND themen.root_id != '-1'" +
				" AND themen.flags&16=0" +
				" AND themen.id in" +
				" (select thema_id from fahrzeuge_themen_rel where fahrzeug_id  = ?)" +
				" order by themen.S_ORDER";
		Cursor c = query(query, vehicle.getId());
		while (c.moveToNext()) {
			topics.add(Category.fromCursor(c));
		}
		c.close();
		return topics;
	}

	public PressInfo findPressInfo(final String infoId) {
		// A null or empty id returns null without opening the database.
		if (TextUtils.isEmpty(infoId))
			return null;
		PressInfo press = null;
		Cursor c;

		c = query("SELECT * FROM PRESSEINFOS WHERE id = ?", infoId);
		if (c.moveToFirst()) {
			press = PressInfo.fromCursor(c);
		}
		c.close();
		return press;
	}

	public Product findProduct(final String productId) {
		Cursor cursor = query("select * from produkte where id = ?", productId);
		cursor.moveToFirst();
		Product p = Product.fromCursor(cursor);
		cursor.close();
		return p;
	}

	public String findBoothId(final String hall, final String boothName) {
		String bId = null;
		Cursor cursor;

		// The SQL is built by concatenation, and sqlEscapeString wraps each value in quotes and
		// doubles any single quotes. The hall is wrapped in % so LIKE matches any hall containing
		// it, e.g. "3" matches "3" and "13". The booth name must match exactly, and the join keeps
		// only booths that have a map element.
		cursor = rawQuery("SELECT staende.id FROM staende, staende_kartenelemente_rel"+
						  " WHERE staende.halle LIKE " + DatabaseUtils.sqlEscapeString("%" + hall + "%") +
				          " AND staende.name = " + DatabaseUtils.sqlEscapeString(boothName) +
				          " AND staende.id = staende_kartenelemente_rel.stand_id");

		if (cursor.moveToFirst())
			bId = AppUtils.getStringColumn(cursor, "ID");
		cursor.close();
		return bId;
	}

	public Exhibit findBooth(final String boothId) {
		Cursor cursor = query("SELECT * FROM staende WHERE staende.id = ?", boothId);

		cursor.moveToFirst();
		Exhibit exhibit = Exhibit.fromCursor(cursor);
		cursor.close();
		return exhibit;
	}

	public List<Exhibit> findBoothsByCompany(String companyId) {

		// The company id is passed twice because there are two placeholders. The join exposes the
		// relation's S_ORDER under that name, and a booth appears once for each relation row it
		// has with this company.
		String query = "SELECT *,firmen_staende_rel.S_ORDER AS S_ORDER" +
				" FROM staende,firmen_staende_rel" +
				" WHERE staende.id IN" +
				" (SELECT stand_id FROM firmen_staende_rel WHERE firmen_staende_rel.firma_id = ?)" +
				" AND ID = firmen_staende_rel.STAND_ID " +
				" AND firmen_staende_rel.FIRMA_ID = ?";

		List<Exhibit> list = new ArrayList<Exhibit>();
		Cursor cursor = query(query, companyId, companyId);
		while (cursor.moveToNext()) {
			list.add(Exhibit.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public Cursor queryBoothsInHall(final String hallId) {
		// Keeps booths whose FLAGS has bit 1 clear. The IS NULL test is needed because NULL&1 != 1
		// evaluates to NULL and would drop them. The _id alias is the column name Android cursor
		// adapters expect, and the caller must close the cursor.
		String query = "SELECT name, id as _id FROM staende where HALLE = ?"
					 + " AND (FLAGS IS NULL OR FLAGS&1 != 1)"
					 + " AND EXISTS (SELECT stand_id from staende_kartenelemente_rel WHERE stand_id = staende.id LIMIT 1) order by name";
		return query(query, hallId);
	}

	public Cursor queryBoothNamesByHall(final String hallId, final String filter) {
		String query = "SELECT name, id as _id FROM staende where id IN (SELECT stand_id from staende_kartenelemente_rel) AND HALLE = ?"
					 + " AND (FLAGS IS NULL OR FLAGS&1 != 1)"
					 + " AND name LIKE ?" + " order by name";
		// Appending "%" turns the filter into a prefix match, e.g. "A1" matches "A1" and "A12". A
		// null filter becomes the text "null%".
		return query(query, hallId, filter + "%");
	}

	public List<Exhibit> findBoothsByProduct(String productId) {
		// Every booth linked to the product; an unknown id gives an empty list.
		String query = "SELECT * FROM staende WHERE staende.id IN"
				     + " (SELECT stand_id FROM produkte_staende_rel WHERE produkte_staende_rel.produkt_id = ?)";
		List<Exhibit> list = new ArrayList<Exhibit>();
		Cursor cursor = query(query, productId);
		while (cursor.moveToNext()) {
			list.add(Exhibit.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public List<Exhibit> findBoothsByVehicle(String vehicleId) {
		// Same as the product lookup, through fahrzeuge_staende_rel.
		String query = "SELECT * FROM staende WHERE staende.id IN" +
					   " (SELECT stand_id FROM fahrzeuge_staende_rel WHERE fahrzeuge_staende_rel.fahrzeug_id = ?)";
		List<Exhibit> list = new ArrayList<Exhibit>();
		Cursor cursor = query(query, vehicleId);
		while (cursor.moveToNext()) {
			list.add(Exhibit.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public Category findTopicByPersistentId(String pId) {
		// Only topics with at least one of HAT_FIRMEN, HAT_VORTRAEGE or HAT_PRODUKTE equal to 1
		// qualify, and only the first such row is returned.
		String query = "Select * from THEMEN where THEMEN.PERSISTENTE_ID = ? AND (THEMEN.HAT_FIRMEN = 1 OR HAT_VORTRAEGE = 1 OR HAT_PRODUKTE = 1)";
		Cursor cursor = query(query, pId);

		if(cursor.moveToFirst()){
			Category category = Category.fromCursor(cursor);
			cursor.close();
			return category;
		}

		cursor.close();
		return null;
	}

	public List<Category> findCompanyTopics(String companyId) {
		ArrayList<Category> topicList = new ArrayList<Category>();

		// Unlike findTopicsByCompany, this ignores root_id but drops topics whose title is empty
		// or null. flags & 16 != 16 tests the same bit as flags&16=0.
		String query = "Select * from Themen where THEMEN.ID IN "+
				"(select THEMA_ID from FIRMEN_THEMEN_REL where FIRMA_ID = ?)"+
				"  AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ORDER BY THEMEN.S_ORDER";
		Cursor topics = query(query, companyId);

		if(topics != null){
			while(topics.moveToNext()){
				// Rows that Category.fromCursor maps to null are skipped, not added.
				Category category = Category.fromCursor(topics);
				if(category!=null)
					topicList.add(category);
			}
		}
		topics.close();
		return topicList;
	}

	public List<Category> findProductTopics(String productId) {
		ArrayList<Category> topicList = new ArrayList<>();

		String query = "Select * from Themen where THEMEN.ID IN "+
				"(select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID = ?)"+
				"  AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ORDER BY THEMEN.S_ORDER";
		Cursor topics = query(query, productId);

		if(topics != null){
			while(topics.moveToNext()){
				Category t = Category.fromCursor(topics);
				if(t!=null) topicList.add(t);
			}
		}
		topics.close();
		return topicList;
	}

	public List<Category> findTopicsByIds(List<String> topicIds) {
		ArrayList<Category> topicList = new ArrayList<>();
		// The builder returns both the SQL and its argument array, which are passed together to
		// query so the IN list's placeholders line up with the ids.
		SqlStatement statement = new SqlBuilder()
									.select()
									.appendToken("*")
									.fromTable("themen")
									.whereClause()
									.whereColumnIn(null, "id", topicIds)
									.orderByColumn(null, "S_ORDER")
									.build();

		Cursor topics = query(statement.getSql(), statement.getArgs());

		if(topics != null){
			while(topics.moveToNext()){
				Category t = Category.fromCursor(topics);
				if(t!=null) topicList.add(t);
			}
		}
		topics.close();
		return topicList;
	}

	public Vehicle findVehicle(String id) {
		Cursor cursor = query("select * from fahrzeuge where id = ?", id);
		cursor.moveToFirst();
		Vehicle product = Vehicle.fromCursor(cursor);
		cursor.close();
		return product;
	}

	/**
	 * Opens its own SqlDatabase at path and leaves the shared connection alone. Turning off
	 * synchronous writes and the journal trades durability for speed during the bulk load.
	 */
	@SneakyThrows
	public synchronized void importSqlScript(final String path,
					                         final String script) {

		SqlDatabase db = new SqlDatabase();
		db.open(path);
		try {
			db.logQueryResult("PRAGMA synchronous = OFF");
			db.logQueryResult("PRAGMA journal_mode = OFF");

			final FileReader reader = new FileReader(new File(script));
			final BufferedReader in = new BufferedReader(reader);

			db.beginTransaction();
			String line;
			String lastLine = null;

			// Each line is run as one statement unless its single quotes are unbalanced. For
			// example, "INSERT ... ('a" has one quote, so it is held with a newline; joined to the
			// next line "b');" it has two quotes and runs as one statement. A doubled quote ''
			// adds two, so parity is kept.
			while ((line = in.readLine()) != null) {
                if ( lastLine != null ) {
                	line = lastLine + line;
					lastLine = null;
	            }

                // an odd number of quotes means the statement continues on the next line
                if ( countChar(line, '\'') % 2 != 0 ) {
                	lastLine = line + "\n";
					continue;
				}
				db.execSql(line);
			}
			// The commit happens only after every line has run. An exception skips it, and the
			// finally block still closes the connection.
			db.commitTransaction();
			in.close();
			reader.close();

		} catch (Exception e) {
			// @SneakyThrows lets the checked IOException propagate without a throws clause.
			throw e;
		} finally {
			db.close();
		}
	}

	public boolean tableExists(String table) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// The name is upper-cased before the comparison, and = compares case-sensitively, so
			// only tables stored under upper-case names match. Any error is logged and reported as
			// false.
			cursor = query("SELECT name FROM sqlite_master WHERE type ='table' AND name = ?", table.toUpperCase());
			if (cursor.getCount() > 0)
				result = true;
		} catch (Exception e) {
			AppLogger.error(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Resetting the field to null lets the next query reopen through ensureOpen.
	 */
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * An empty query string returns null before the database is touched.
	 */
	public synchronized Cursor query(String query, String... args) {
		if (TextUtils.isEmpty(query))
			return null;
		ensureOpen();
		return database.rawQuery(query, args);
	}

	public List<Beacon> findBeaconLocations() {
		List<Beacon> items = new ArrayList<Beacon>();
		Cursor c = rawQuery("SELECT * FROM BEACON_LOCATION");
		while (c.moveToNext()) {
			items.add(Beacon.fromCursor(c));
		}
		c.close();
		return items;
	}

	public Brand findBrand(String brandId) {
		Cursor cursor = query("SELECT * FROM marken WHERE id = ?", brandId);
		Brand brand = null;
		if (cursor.moveToFirst())
			brand = Brand.fromCursor(cursor);
		cursor.close();
		return brand;
	}

	public List<Brand> findBrandsByCompany(String companyId) {
		Cursor cursor = query("SELECT * from marken WHERE firma_id = ? ORDER BY S_ORDER", companyId);
		// The list is sized up front to the cursor's row count.
		List<Brand> list = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			list.add(Brand.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public List<Company> findCompaniesByPerson(String personId) {
		// Returns every firmen column plus the id again as _id, for each company linked to the
		// person.
		String query = "SELECT firmen.id as _id , firmen.*" +
				" FROM firmen" +
				" WHERE firmen.id IN" +
				" (SELECT firma_id FROM firmen_personen_rel WHERE person_id = ?)";
		ArrayList<Company> list = new ArrayList<Company>();
		Cursor cursor = query(query, personId);

		while (cursor.moveToNext()) {
			list.add(Company.fromObject(cursor));
		}
		cursor.close();
		return list;
	}

	public List<Company> findCompaniesByLecture(String lectureId) {
		String query = "SELECT firmen.id as _id , firmen.*" +
				" FROM firmen" +
				" WHERE firmen.id IN" +
				" (SELECT firma_id FROM firmen_vortraege_rel WHERE vortrag_id = ?)";
		ArrayList<Company> list = new ArrayList<Company>();
		Cursor cursor = query(query, lectureId);

		while (cursor.moveToNext()) {
			list.add(Company.fromObject(cursor));
		}
		cursor.close();
		return list;
	}

	public Company findCompany(String companyId) {
		Cursor cursor = query("select * from firmen where id = ?", companyId);
		Company company = null;
		if (cursor.moveToFirst()) {
			company = Company.fromObject(cursor);
		}
		cursor.close();
		return company;
	}

	/**
	 * Returns the first column of the first matching row, or null if there is none.
	 */
	public String findPersistentCompanyId(String parentId, String topicId) {
		String query = "select firmen.persistente_id" +
				" from firmen where firmen.parent_id = ? and firmen.id in " +
				"(select firma_id from firmen_themen_rel where thema_id = ?)";
		Cursor cursor = query(query, parentId, topicId);
		String id = null;
		if (cursor.moveToFirst())
			id = cursor.getString(0);
		cursor.close();
		return id;
	}

	public Cursor queryHalls() {
		// group by HALLE gives one row per hall. The _id value comes from one of that hall's
		// booths, chosen by SQLite.
		return rawQuery("select ID as _id, HALLE from STAENDE where HALLE not null AND (FLAGS IS NULL OR FLAGS&1 != 1) AND id IN (select STAND_ID from STAENDE_KARTENELEMENTE_REL) group by HALLE");
	}
	
	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor findPressInfosByCompany(String companyId){
		return query("SELECT * FROM PRESSEINFOS WHERE firma_id = ?", companyId);
	}
	
	public Cursor findSocialLinks(String id, String type) {
		// The arguments are passed as type, then id, to match the placeholder order E_TYP then
		// E_ID.
		String query = "SELECT S_TYP, S_URL FROM SOCIAL WHERE E_TYP = ? AND E_ID = ?  ORDER BY S_TYP";
		return query(query, type, id);
	}

	/**
	 * Passing null means no arguments are bound; the method locks the same monitor as query.
	 */
	public synchronized Cursor rawQuery(String query) {
		return query(query, null);
	}


}
