/*
 * Stores appointments in a table kept in its own SQLite file, which is attached to the shared
 * SqlDatabase connection under the alias APPOINTMENT_DB. attachDatabase must run before any insert
 * or delete, because every statement addresses the table as APPOINTMENT_DB.APPOINTMENTS, and that
 * name resolves only once the file is attached. Inserts go through a parameterised statement
 * builder. insertAppointmentRecord unpacks an Appointment into insertAppointment, which writes the
 * row and then notifies ExhibitorSync for the appointment id.
 */
package app.api;

import app.favourites.FavouritesDb;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.database.SqlStatementBuilder;
import app.lecture.Appointment;
import app.settings.AppLogger;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.util.Date;

/**
 * Provides access to application appointments.
 */
public final class AppointmentsDatabase {

	/**
	 * Created lazily by getInstance and shared by all callers afterwards.
	 */
	private static AppointmentsDatabase instance;

	private static String dbName = "appointments_db";

	/**
	 * Builds INSERT OR IGNORE, so a row whose ID already exists is left unchanged rather than
	 * replaced. END falls back to the start minute when end is null, so a start-only appointment
	 * gets END equal to START. STATUS stores the enum ordinal as text; for example, the third
	 * constant becomes "2".
	 */
	private SqlStatement buildAppointmentInsert(String appointmentId, 
			String firmId, String personId, String titel, String location, 
			Date start, Date end, Appointment.AppointmentStatus status, String info) {
		return new SqlStatementBuilder()
		.insert().or().ignore().intoTable(getTableName())
		.columnList(new String[]{
				"ID", "FIRMA_ID", "PERSON_ID" , 
				"TITEL", "ORT", "START", "END", 
				"STATUS", "INFO"})
				.valuesParams(new String[]{
						appointmentId, firmId, personId , 
						titel, location, AppUtils.formatMinute(start), end != null ? AppUtils.formatMinute(end) : AppUtils.formatMinute(start), 
								Integer.toString(status.ordinal()), info})
								.build();
	}

	/**
	 * Plain SQL for the unqualified APPOINTMENTS table, because it runs on a separate connection
	 * that opens the file directly, before the file is attached under an alias.
	 */
	private static String buildCreateTableSql() {
		return new SqlStatementBuilder()
		.create().table().ifClause().not().exists()
		.quotedValue("APPOINTMENTS")
		.append("(")
		.quotedValue("ID").append("TEXT PRIMARY KEY, ")
		.quotedValue("FIRMA_ID").append("TEXT, ")
		.quotedValue("PERSON_ID").append("TEXT, ")
		.quotedValue("TITEL").append("TEXT, ")
		.quotedValue("ORT").append("TEXT, ")
		.quotedValue("START").append("TEXT, ")
		.quotedValue("END").append("TEXT, ")
		.quotedValue("STATUS").append("INTEGER DEFAULT 0, ")
		.quotedValue("INFO").append("TEXT")
		.append(");")
		.toString();
	}

	private SqlStatement buildDeleteAll() {
		return new SqlStatementBuilder()
		.delete()
		.fromTable(AppointmentsDatabase.getTableName())
		.build();
	}

	/**
	 * Get the appointments database instance.
	 *
	 * @return {@link AppointmentsDatabase}
	 */
	public static AppointmentsDatabase getInstance() {
		if (instance == null) {
			instance = new AppointmentsDatabase();
		}
		return instance;
	}

	public void insertAppointment(String appointmentId, 
			String firmaId, String personId, String title, String location, 
			Date start, Date end, Appointment.AppointmentStatus status, String info) {

		// After the row is written, ExhibitorSync is told about this id with the Appointment class
		// and the state "-".
		SqlStatement st = buildAppointmentInsert(appointmentId, firmaId, personId, title, location, start, end, status, info);
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());

		ExhibitorSync.getInstance().setStateAndNotify(appointmentId, Appointment.class, "-");

	}

	public void deleteAll() {

		// Removes every row of the attached table; the statement has no WHERE clause.
		SqlStatement st = buildDeleteAll();

		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());


		st = FavouritesDb.FavouriteQueries
				.selectFavourites(Appointment.class);
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());

	}

	public void attachDatabase() {
		String appVersion = AppUtils.getAppVersionName();
		// The file name combines the base name, the app version and a language. For example,
		// version 3.2 with language de gives appointments_db_3.2_de; without a downloaded database
		// the language part is en.
		String vName = dbName + "_" + appVersion;
		String vNameFinal = "";
		final StorageManager storageManager = StorageManager.INSTANCE;
		if (storageManager.hasDatabase()) {
			vNameFinal = vName + "_" + storageManager.getLanguage();
		}
		else {
			vNameFinal = vName + "_en";
		}

		// The table is created through a short-lived connection that opens the file by name and is
		// then closed, so the file exists with its schema before the shared connection attaches
		// it.
		SqlDatabase newDB = new SqlDatabase();
		newDB.open(vNameFinal);
		String sql = buildCreateTableSql();
		newDB.execSql(sql);
		newDB.close();

		String path = SymeVexCFApp.getInstance().getApplicationContext().getDatabasePath(vNameFinal).getAbsolutePath();
		// Attaches the file under the alias that getTableName prefixes; the path must be resolved
		// with the same name that was passed to open above.
		SqlDatabase.getInstance().execSqlWithArgs("attach database ? as APPOINTMENT_DB KEY ?;", new String[]{ path, "DATABASE_KEY_PLACEHOLDER" });

		AppLogger.info("Attached appointment DB: " + path);
	}

	/**
	 * Get the database table name.
	 *
	 * @return table name (APPOINTMENT_DB.APPOINTMENTS)
	 */
	public static String getTableName() {
		return "APPOINTMENT_DB.APPOINTMENTS";
	}

	public void insertAppointmentRecord(final Appointment record) {
		insertAppointment(
				record.getId(), 
				record.getCompanyId(), 
				record.getContactPersonId(), 
				record.getAppointmentTitle(), 
				record.getLocation(),
				record.getStartDate(),
				record.getEndDate(),
				record.getStatus(),
				record.getInfo());

	}

	/**
	 * Attaches again with the current version and language, so a language change picks a different
	 * file name.
	 */
	public void reopenDatabase() {
		attachDatabase();
	}

}
