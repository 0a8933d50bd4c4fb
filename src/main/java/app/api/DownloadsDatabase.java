/*
 * Tracks downloaded entities in a DOWNLOADS table and maps each resource to a file under the
 * device's download storage. The table lives in its own SQLite file, named by version and language
 * and attached to the shared SqlDatabase connection as DOWNLOADS_DB. attachDatabase must run
 * before any insert, count or delete, since they all address DOWNLOADS_DB.DOWNLOADS.
 * deleteDownload ties the two sides together: it removes the matching row, then the file at the
 * path that getDownloadPath computes.
 */
package app.api;

import android.os.Build;
import android.os.Environment;

import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.database.SqlStatementBuilder;
import app.favourites.EntityType;
import app.model2.FlaggedItem;
import app.model3.Exhibitable;
import app.resource.EntityResource;
import app.resource.Resource;
import app.settings.AppLogger;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;

/**
 * Provides access to the downloads database and downloaded files.
 */
public final class DownloadsDatabase {

	private static DownloadsDatabase instance;

	private static String dbName = "downloads_db";

	/**
	 * INSERT OR IGNORE, so a second insert with an existing ID leaves the first row in place. The
	 * entity type is stored as its toString text.
	 */
	private SqlStatement buildDownloadInsert(String id, String entityId, EntityType entityType) {
		return new SqlStatementBuilder()
		.insert().or().ignore().intoTable(getTableName())
		.columnList(new String[]{
				"ID", "ENTITY_ID", "ENTITY_TYPE"})
				.valuesParams(new String[]{
						id, entityId, entityType.toString()})
						.build();
	}

	private static String buildCreateTableSql() {
		return new SqlStatementBuilder()
		.create().table().ifClause().not().exists()
		.quotedValue("DOWNLOADS")
		.append("(")
		.quotedValue("ID").append("TEXT PRIMARY KEY, ")
		.quotedValue("ENTITY_ID").append("TEXT, ")
		.quotedValue("ENTITY_TYPE").append("TEXT")
		.append(");")
		.toString();
	}

	/**
	 * Builds a DELETE, not a select: a row is removed only when ID, ENTITY_ID and ENTITY_TYPE all
	 * match.
	 */
	private SqlStatement buildFindQuery(String downloadId, String entityId, String entityType) {
		return new SqlStatementBuilder()
		.delete()
		.getSqlBuilder()
		.fromTable(DownloadsDatabase.getTableName())
		.whereClause()
		.whereColumnEquals(DownloadsDatabase.getTableName(), "ID", downloadId).and()
		.whereColumnEquals(DownloadsDatabase.getTableName(), "ENTITY_ID", entityId).and()
		.whereColumnEquals(DownloadsDatabase.getTableName(), "ENTITY_TYPE", entityType)
		.build();
	}

	/**
	 * Get the downloads database instance.
	 * 
	 * @return {@link DownloadsDatabase}
	 */
	public static DownloadsDatabase getInstance() {
		if ( instance == null ) {
			instance = new DownloadsDatabase(); 
		}
		return instance;
	}

	public void insertDownload(final String downloadId, final FlaggedItem item) {
		// The type column is derived from the item's class through EntityType.fromClass.
		SqlStatement st = buildDownloadInsert(downloadId, item.getId(), EntityType.fromClass(item.getItemClass()));
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());
	}

	@Deprecated
	public void insertDownloadLegacy(final String downloadId, final Exhibitable item) {
		SqlStatement st = buildDownloadInsert(downloadId, item.getId(), item.getType());
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());
	}

	public long countDownloads() {
		SqlBuilder builder = new SqlBuilder()
		.select().count()
		.from().appendToken(getTableName());
		// Counts every row in the attached table, with no filter.
		return SqlDatabase.getInstance().queryLong(builder.toString(), null);
	}

	public String getDownloadPath(Resource item) {

		StorageManager storageManager = StorageManager.INSTANCE;
		String appName = storageManager.sanitizeFileName(SymeVexCFApp.getInstance().appName);
		// From Android 10 (API Q) on, the file sits directly in StorageManager's downloads
		// directory. Earlier versions use a subfolder named after the sanitised app name inside
		// the public Download folder. Both paths end with the resource's date name.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? storageManager.getDownloadsDir() + "/" + item.getDateName()
				: Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appName + "/" + item.getDateName();

	}

	public File findDownloadFile(Resource item) {
		// Returns null rather than a File when nothing exists at the computed path.
		File target = null;
		String path = getDownloadPath(item);
		File file = new File(path);
		if (file.exists()) {
			target = file;
		}
		return target;
	}

	public void attachDatabase() {
		String appVersion = AppUtils.getAppVersionName();
		// Same naming as the appointments file: base name, app version, then the language or en,
		// for example downloads_db_3.2_de.
		String vName = dbName + "_" + appVersion;
		String vNameFinal = "";
		final StorageManager storageManager = StorageManager.INSTANCE;
		if (storageManager.hasDatabase()) {
			vNameFinal = vName + "_" + storageManager.getLanguage();
		}
		else {
			vNameFinal = vName + "_en";
		}

		// The table is created on a separate connection first, so the file has its schema before
		// it is attached under the alias that getTableName uses.
		SqlDatabase newDB = new SqlDatabase();
		newDB.open(vNameFinal);
		String sql = buildCreateTableSql();
		newDB.execSql(sql);
		newDB.close();

		String path = SymeVexCFApp.getInstance().getApplicationContext().getDatabasePath(vNameFinal).getAbsolutePath();
		SqlDatabase.getInstance().execSqlWithArgs("attach database ? as DOWNLOADS_DB KEY ?;", new String[]{ path, "DATABASE_KEY_PLACEHOLDER" });

		AppLogger.info("Attached downloads DB: " + path);
	}

	public void deleteDownload(EntityResource item) {

		SqlStatement st = buildFindQuery(item.getId(), item.getEntityId(), item.getEntityType());

		// The row is deleted before the file; if the file is already gone, only the row removal
		// takes effect.
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());

		String path = getDownloadPath(item);
		File file = path != null ? new File(path) : null;
		if (file != null && file.exists()) {
			file.delete();
		}

	}

	/**
	 * Get the database table name.
	 * 
	 * @return table name (DOWNLOADS_DB.DOWNLOADS)
	 */
	public static String getTableName() {
		return "DOWNLOADS_DB.DOWNLOADS";
	}

	/**
	 * Attaches again with the current version and language, which can resolve to a different file.
	 */
	public void reopenDatabase() {
		attachDatabase();
	}
}
