/*
 * Builds the SQL for favourites, text notes and picture notes of app entities, kept in a separate
 * database file that is attached to the shared connection under the alias FAVOURITE_DB. Rows in
 * all three tables are keyed by ENTITY_ID plus the EntityType key string, so every builder
 * converts a model class through EntityType.fromClass. attachFavouriteDb must run before any
 * statement built here executes, because the builders name tables as FAVOURITE_DB.<table>.
 * loadOldFavouriteIds reads company favourites from the previous major version's file through a
 * temporary attachment, and markOldDatabase renames that file so it is not found again.
 */
package app.favourites;

import android.database.Cursor;
import android.text.TextUtils;

import app.database2.AppDatabase;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.database.SqlStatementBuilder;
import app.exhibitor.Company;
import app.settings.AppLogger;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FavouritesDb {


    /**
     * Groups the statement builders for the FAVOURITES table; each returns SQL text or an
     * SqlStatement without running it, except hasOldMappingTable, which queries the open database.
     */
    public static final class FavouriteQueries {

        /**
         * S_ORDER is an INTEGER PRIMARY KEY, which SQLite makes the rowid alias, so an insert that
         * leaves it out, as insertFavourite does, gets the next rowid and sorts after existing
         * rows. The table name is unqualified, so this must run on a connection whose main
         * database is the favourites file, as attachFavouriteDb arranges.
         */
        public static String createFavouritesTableSql() {
            return new SqlStatementBuilder()
                    .create().table().ifClause().not().exists().quotedValue("FAVOURITES")
                    .append("(").quotedValue("S_ORDER").append("INTEGER PRIMARY KEY NOT NULL,")
                    .quotedValue("ENTITY_ID").append("TEXT NOT NULL,")
                    .quotedValue("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quotedValue("MODIFIED").append("TEXT DEFAULT NULL,")
                    .quotedValue("STATE").append("INTEGER DEFAULT 0,")
                    .quotedValue("TITLE").append("TEXT DEFAULT NULL")
                    .append(");").toString();
        };

        /**
         * Moves an entry by writing its new S_ORDER and refreshing MODIFIED. Because S_ORDER is
         * the primary key, the target order must not already belong to another row; a class
         * without an EntityType throws before any SQL is built.
         */
        public static SqlStatement updateFavouriteOrder(String entityId, Class entityClass, int order) {
            return new SqlStatementBuilder()
                    .updateTable(favouritesTable())
                    .setValues(new String[]{
                            "MODIFIED",
                            "S_ORDER"},
                            new String[]{AppUtils.formatUtcNow(), Integer.toString(order)}).getSqlBuilder().
                            whereClause().whereColumnEquals(favouritesTable(), "ENTITY_ID",entityId).and()
                            .whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                                    EntityType.fromClass(entityClass).toString()).build();
        }
        /**
         * A null modified becomes the current UTC time, so callers pass a timestamp only when
         * keeping one from elsewhere; state must not be null, as its toString supplies the stored
         * value.
         */
        public static SqlStatement updateFavouriteState(String entityId, Class entityClass, Integer state, String modified) {
            if (modified == null) {
                modified = AppUtils.formatUtcNow();
            }
            return new SqlStatementBuilder()
                    .updateTable(favouritesTable())
                    .setValues(new String[]{
                            "MODIFIED",
                            "STATE"},
                            new String[]{modified, state.toString()}).getSqlBuilder().
                    whereClause().whereColumnEquals(favouritesTable(), "ENTITY_ID",entityId).and()
                    .whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                            EntityType.fromClass(entityClass).toString()).build();
        }
        /**
         * The type key is fixed to NETWORKER, so only networker entries are retitled, and MODIFIED
         * is refreshed with the title.
         */
        public static SqlStatement updateFavouriteTitle(String entityId, String title) {
            return new SqlStatementBuilder()
                    .updateTable(favouritesTable())
                    .setValues(new String[]{
                            "MODIFIED",
                            "TITLE"},
                            new String[]{AppUtils.formatUtcNow(), title}).getSqlBuilder().
                    whereClause().whereColumnEquals(favouritesTable(), "ENTITY_ID",entityId).and()
                    .whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                            EntityType.NETWORKER.toString()).build();
        }
        /**
         * Filters by type key and, when appendIdCheck is set, adds the flagged-ID exclusion from
         * appendIdSubquery; for types without a table in EntityType.getTableName that second step
         * throws.
         */
        private static SqlStatement selectFavouriteQuery(Class entityClass, boolean appendIdCheck) {
            EntityType entityType = EntityType.fromClass(entityClass);
            SqlBuilder sqlBuilder = new SqlStatementBuilder().delete().getSqlBuilder();
            sqlBuilder.fromTable(favouritesTable())
                    .whereClause().whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                    entityType.toString());
            if (appendIdCheck) {
                FavouritesDb.appendIdSubquery(sqlBuilder, entityType,favouritesTable());
            }
            return sqlBuilder.build();
        }
        /**
         * Narrows to one entity by type key and ID; the same ID under another type is a separate
         * entry.
         */
        public static SqlStatement selectFavourite(Class entityClass, String entityId) {
            return new SqlStatementBuilder().delete().getSqlBuilder().fromTable(favouritesTable()).whereClause().whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                    EntityType.fromClass(entityClass).toString()).and().whereColumnEquals(favouritesTable(), "ENTITY_ID",
                    entityId).build();
        }
        /**
         * S_ORDER is not listed, so the new row takes the next rowid and sorts last.
         * TextUtils.isEmpty treats null and "" alike, so either gives the current UTC time as
         * MODIFIED; state must be non-null.
         */
        public static SqlStatement insertFavourite(String entityId, Class entityClass, String title, Integer state, String modified) {
            return new SqlStatementBuilder().insert().intoTable(favouritesTable()).
                    columnList(new String[]{"ENTITY_ID", "ENTITY_TYPE", "MODIFIED", "STATE", "TITLE"}).
                    valuesParams(new String[]{entityId, EntityType.fromClass(entityClass).toString(),
                            TextUtils.isEmpty(modified) ? AppUtils.formatUtcNow() : modified,
                            state.toString(), title}).build();
        }
        public static SqlStatement selectFavourites(Class entityClass) {
            return selectFavouriteQuery(entityClass, false);
        }
        public static SqlStatement selectFavouritesJoined(Class entityClass) {
            return selectFavouriteQuery(entityClass, true);
        }

        /**
         * Combines optional filters into one SELECT. With a class and states {4, 8} the condition
         * reads ENTITY_TYPE = key AND (STATE = 4 OR STATE = 8); the parentheses keep the OR from
         * escaping the AND. Without a class the states alone form the WHERE and need no grouping.
         * STATE is compared for equality, so a row with STATE 12 matches neither 4 nor 8. A limit
         * of 0 or less, like the callers' -1, adds no LIMIT; a null limit fails on unboxing.
         */
        private static SqlStatement buildFavouriteQuery(Integer limit, Class entityClass, Integer[] states, boolean appendIdSubquery) {
            SqlBuilder sqlBuilder = new SqlBuilder().selectColumn("*").fromTable(favouritesTable());
            if (entityClass != null) {
                sqlBuilder.whereClause().whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                        EntityType.fromClass(entityClass).toString());
            }
            if (states != null && states.length > 0) {
                if (entityClass == null) {
                    sqlBuilder.whereClause();

                } else {
                    sqlBuilder.and().appendToken("(");
                }
                for (int i = 0; i < states.length; i++) {
                    sqlBuilder.whereColumnEquals(favouritesTable(), "STATE", states[i].toString());
                    if ((i < states.length - 1)) {
                        sqlBuilder.or();
                    }
                }
                if (entityClass != null) {
                    sqlBuilder.appendToken(")");
                }
            }
            // The ID exclusion opens with AND, so it needs the type condition written above;
            // without a class it is skipped even when requested.
            if (entityClass != null && appendIdSubquery) {
                FavouritesDb.appendIdSubquery(sqlBuilder, EntityType.fromClass(entityClass),
                        favouritesTable());
            }
            if (limit > 0) {
                sqlBuilder.limitTo(limit);
            }
            return sqlBuilder.build();
        }
        public static SqlStatement selectFavouritesByStates(Class entityClass, Integer[] states) {
            return buildFavouriteQuery(-1, entityClass, states, false);
        }
        /**
         * With no class and no states, this returns the first limit rows of all types.
         */
        public static SqlStatement selectFavouritesLimit(Integer limit) {
            return buildFavouriteQuery(limit, null,null,false);
        }
        /**
         * Passes no states, so the result is every entry of the type except those whose IDs are
         * flagged in the type's content table.
         */
        public static SqlStatement selectFavouritesWithNotes(Class returnEntityClass) {
            return buildFavouriteQuery(-1, returnEntityClass, null, true);
        }

        /**
         * Returns a single row of two scalar subquery columns: CHECK_CNT counts entries of the
         * type passing the builder's bit-mask test on STATE with 4, and COMPL_CNT does the same
         * with 8.
         */
        public static SqlStatement selectStateCounts(Class entityClass, String fromCategory) {
            SqlBuilder sqlBuilder = new SqlBuilder().select().appendToken("(");
            appendStateCount(sqlBuilder,entityClass, 4,fromCategory).
                    appendToken(")").asName("CHECK_CNT").
                    appendToken(",").appendToken("(");
            appendStateCount(sqlBuilder,entityClass, 8,fromCategory).
                    appendToken(")").asName("COMPL_CNT");
            return sqlBuilder.build();
        }

        /**
         * The conditions use the bare FAVOURITES name, which resolves to the
         * FAVOURITE_DB.FAVOURITES table in the same FROM. A non-null fromCategory further limits
         * entries to IDs of THEMEN rows whose ROOT_ID equals it, so only entities under that root
         * are counted.
         */
        private static SqlBuilder appendStateCount(SqlBuilder sqlBuilder, Class entityClass, Integer state, String fromCategory) {
            sqlBuilder.select().countOf("*").fromTable(favouritesTable()).
                    whereClause().whereColumnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).
                    and().whereColumnBitMask("FAVOURITES", "STATE", state);
                if (fromCategory != null) {
                    sqlBuilder.and().appendToken(CursorHelper.qualifyColumn("FAVOURITES", "ENTITY_ID")).
                            inOperator().appendToken("(").selectColumn("ID").
                            fromTable("THEMEN").
                            whereClause().whereColumnEquals("THEMEN","ROOT_ID",fromCategory).
                            appendToken(")");
                }
            return sqlBuilder;
        }


        // true if the company ID mapping table exists and contains rows
        private static boolean hasOldMappingTable() {
            boolean hasMapping = AppDatabase.INSTANCE.tableExists("FIRMEN_FAV_MAPPING");
            if (hasMapping) {
                // tableExists only shows the table is present; this count decides, so an empty
                // mapping table yields false and the migration keeps old company IDs unchanged.
                SqlBuilder sqlBuilder = new SqlBuilder().select().count().from().appendToken("FIRMEN_FAV_MAPPING");
                hasMapping = (SqlDatabase.getInstance().queryLong(sqlBuilder.toString(), null) > 0);
            }
            return hasMapping;
        }
        /**
         * Selects company favourites of the old database, named by its attach alias in previousDb,
         * that are not yet company favourites in the current file. With the mapping table, each
         * old ID is translated through ID_ALT to ID_NEU, and the new ID is what gets compared and
         * returned; without it, old IDs are returned as stored. Only the company type is read
         * here.
         */
        public static SqlStatement migrateFavourites(String previousDb, boolean hasMappingTable) {
            String fullPath = previousDb + ".FAVOURITES";
            SqlBuilder sqlBuilder;
            if (hasMappingTable) {
                sqlBuilder = new SqlBuilder().selectColumn("ID_NEU").
                        asName("ENTITY_ID").
                        fromTable("FIRMEN_FAV_MAPPING").whereClause().
                        appendToken("ID_ALT").inOperator().appendToken("(").
                        selectColumn("ENTITY_ID").fromTable(fullPath).
                        whereClause().whereColumnEquals(fullPath,
                        "ENTITY_TYPE",EntityType.fromClass(Company.class).toString()).
                        appendToken(")").and().appendToken("ID_NEU");
            } else {
                sqlBuilder = new SqlBuilder().selectColumn(
                        "ENTITY_ID").fromTable(fullPath).
                        whereClause().whereColumnEquals(fullPath,
                        "ENTITY_TYPE",EntityType.fromClass(Company.class).toString()).
                        and().appendToken("ENTITY_ID");
            }
            // Both branches end with a bare column token, so this shared tail completes either
            // query as that column NOT IN the current company IDs.
            return sqlBuilder.not().inOperator().appendToken("(").selectColumn("ENTITY_ID").
                    fromTable(favouritesTable()).whereClause().whereColumnEquals(favouritesTable(),
                    "ENTITY_TYPE",EntityType.fromClass(Company.class).toString()).
                    appendToken(")").
                    build();
        }
        /**
         * Complements migrateFavourites when a mapping exists: it returns old company IDs that
         * have no ID_ALT entry and are not already current favourites, so unmapped IDs carry over
         * unchanged. Example: old IDs {A, B} with only A mapped to A2, neither yet stored, give A2
         * from migrateFavourites and B from here.
         */
        public static SqlStatement migrateMappings(String databaseName) {
            String fromFavourites = databaseName + ".FAVOURITES";
            SqlBuilder sqlBuilder = new SqlBuilder().selectColumn(
                    "ENTITY_ID").fromTable(fromFavourites).
                    whereClause().whereColumnEquals(fromFavourites,
                    "ENTITY_TYPE",EntityType.fromClass(Company.class).toString()).
                    and().column(fromFavourites, "ENTITY_ID").
                    not().inOperator().appendToken("(").
                    selectColumn("ID_ALT").
                    fromTable("FIRMEN_FAV_MAPPING").appendToken(")").and().
                    appendToken("ENTITY_ID").not().inOperator().appendToken("(").
                    selectColumn("ENTITY_ID").
                    fromTable(favouritesTable()).whereClause().
                    whereColumnEquals(favouritesTable(), "ENTITY_TYPE",
                            EntityType.fromClass(Company.class).toString()).appendToken(")");

            return sqlBuilder.build();

        }

        /**
         * Qualified with the FAVOURITE_DB alias, so statements using it work only on a connection
         * where attachFavouriteDb has attached the file.
         */
        public static String favouritesTable() {
            return "FAVOURITE_DB.FAVOURITES";
        }
        /**
         * The qualifier is the bare table name, which resolves against the FAVOURITE_DB.FAVOURITES
         * named in the same FROM clause.
         */
        public static String qualifiedFavouriteColumn(String fieldName) {
            return CursorHelper.qualifyColumn("FAVOURITES",fieldName);
        }
        /**
         * Builds the condition for entries of the given type whose ENTITY_ID no longer appears in
         * idField of fromTable, that is, entries pointing at rows that are gone. Example: COMPANY
         * with FIRMEN and ID matches a favourite whose company ID is absent from FIRMEN.
         */
        public static SqlStatement removeFavourite(EntityType entityType, String fromTable, String idField) {
            SqlStatementBuilder statementBuilder = new SqlStatementBuilder();
            SqlBuilder sqlBuilder = statementBuilder.getSqlBuilder().
                    whereColumnEquals(favouritesTable(),
                            "ENTITY_TYPE", entityType.toString()).and().
                    column(favouritesTable(), "ENTITY_ID").
                    not().inOperator().appendToken("(").selectColumn(idField).
                    fromTable(fromTable).appendToken(")");
            return sqlBuilder.build();

        }

    }
    /**
     * Statement builders for FAVOURITES_NOTES, which holds free-text notes on entities.
     */
    public static final class Notes {
        /**
         * ENTITY_ID alone is the primary key, so the table holds at most one note per ID whatever
         * its type; like the favourites table, this runs unqualified on the favourites file's own
         * connection.
         */
        public static String createNotesTableSql() {
            return new SqlStatementBuilder()
                    .create().table().ifClause().not().exists().quotedValue("FAVOURITES_NOTES")
                    .append("(").quotedValue("ENTITY_ID").append("TEXT PRIMARY KEY NOT NULL,")
                    .quotedValue("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quotedValue("MODIFIED").append("TEXT DEFAULT NULL,")
                    .quotedValue("TEXT").append("TEXT DEFAULT NULL")
                    .append(");").toString();
        }

        /**
         * INSERT OR REPLACE turns a second save for the same ID into a replacement of the existing
         * note, with MODIFIED reset to now, so no separate update statement is needed.
         */
        public static SqlStatement insertNote(String entityId, Class entityClass, String noteText) {
            return new SqlStatementBuilder().insert().or().replace().
                    intoTable(notesTable()).columnList(new String[] {"ENTITY_ID",
                            "ENTITY_TYPE", "MODIFIED",
                            "TEXT"}).
                    valuesParams(new String[]{entityId,EntityType.fromClass(entityClass).toString(),
                            AppUtils.formatUtcNow(), noteText}).build();
        }
        /**
         * Returns TEXT only; with one note per ID the cursor has zero or one row.
         */
        public static SqlStatement selectNoteForEntity(String entityId, Class entityClass) {
            return new SqlBuilder().selectColumn(notesColumn("TEXT")).
                    fromTable(notesTable()).
                    whereClause().whereColumnEquals(notesTable(), "ENTITY_TYPE", EntityType.fromClass(entityClass).toString()).
                    and().whereColumnEquals(notesTable(), "ENTITY_ID", entityId).build();
        }
        /**
         * Appends a SELECT of note entity IDs of the type whose text contains any search term, for
         * the caller to embed, for example in an IN list. With {"red", "car"} the condition reads
         * ENTITY_TYPE = key AND (TEXT LIKE '%red%' OR TEXT LIKE '%car%'). searchTexts must hold at
         * least one entry for the parentheses to enclose a condition, and % or _ inside a term act
         * as LIKE wildcards.
         */
        public static SqlBuilder appendTextSearch(SqlBuilder sqlBuilder, Class entityClass,
                              String[] searchTexts) {
            sqlBuilder.selectColumn(notesColumn("ENTITY_ID")).fromTable(notesTable()).
                    whereClause().
                    whereColumnEquals(notesTable(), "ENTITY_TYPE",
                            EntityType.fromClass(entityClass).toString()).
                    and().appendToken("(");
            for (int i=0; i<searchTexts.length; i++) {
                sqlBuilder.whereLike(notesTable(),"TEXT","%" + searchTexts[i] + "%");
                if (i < searchTexts.length-1) {
                    sqlBuilder.or();
                }
            }
            return sqlBuilder.appendToken(")");
        }


        private static String notesTable() {
            return "FAVOURITE_DB.FAVOURITES_NOTES";
        }
        /**
         * Without a class the query has no WHERE, so appendIdCheck is ignored there; the
         * flagged-ID exclusion opens with AND and is added only after the type condition. A limit
         * of 0 or less adds no LIMIT.
         */
        private static SqlStatement buildNotesQuery(Integer limit, Class entityClass, boolean appendIdCheck) {
            SqlBuilder sqlBuilder = new SqlBuilder().selectColumn("*").fromTable(Notes.notesTable());
            if (entityClass != null) {
                EntityType entityType = EntityType.fromClass(entityClass);
                sqlBuilder.whereClause().whereColumnEquals(Notes.notesTable(),"ENTITY_TYPE",
                        entityType.toString());
                if (appendIdCheck) {
                    FavouritesDb.appendIdSubquery(sqlBuilder, entityType, Notes.notesTable());
                }
            }
            if (limit > 0) {
                sqlBuilder.limitTo(limit);
            }
            return sqlBuilder.build();
        }
        public static SqlStatement selectNotesByType(Class entityClass) {
            return buildNotesQuery(-1, entityClass, false);
        }
        public static SqlStatement selectNotesLimit(Integer limit) {
            return buildNotesQuery(limit, null,false);
        }
        /**
         * Keeps notes of the type whose IDs are not flagged in the type's content table; throws
         * for types EntityType.getTableName does not support.
         */
        public static SqlStatement selectCheckedNotes(Class entityClass) {
            return buildNotesQuery(-1, entityClass, true);
        }

        private static String notesColumn(String fieldName) {
            return CursorHelper.qualifyColumn("FAVOURITES_NOTES", fieldName);
        }
    }

    /**
     * Statement builders for FAVOURITES_PIC_NOTES, where each row links one image file name to an
     * entity.
     */
    public static final class PicNotes {

        /**
         * AUTO_ID is the rowid key and ENTITY_ID is not unique, so an entity can have any number
         * of picture rows; insertPicNote leaves AUTO_ID to SQLite.
         */
        public static String createPicNotesTableSql() {
            return new SqlStatementBuilder()
                    .create().table().ifClause().not().exists().quotedValue("FAVOURITES_PIC_NOTES")
                    .append("(").quotedValue("AUTO_ID").append("INTEGER PRIMARY KEY NOT NULL,")
                    .quotedValue("ENTITY_ID").append("TEXT DEFAULT NULL,")
                    .quotedValue("ENTITY_TYPE").append("TEXT DEFAULT NULL,")
                    .quotedValue("FILE").append("TEXT DEFAULT NULL")
                    .append(");").toString();
        }

        private static String picNotesTable() {
            return "FAVOURITE_DB.FAVOURITES_PIC_NOTES";
        }

        /**
         * No existing row is checked, so inserting the same file twice yields two rows.
         */
        public static SqlStatement insertPicNote(String entityId, Class entityClass, String filename) {
            return new SqlStatementBuilder().insert().intoTable(picNotesTable()).
                    columnList(new String[]{"ENTITY_ID",
                            "ENTITY_TYPE", "FILE"}).
                    valuesParams(new String[]{entityId, EntityType.fromClass(entityClass).toString(),
                            filename}).build();
        }
        /**
         * A null class reads all types; limit is unboxed through intValue, so it must not be null,
         * and 0 or less adds no LIMIT.
         */
        public static SqlStatement selectPicNotes(Integer limit, Class entityClass) {
            SqlBuilder sqlBuilder = new SqlBuilder().
                    selectDistinctColumn("*").
                    fromTable(picNotesTable());
            if (entityClass != null) {
                sqlBuilder.whereClause().whereColumnEquals(picNotesTable(), "ENTITY_TYPE",
                        EntityType.fromClass(entityClass).toString());
            }
            if (limit.intValue() > 0) {
                sqlBuilder.limitTo(limit);
            }
            return sqlBuilder.build();
        }
        public static SqlStatement selectPicNotesLimit(Integer limit) {
            return selectPicNotes(limit, null);
        }

        /**
         * Returns each ENTITY_ID and ENTITY_TYPE pair once however many pictures it has, so the
         * limit counts entities rather than files.
         */
        public static SqlStatement selectPicNoteKeys(Integer limit, Class entityClass) {
            SqlBuilder sqlBuilder = new SqlBuilder().
                    selectDistinctColumns(new String[] { "ENTITY_ID",
                            "ENTITY_TYPE"}).
                    fromTable(picNotesTable());
            if (entityClass != null) {
                sqlBuilder.whereClause().whereColumnEquals(picNotesTable(), "ENTITY_TYPE",
                        EntityType.fromClass(entityClass).toString());
            }
            if (limit.intValue() > 0) {
                sqlBuilder.limitTo(limit);
            }
            return sqlBuilder.build();
        }

        /**
         * Lists every file name stored for one entity of the given type.
         */
        public static SqlStatement selectPicNoteFiles(String entityId, Class entityClass) {
            return new SqlBuilder().
                    selectColumn(qualifiedPicNoteColumn("FILE")).
                    fromTable(picNotesTable()).whereClause().
                    whereColumnEquals(picNotesTable(),"ENTITY_ID",entityId)
                    .and().whereColumnEquals(picNotesTable(),"ENTITY_TYPE",
                            EntityType.fromClass(entityClass).toString())
                    .build();
        }

        /**
         * Matches only rows agreeing on ID, type and file name together, so other pictures of the
         * same entity are not affected.
         */
        public static SqlStatement deletePicNote(String entityId, Class entityClass, String filename) {
            return new SqlStatementBuilder().delete().getSqlBuilder().fromTable(picNotesTable()).
                    whereClause().
                    whereColumnEquals(picNotesTable(), "ENTITY_ID", entityId).
                    and().
                    whereColumnEquals(picNotesTable(), "ENTITY_TYPE",
                            EntityType.fromClass(entityClass).toString()).
                    and().
                    whereColumnEquals(picNotesTable(),"FILE", filename).build();
        }


        private static String qualifiedPicNoteColumn(String fieldName) {
            return CursorHelper.qualifyColumn("FAVOURITES_PIC_NOTES",fieldName);
        }
    }


    // keeps only entries whose entity ID is not among the rows flagged 2048 in the entity's table
    public static void appendIdSubquery(SqlBuilder sqlBuilder, EntityType entityType, String favouritesTable) {
        // getTableName throws for types without a content table, and the appended text opens with
        // AND, so the caller must already have a WHERE condition. For TALK the fragment reads AND
        // <table>.ENTITY_ID NOT IN (SELECT ID FROM VORTRAEGE WHERE the bit-mask test on FLAGS with
        // 2048).
        String entityTable = entityType.getTableName();
        sqlBuilder.and().column(favouritesTable, "ENTITY_ID").
                not().inOperator().appendToken("(").
                selectColumn("ID").fromTable(entityTable).
                whereClause().whereColumnBitMask(entityTable, "FLAGS", 2048).
                appendToken(")");
    }

    /**
     * Prefixes the previous version's file name with an underscore in the same folder, so
     * databasePath no longer finds it and loadOldFavouriteIds returns null from then on. Example:
     * .../guide_fav_db_2_de becomes .../_guide_fav_db_2_de.
     */
    public static void markOldDatabase() {

        File oldDatabase = new File(databasePath());
        String newName = oldDatabase.getParent() + "/_" + oldDatabase.getName();
        oldDatabase.renameTo(new File(newName));
    }

    /**
     * Names the file from prefix, version and language. With version "3" and a storage language of
     * "de" the name is guide_fav_db_3_de; when StorageManager reports no database the suffix is
     * en, giving guide_fav_db_3_en. A change of language therefore points at a different file.
     */
    private static String buildDatabaseName(String appVersion) {

        String databaseName = dbPrefix + "_" + appVersion;
        StorageManager storageManager = StorageManager.INSTANCE;
        if (storageManager.hasDatabase()) {
            databaseName += "_" + storageManager.getLanguage();
        } else {
            databaseName += "_" + "en";
        }
        return databaseName;
    }

    private static String dbPrefix = "guide_fav_db";

    /**
     * Resolves the previous major version's file in the app's database folder; only the migration
     * steps use it, while attachFavouriteDb builds the current name on its own.
     */
    private static String databasePath() {
        String databaseName = buildDatabaseName(AppUtils.getPreviousMajorVersion());
        return SymeVexCFApp.getInstance()
                .getApplicationContext().getDatabasePath(databaseName).getAbsolutePath();
    }
    /**
     * Returns null when no previous file exists, otherwise a possibly empty list of company IDs to
     * re-add. The old file is attached as OLD_FAVOURITE_DB, migrateFavourites supplies mapped or
     * plain IDs, and when a non-empty mapping table exists migrateMappings adds the unmapped ones;
     * the file is detached before returning. A missing ENTITY_ID value is read as "".
     */
    public static List<String> loadOldFavouriteIds() {
        String previousDbName = databasePath();
        File oldDatabase = new File(previousDbName);
        if (!oldDatabase.exists()) {
            return null;
        }
        SqlDatabase database = SqlDatabase.getInstance();
        String databaseName = "OLD_FAVOURITE_DB";
        // attachFavouriteDb must have run first on this shared connection, since the migration
        // queries compare the old FAVOURITES with FAVOURITE_DB.FAVOURITES in one statement.
        database.execSqlWithArgs("attach database ? as ? KEY ?;",
                new String[]{previousDbName,  databaseName, "DB_KEY_PLACEHOLDER"});
        // Checked after attaching, and its result picks the query shape; the mapping table is
        // looked up by its bare name.
        boolean hasMapping = FavouriteQueries.hasOldMappingTable();
        SqlStatement sqlStatement = FavouriteQueries.migrateFavourites(databaseName, hasMapping);
        Cursor cursor = database.rawQuery(sqlStatement.getSql(), sqlStatement.getArgs());
        ArrayList<String> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(CursorHelper.getString(cursor,"ENTITY_ID",""));
            }
            cursor.close();
        }
        if (hasMapping) {
            sqlStatement = FavouriteQueries.migrateMappings(databaseName);
            cursor = database.rawQuery(sqlStatement.getSql(), sqlStatement.getArgs());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(CursorHelper.getString(cursor,"ENTITY_ID",""));
                }
                cursor.close();
            }
        }
        database.execSqlWithArgs("DETACH ?;", new String[]{ databaseName });
        return result;
    }
    /**
     * Returns one row describing an entity's saved status: FAV_STATE is its STATE, or NULL when no
     * favourite row exists because an empty scalar subquery yields NULL; TEXT_STATE counts notes,
     * 0 or 1 given the notes key; PIC_STATE counts picture rows. All three subqueries filter by
     * the same ID and type key.
     */
    public static SqlStatement buildStateQuery(String entityId, Class entityClass) {
        SqlBuilder sqlBuilder = new SqlBuilder().select().appendToken("(").
                selectColumn(FavouriteQueries.qualifiedFavouriteColumn("STATE")).
                fromTable(FavouriteQueries.favouritesTable()).
                whereClause().whereColumnEquals("FAVOURITES","ENTITY_ID",entityId).
                and().whereColumnEquals("FAVOURITES","ENTITY_TYPE",EntityType.fromClass(entityClass).toString()).
                appendToken(")").asName("FAV_STATE");
        sqlBuilder.appendToken(",").appendToken("(").
                selectColumn("count(*)").
                fromTable(Notes.notesTable()).
                whereClause().whereColumnEquals("FAVOURITES_NOTES","ENTITY_ID",entityId).
                and().whereColumnEquals("FAVOURITES_NOTES","ENTITY_TYPE",EntityType.fromClass(entityClass).toString()).
                appendToken(")").asName("TEXT_STATE");
        sqlBuilder.appendToken(",").appendToken("(").
                selectColumn("count(*)").
                fromTable(PicNotes.picNotesTable()).
                whereClause().whereColumnEquals("FAVOURITES_PIC_NOTES","ENTITY_ID",entityId).
                and().whereColumnEquals("FAVOURITES_PIC_NOTES","ENTITY_TYPE",EntityType.fromClass(entityClass).toString()).
                appendToken(")").asName("PIC_STATE");
        return sqlBuilder.build();
    }

    /**
     * Creates the three tables on a separate connection to the current version's file, where their
     * unqualified names land in that file, then closes it and attaches the same file to the shared
     * connection as FAVOURITE_DB. Creation uses IF NOT EXISTS, so repeated calls keep existing
     * rows. Creating through the shared connection instead would place the tables in its main
     * database, not in the favourites file.
     */
    public static void attachFavouriteDb() {
        String currentDatabaseName = buildDatabaseName(AppUtils.getAppVersionName());
        SqlDatabase sqlDatabase = new SqlDatabase();
        sqlDatabase.open(currentDatabaseName);
        sqlDatabase.execSql(FavouriteQueries.createFavouritesTableSql());
        sqlDatabase.execSql(Notes.createNotesTableSql());
        sqlDatabase.execSql(PicNotes.createPicNotesTableSql());
        sqlDatabase.close();
        String currentDatabasePath = SymeVexCFApp.getInstance()
                .getApplicationContext().getDatabasePath(currentDatabaseName).getAbsolutePath();
        sqlDatabase = SqlDatabase.getInstance();
        sqlDatabase.execSqlWithArgs("attach database ? as FAVOURITE_DB KEY ?;",
                new String[]{ currentDatabasePath, "DB_KEY_PLACEHOLDER"});
        AppLogger.info("Attached fav DB: " + currentDatabasePath);

    };

}
