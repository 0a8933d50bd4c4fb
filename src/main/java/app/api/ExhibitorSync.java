/*
 * Keeps a favourite state for each item of exhibition content (companies, talks, products, persons
 * and others) in the local SQL database as an int bit set. The bits combine favourite, note and
 * picture information, and a 500-entry LRU cache serves them while sync mode is on. Single-item
 * operations write the database, update the cache and notify state listeners, and summary counts
 * per type go to sync listeners. SyncTask runs on a background thread: it switches the cache off,
 * uploads favourites and notes as section-based JSON or as a JSON:API bookmark payload, and writes
 * the reply back through saveState and setNote. It then restores the local ordering and switches
 * the cache back on before it reports to the result callbacks. The class also reads device
 * contacts and calendar events, inserts calendar entries, and stores sort, reminder and
 * authentication preferences.
 */
package app.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppConstants;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import android.util.LruCache;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.favourites.DatedFavourite;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.favourites.ReminderType;
import app.jobs.Job;
import app.lecture.Appointment;
import app.lecture.FavouriteProvider;
import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.license.License;
import app.lookup.RequestFactory;
import app.model.book.Book;
import app.model.brand.Brand;
import app.model2.FlagUtils;
import app.model2.FlaggedItem;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.ordering.SortOrder;
import app.pressinfo.PressInfo;
import app.query.ProductItem;
import app.resource.EntityResource;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ContactIntents;
import app.util.JsonUtils;
import app.util.StringUtils;
import app.vehicles.NoteItem;
import symevex.person.PersonWithImage;
import model.TitledEntity;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import oauth.OAuth2AccessToken;
import oauthservice.HttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance, holding the state cache and three listener
 * collections. State values are int bit sets: 2 is uploaded as IsDeleted, 8 as IsCompleted, 4 is
 * written for remote items that are not completed, 0x10 marks a note and 0x20 a picture.
 */
public final class ExhibitorSync {
    private ExhibitorSync() {
    }

    /**
     * LRU map from cacheKey strings to state bits; it is only read and written while syncEnabled
     * is true, and it is emptied whenever sync mode is switched off.
     */
    private final StateCache cache = new StateCache();
    /**
     * False until setSyncMode(true) runs from resetAndSync, rebuildSyncData or a finished sync;
     * while false, every lookup goes to the database and cacheState does nothing.
     */
    private boolean syncEnabled = false;
    /**
     * Receive per-item state changes, sort and reminder preference changes and VMP auth switches;
     * being a set, a listener registered twice is called once.
     */
    private final HashSet<ActionListener> stateListeners = new HashSet<ActionListener>();
    /**
     * Every callback in this set receives the outcome of any finished SyncTask, not only the task
     * it was registered with.
     */
    private final HashSet<LoadListener> resultCallbacks = new HashSet<LoadListener>();
    /**
     * A list, so adding the same listener twice makes it receive each summary list twice, and one
     * remove takes out only one occurrence.
     */
    private final Collection<ItemsLoadedListener> syncListeners = new ArrayList<ItemsLoadedListener>();
    /**
     * Children of multi-event talks as sent in the last upload, keyed by parent id; rebuilt by
     * each buildUploadJson call and read by applyRemoteItems to expand parents in the reply.
     */
    private HashMap<String, List<JSONObject>> talkChildEntries;
    /**
     * Types the section-based upload and reply may include; every one has a name in
     * getSectionName, which getEnabledTypes relies on when matching configured names.
     */
    private final static EntityType[] allTypes = new EntityType[]{EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.BRAND, EntityType.PRESSINFO, EntityType.THEME, EntityType.JOB, EntityType.LICENSE};
    /**
     * Types the JSON:API payload and reply handling walk; each maps to a name in getApiTypeName,
     * and TALK is not among them.
     */
    private final static EntityType[] defaultTypes = new EntityType[]{EntityType.COMPANY, EntityType.PRODUCT, EntityType.BRAND, EntityType.VEHICLE, EntityType.JOB, EntityType.PERSON, EntityType.PRESSINFO};

    /**
     * Builds the same ENTITY_ID#ENTITY_TYPE key for the favourites, notes and pictures cursors so
     * fillCache can merge their bits per item; a missing column contributes an empty part.
     */
    private String entryKey(Cursor c) {
        return CursorHelper.getString(c, "ENTITY_ID", "") + "#"
                + CursorHelper.getString(c, "ENTITY_TYPE", "");
    }

    /**
     * Prefers the cached bits while sync mode is on; a cache miss or a disabled cache falls back
     * to loadState, whose result is not put back into the cache.
     */
    private Integer lookupState(String itemKey, Class itemClass) {
        Integer cached = null;
        if (syncEnabled) {
            cached = cachedState(itemKey, itemClass);
        }
        return (cached != null) ? cached : loadState(itemKey, itemClass);
    }

    /**
     * Recomputes every summary via getSummaries before calling the listeners, so each call runs
     * the count queries for all summarised types.
     */
    private void notifySyncListeners() {
        List<DatedFavourite> summaries = getSummaries();
        for (ItemsLoadedListener listener : syncListeners) {
            listener.onItemsLoaded(summaries);
        }
    }

    /**
     * Maps a type to the JSON section holding its favourites in the upload and the reply;
     * getEnabledTypes also matches configured names against these strings case-insensitively.
     * Types outside this switch throw.
     */
    private String getSectionName(EntityType exportType) {
        switch (exportType) {
            case COMPANY:
                return "Exhibitors";
            case TALK:
                return TextUtils.isEmpty("") ? "Events" : "Eventcalendar";
            case PRODUCT:
                return "Products";
            case THEME:
                return "Categories";
            case BRAND:
                return "Brands";
            case PRESSINFO:
                return "Pressinfos";
            case JOB:
                return "Jobs";
            case LICENSE:
                return "Licenses";
            default:
                throw new RuntimeException("Not supported exportType");
        }
    }

    /**
     * Section name for the notes of a type; LICENSE has none, and callers skip the notes step when
     * null comes back.
     */
    private String getNotesSectionName(EntityType exportType) {
        switch (exportType) {
            case COMPANY:
                return "ExhibitorNotes";
            case TALK:
                return "EventNotes";
            case PRODUCT:
                return "ProductNotes";
            case THEME:
                return "CategoryNotes";
            case BRAND:
                return "BrandNotes";
            case PRESSINFO:
                return "PressinfoNotes";
            case JOB:
                return "JobNotes";
            case LICENSE:
                return null;
            default:
                throw new RuntimeException("Not supported exportType");
        }
    }

    /**
     * Lower-case key used in summaries; the class must match exactly, so a subclass or an unlisted
     * class falls through to null.
     */
    private String typeName(Class itemClass) {
        if (Company.class.equals(itemClass))
            return "company";
        else if (Topic.class.equals(itemClass))
            return "theme";
        else if (Talk.class.equals(itemClass))
            return "lecture";
        else if (ProductItem.class.equals(itemClass))
            return "product";
        else if (NoteItem.class.equals(itemClass))
            return "vehicle";
        else if (Job.class.equals(itemClass))
            return "job";
        else if (License.class.equals(itemClass))
            return "license";
        else if (Brand.class.equals(itemClass))
            return "brand";
        else if (TitledEntity.class.equals(itemClass))
            return "bookmark";
        else if (PressInfo.class.equals(itemClass))
            return "info";
        else if (symevex.person.Person.class.equals(itemClass))
            return "person";
        else if (EntityResource.class.equals(itemClass))
            return "download";
        else if (Book.class.equals(itemClass))
            return "book";
        return null;
    }

    /**
     * Joins the class key and an optional sub key with an underscore, e.g. Topic with root id "7"
     * gives "theme_7" and Company with null gives "company"; for an unlisted class the
     * concatenation produces the text "null".
     */
    private String buildTypeKey(Class itemClass, String typeKey) {
        String type = typeName(itemClass);
        return (typeKey != null) ? type + "_" + typeKey : type;
    }

    /**
     * Reads one row's FAV_STATE, TEXT_STATE and PIC_STATE columns and merges them into one bit
     * set; a missing row or cursor gives 0.
     */
    private Integer loadState(String itemKey, Class itemClass) {
        SqlStatement statement = FavouritesDb.buildStateQuery(itemKey, itemClass);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        Integer localState = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                Integer state = CursorHelper.getInteger(c, "FAV_STATE", -1);
                // Negative defaults for absent columns and zero values are ignored, so only
                // positive values contribute.
                if (state > 0) {
                    localState |= state;
                }

                state = CursorHelper.getInteger(c, "TEXT_STATE", -1);
                if (state > 0) {
                    // A text state alone is taken as it is, while on top of a favourite state it
                    // only adds 0x10. E.g. FAV_STATE 4 with TEXT_STATE 1 gives 4|0x10 = 20, but
                    // TEXT_STATE 1 alone gives 1.
                    if (localState == 0) {
                        localState = state;
                    } else {
                        localState |= 0x10;
                    }
                }

                state = CursorHelper.getInteger(c, "PIC_STATE", -1);
                if (state > 0) {
                    // Same rule for pictures with 0x20: FAV_STATE 4, TEXT_STATE 1 and PIC_STATE 1
                    // give 20|0x20 = 52.
                    if (localState == 0) {
                        localState = state;
                    } else {
                        localState |= 0x20;
                    }
                }
            }
            c.close();
        }
        return localState;
    }

    /**
     * Types follow the order of the configured names, and names matching no section are dropped; a
     * null or empty configuration enables every type in allTypes.
     */
    private EntityType[] getEnabledTypes() {
        String[] updateUrls = SymeVexCFApp.getInstance().getWebtoursTypes();
        if (updateUrls != null && updateUrls.length > 0) {
            List<EntityType> types = new ArrayList<EntityType>();
            for (String url : updateUrls) {
                for (EntityType type : allTypes) {
                    if (getSectionName(type).equalsIgnoreCase(url)) {
                        types.add(type);
                        // Stops at the first matching type, so one configured name adds at most
                        // one type; repeating a name in the configuration adds that type again.
                        break;
                    }
                }
            }

            return types.toArray(new EntityType[types.size()]);
        } else {
            return allTypes;
        }
    }

    /**
     * Resource type names used in the JSON:API item objects and matched against the itemtypes
     * query parameter of the sync URL.
     */
    private String getApiTypeName(EntityType exportType) {
        switch (exportType) {
            case COMPANY:
                return "company";

            case PRODUCT:
                return "product";

            case BRAND:
                return "brands";

            case PRESSINFO:
                return "pressAnnouncement";

            case JOB:
                return "joboffer";

            case VEHICLE:
                return "additionalProduct";

            case PERSON:
                return "attendee";

            default:
                throw new RuntimeException("Not supported exportType");
        }
    }

    /**
     * Reads the comma-separated itemtypes parameter of the VMP sync URL, which must be present;
     * entries are compared exactly, so spaces around commas stay part of a name.
     */
    private static Collection<String> getRequestedItemTypes() {
        String url = VmpAuthProvider.getSyncUrl();
        String itemTypes = Uri.parse(url).getQueryParameter("itemtypes");
        String[] types = itemTypes.split(",");

        return Arrays.asList(types);
    }

    /**
     * Created lazily by getInstance and then shared for the life of the process.
     */
    private static ExhibitorSync instance = null;

    public static ExhibitorSync getInstance() {
        if (instance == null) {
            instance = new ExhibitorSync();
        }

        return instance;
    }

    /**
     * Runs the statement built by PicNotes.insertPicNote for this id, class and file; addFavorite
     * calls it before updating the cached bits.
     */
    private void removeEntry(String id, Class itemClass, String fileName) {
        SqlStatement statement = FavouritesDb.PicNotes.insertPicNote(id, itemClass, fileName);
        SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());
    }

    /**
     * Builds the section-based upload. For each enabled type it writes an array of favourite rows
     * under the type's section name and, when the type has one, an array of its checked notes; a
     * Time stamp from AppUtils.formatUtcNow comes last.
     */
    private JSONObject buildUploadJson() throws JSONException {
        JSONObject output = new JSONObject();
        // Reset on every call so applyRemoteItems only expands children captured by this upload.
        talkChildEntries = new HashMap<String, List<JSONObject>>();
        EntityType exportType;
        List<JSONObject> talkParentEntries = new ArrayList<JSONObject>();
        JSONObject json;

        for (EntityType type : getEnabledTypes()) {
            exportType = type;
            SqlStatement statement = FavouritesDb.FavouriteQueries
                    .selectFavouritesWithNotes(type.getEntityClass());
            Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
            JSONArray array = new JSONArray();
            while (c.moveToNext()) {
                json = new JSONObject();
                json.put("Id", CursorHelper.getString(c, "ENTITY_ID", "0"));
                json.put("ModifiedDate", CursorHelper.getString(c, "MODIFIED", "0"));
                // Bit 8 marks a completed item, e.g. STATE 12 sends IsCompleted.
                if ((CursorHelper.getInteger(c, "STATE", 0) & 8) != 0) {
                    json.put("IsCompleted", true);
                }
                // Deletion needs an exact match, so a state of 2 combined with other bits, such as
                // 18, is not sent as deleted.
                if (CursorHelper.getInteger(c, "STATE", 0) == 2) {
                    json.put("IsDeleted", true);
                }

                if (exportType == EntityType.TALK) {
                    String id = json.getString("Id");
                    // Multi-event children carry the parent id before the marker; pos > 0 keeps an
                    // id that starts with the marker as a root entry.
                    int pos = id.indexOf(".ECC_MULTIEVENT.");
                    if (pos > 0) {
                        String parentId = id.substring(0, pos);
                        // save "real" child states for expansion on
                        // updateItemsFromJson to children, except mark parent
                        // for deletion
                        if (!json.has("IsDeleted")) {
                            // Only children not deleted locally are remembered for expansion;
                            // deleted ones still affect the parent entry below.
                            List<JSONObject> children = talkChildEntries.get(parentId);
                            if (children == null) {
                                children = new ArrayList<JSONObject>();
                                talkChildEntries.put(parentId, children);
                            }
                            children.add(json);
                        }

                        // search for parent
                        JSONObject parent = null;
                        // Linear search over the parents created so far in this call, so each
                        // parent id appears once in the array.
                        for (JSONObject p : talkParentEntries) {
                            if (p.getString("Id").equals(parentId)) {
                                parent = p;
                                break;
                            }
                        }
                        // Any living child keeps the parent: children A deleted and B not yield a
                        // parent first copied from A with IsDeleted, and B then removes that flag.
                        if (parent != null) {
                            // a parent is marked for delete, but the child is
                            // not, this should not be
                            if (parent.has("IsDeleted") && !json.has("IsDeleted"))
                                // we set the parent to "not deleted"
                                parent.remove("IsDeleted");
                        } else {
                            // The first child seen seeds the parent with its four upload fields,
                            // and the id is then replaced by the parent id.
                            parent = new JSONObject(json, new String[]{"Id", "ModifiedDate",
                                    "IsCompleted", "IsDeleted"});
                            parent.put("Id", parentId);
                            talkParentEntries.add(parent);
                            array.put(parent);
                        }
                    } else {
                        // root, non-child entry
                        array.put(json);
                    }
                } else {
                    array.put(json);
                }
            }
            c.close();

            // Notes are collected after the favourites cursor is closed and stored under the
            // type's notes section; missing text, dates or ids fall back to "0".
            String notesName = getNotesSectionName(exportType);
            if (!TextUtils.isEmpty(notesName)) {
                JSONArray notes = new JSONArray();
                SqlStatement notesStatement = FavouritesDb.Notes.selectCheckedNotes(exportType
                        .getEntityClass());
                c = SqlDatabase.getInstance().rawQuery(notesStatement.getSql(),
                        notesStatement.getArgs());
                while (c.moveToNext()) {
                    json = new JSONObject();
                    json.put("Text", CursorHelper.getString(c, "TEXT", "0"));
                    json.put("ModifiedDate", CursorHelper.getString(c, "MODIFIED", "0"));
                    json.put("BelongsToId", CursorHelper.getString(c, "ENTITY_ID", "0"));
                    notes.put(json);
                }
                c.close();
                output.put(notesName, notes);
            }
            // A type's sections are written even when they are empty, so the server sees an empty
            // array rather than a missing key.
            output.put(getSectionName(exportType), array);
        }

        output.put("Time", AppUtils.formatUtcNow());
        return output;
    }

    // builds the JSON:API bookmark payload for the VMP sync
    private JSONObject buildJsonApiPayload() throws JSONException {
        // Each favourite row of a requested type becomes one bookmark resource whose note is
        // merged from the checked-notes table by entity id.
        JSONObject output = new JSONObject();
        JSONObject json = new JSONObject();
        json.put("version", "1.0");
        output.put("jsonapi", json);

        JSONArray entries = new JSONArray();

        // extract a list of entities which we requested from the server
        Collection<String> allowedEntities = getRequestedItemTypes();
        // Numbering starts at 1 and runs across all types, so bookmark ids stay unique within one
        // payload.
        int idCounter = 1;

        for (EntityType type : defaultTypes) {
            String entityName = getApiTypeName(type);

            // Types whose API name is absent from the requested itemtypes are neither sent here
            // nor applied from the reply.
            if (!allowedEntities.contains(entityName)) {
                AppLogger.info("skipping " + entityName);
                continue;
            }

            // extract all entries from checked-table with a corresponding note
            Map<String, JSONObject> notes = new HashMap<String, JSONObject>();
            SqlStatement notesStatement = FavouritesDb.Notes.selectCheckedNotes(type
                    .getEntityClass());
            Cursor notesCursor = SqlDatabase.getInstance().rawQuery(notesStatement.getSql(),
                    notesStatement.getArgs());
            while (notesCursor.moveToNext()) {
                JSONObject json1 = new JSONObject();
                json1.put("Text", CursorHelper.getString(notesCursor, "TEXT", "0"));
                json1.put("ModifiedDate", CursorHelper.getString(notesCursor, "MODIFIED", "0"));
                notes.put(CursorHelper.getString(notesCursor, "ENTITY_ID", "0"), json1);
            }
            notesCursor.close();

            SqlStatement statement = FavouritesDb.FavouriteQueries
                    .selectFavouritesWithNotes(type.getEntityClass());
            Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(),
                    statement.getArgs());

            while (cursor.moveToNext()) {
                Integer state = CursorHelper.getInteger(cursor, "STATE", 0);
                String entityId = CursorHelper.getString(cursor, "ENTITY_ID", "0");
                String entityModifiedDate = CursorHelper.getString(cursor, "MODIFIED", "0");
                String note = null;

                JSONObject noteJson = notes.get(entityId);
                if (noteJson != null) {
                    note = noteJson.getString("Text");

                    // check if the note is more recent than the entry in the
                    // checked-table
                    String notesModifiedDate = noteJson.getString("ModifiedDate");
                    // The later of the note and favourite timestamps becomes the bookmark date, so
                    // editing only the note still advances it.
                    if (CursorHelper.parseDate(notesModifiedDate).after(
                            CursorHelper.parseDate(entityModifiedDate)))
                        entityModifiedDate = notesModifiedDate;
                }

                // create a bookmark-entry
                JSONObject bookmark = new JSONObject();
                bookmark.put("type", "bookmark");
                bookmark.put("id", Integer.toString(idCounter++));

                JSONObject attributes = new JSONObject();
                JSONObject properties = new JSONObject();

                // convert dates
                String created = entityModifiedDate.replace(" ", "T") + "Z";
                // The stored timestamp gets a T in place of the space between date and time plus a
                // trailing Z, and serves as createdAt as well as the update or deletion time.
                properties.put("createdAt", created);

                // A state of exactly 2 reports the bookmark as deleted; any other state, including
                // 0, reports it as updated.
                if (state == 2)
                    properties.put("deletedAt", created);
                else
                    properties.put("updatedAt", created);

                attributes.put("entryProperties", properties);

                JSONObject payloadItem = new JSONObject();
                payloadItem.put("type", entityName);
                payloadItem.put("id", entityId);
                attributes.put("item", payloadItem);
                attributes.put("note", note);
                // The appointment object is always sent empty; doInBackground fetches appointments
                // through a separate request.
                attributes.put("appointment", new JSONObject());
                bookmark.put("attributes", attributes);

                entries.put(bookmark);
            }

            cursor.close();
        }

        output.put("data", entries);

        return output;
    }

    /**
     * Called after each single-item change with the new bit set.
     */
    private void notifyStateChanged(String itemKey, Class itemClass, Integer state) {
        for (ActionListener listener : stateListeners) {
            listener.onActionRequested(itemKey, itemClass, state);
        }
    }

    // loads the most recent states, notes and pictures into the cache
    private void fillCache() {
        // Merges bits per ENTITY_ID#ENTITY_TYPE key from up to 500 rows each of favourites, notes
        // and pictures, matching the cache capacity. E.g. favourite state 4 with a note and a
        // picture ends as 4|16|32 = 52, and a note alone as 16.
        HashMap<String, Integer> states = new HashMap<String, Integer>();
        Integer limit = 500;
        SqlStatement statement = FavouritesDb.FavouriteQueries.selectFavouritesLimit(limit);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                states.put(entryKey(c), CursorHelper.getInteger(c, "STATE", 0));
            }
            c.close();
        }

        SqlStatement notesStatement = FavouritesDb.Notes.selectNotesLimit(limit);
        Cursor notesCursor = SqlDatabase.getInstance().rawQuery(notesStatement.getSql(),
                notesStatement.getArgs());
        if (notesCursor != null) {
            while (notesCursor.moveToNext()) {
                // Notes with empty text do not set the note bit.
                if (TextUtils.isEmpty(CursorHelper.getString(notesCursor, "TEXT", ""))) {
                    continue;
                }
                Integer state = states.get(entryKey(notesCursor));
                Integer newState = state != null ? Integer.valueOf(state | 0x10) : Integer.valueOf(16);
                states.put(entryKey(notesCursor), newState);
            }
            notesCursor.close();
        }

        SqlStatement picStatement = FavouritesDb.PicNotes.selectPicNotes(limit, null);
        Cursor picCursor = SqlDatabase.getInstance().rawQuery(picStatement.getSql(),
                picStatement.getArgs());
        if (picCursor != null) {
            while (picCursor.moveToNext()) {
                Integer state = states.get(entryKey(picCursor));
                Integer newState = state != null ? Integer.valueOf(state | 0x20) : Integer.valueOf(32);
                states.put(entryKey(picCursor), newState);
            }
            picCursor.close();
        }

        // These keys only serve later lookups when the ENTITY_TYPE column holds the same text as
        // EntityType.toString, which cacheKey uses.
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            cache.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Acts only on a real change: switching off empties the cache, switching on refills it before
     * the flag is raised, so lookupState does not consult the cache while it is being filled.
     */
    private void setSyncMode(boolean enabled) {
        if (enabled != syncEnabled) {
            if (!enabled) {
                cache.evictAll();
            } else {
                fillCache();
            }
            syncEnabled = enabled;
        }
    }

    /**
     * Background sync job: it uploads local favourites and notes, writes the server's answer back,
     * and reports the outcome to the result callbacks on the main thread. Either login and
     * password or an OAuth session is set.
     */
    private final class SyncTask extends AsyncTask<Object, Object, Object> {
        final String login;
        final String password;
        final OAuth2AccessToken session;
        final LoadListener callback;

        /**
         * Credentials path: the task posts with login and password filled into the base URL.
         */
        public SyncTask(String login, String password, LoadListener callback) {
            this(login, password, null, callback);
        }

        /**
         * Session path: the task signs its requests with the token.
         */
        public SyncTask(OAuth2AccessToken session, LoadListener callback) {
            this(null, null, session, callback);
        }

        private SyncTask(String login, String password, OAuth2AccessToken session,
                         LoadListener callback) {
            this.login = login;
            this.password = password;
            this.session = session;
            this.callback = callback;
        }

        /**
         * Turns a JSON:API appointment list into Appointment objects. Items of another type are
         * skipped, trashbin items are dropped, and items with unknown statuses are logged but
         * still kept.
         */
        private ArrayList<Appointment> parseAppointments(String json) {

            boolean hasError = false;

            // Stays null if the text is not JSON or lacks a data array, so callers then get no
            // appointment list.
            ArrayList<Appointment> results = null;

            try {
                JSONObject object = new JSONObject(json);
                JSONArray data = object.getJSONArray("data");

                results = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);

                    String type = JsonUtils.optStringOrNull(item, "type");
                    if (!"appointment".equals(type)) {
                        AppLogger.info("unknown type: " + type);
                        hasError = true;
                        continue;
                    }

                    String id = JsonUtils.optStringOrNull(item, "id");
                    JSONObject attr = item.getJSONObject("attributes");

                    // company/private
                    String tmp = JsonUtils.optStringOrNull(attr, "type");

                    // status
                    String statusString = JsonUtils.optStringOrNull(attr, "status");

                    // Default for private items and for items with an unknown status.
                    Appointment.AppointmentStatus status = Appointment.AppointmentStatus.CAStatusVMPPrivate;

                    if ("private".equals(tmp)) {
                        switch (statusString) {
                            case "private":
                                break;

                            case "trashbin":
                                continue;

                            default:
                                AppLogger.info("unknown private status: " + statusString);
                                hasError = true;
                        }
                    } else {
                        switch (statusString) {
                            case "accepted":
                                status = Appointment.AppointmentStatus.CAStatusVMPAccepted;
                                break;

                            case "pending":
                                status = Appointment.AppointmentStatus.CAStatusVMPPending;
                                break;

                            case "requested":
                                status = Appointment.AppointmentStatus.CAStatusVMPRequested;
                                break;

                            case "rejected":
                                status = Appointment.AppointmentStatus.CAStatusVMPRejected;
                                break;

                            case "revoked":
                                status = Appointment.AppointmentStatus.CAStatusVMPRevoked;
                                break;

                            case "trashbin":
                                continue;

                            default:
                                AppLogger.info("unknown status: " + statusString);
                                hasError = true;
                        }
                    }

                    // date
                    String dateString = JsonUtils.optStringOrNull(attr, "startdate");
                    // Duration is in minutes: a start at 10:00 with 30 gives an end at 10:30.
                    int duration = attr.getInt("duration");

                    Date date = JsonUtils.parseDate(dateString);
                    Date endDate = new Date(date.getTime() + TimeUnit.MINUTES.toMillis(duration));

                    // subject
                    String subject = JsonUtils.optStringOrNull(attr, "subject");

                    // location
                    String location = JsonUtils.optStringOrNull(attr, "location");

                    // description
                    String description = JsonUtils.optStringOrNull(attr, "description");
                    String personalNote = JsonUtils.optStringOrNull(attr, "personalNote");
                    // Collects HTML paragraphs: the description, then a bold personal-note heading
                    // with the note, then the other participant; all user text goes through
                    // htmlEncode.
                    StringBuilder note = new StringBuilder();

                    if (!TextUtils.isEmpty(description)) {
                        note.append("<p>");
                        note.append(TextUtils.htmlEncode(description));
                        note.append("</p>");
                    }

                    if (!TextUtils.isEmpty(personalNote)) {
                        note.append("<p><b>");
                        note.append(SymeVexCFApp.getInstance().getString(R.string.vmp_personal_note));
                        note.append("</b></p>");
                        note.append("<p>");
                        note.append(TextUtils.htmlEncode(personalNote));
                        note.append("</p>");
                    }

                    // company and contact of the other participant
                    String companyId = null;
                    String contactId = null;

                    if (attr.has("otherPerson")) {
                        JSONObject person = attr.getJSONObject("otherPerson");

                        contactId = JsonUtils.optStringOrNull(person, "id");
                        String firstname = JsonUtils.optStringOrNull(person, "firstname");
                        String lastname = JsonUtils.optStringOrNull(person, "lastname");
                        String companyName = JsonUtils.optStringOrNull(person, "companyname");
                        String title = JsonUtils.optStringOrNull(person, "title");

                        if (!TextUtils.isEmpty(firstname) || !TextUtils.isEmpty(lastname)) {
                            note.append("<p><b>");
                            note.append(SymeVexCFApp.getInstance().getString(R.string.vmp_appointment_with));
                            note.append("</b></p>");

                            StringBuilder personName = new StringBuilder();

                            if (!TextUtils.isEmpty(title)) {
                                personName.append(title);
                                personName.append(" ");
                            }

                            if (!TextUtils.isEmpty(firstname)) {
                                personName.append(firstname);
                                personName.append(" ");
                            }

                            if (!TextUtils.isEmpty(lastname)) {
                                personName.append(lastname);
                            }

                            // Trimming removes the trailing space left when the last name is
                            // missing, e.g. title T and first name F alone give "T F".
                            personName = new StringBuilder(personName.toString().trim());

                            // With a company the line reads "F L <separator> Company", where the
                            // separator comes from string resources.
                            if (!TextUtils.isEmpty(companyName)) {
                                personName
                                        .append(" ")
                                        .append(SymeVexCFApp.getInstance().getString(R.string.person_detail_info_separator))
                                        .append(" ")
                                        .append(companyName);
                            }

                            note.append("<p>");
                            note.append(TextUtils.htmlEncode(personName.toString()));
                            note.append("</p>");
                        }

                        companyId = JsonUtils.optStringOrNull(person, "companyId");
                    }

                    final Company company;
                    // Company and person are resolved by id through RequestFactory; empty ids
                    // leave them null.
                    if (!TextUtils.isEmpty(companyId)) {
                        company = RequestFactory.fetchCompany(companyId);
                    } else {
                        company = null;
                    }

                    final symevex.person.Person person;
                    if (!TextUtils.isEmpty(contactId)) {
                        person = RequestFactory.fetchPerson(contactId);
                    } else {
                        person = null;
                    }

                    // Ids get the CA prefix through withCaPrefix, and both dates are formatted in
                    // the event time zone.
                    Appointment appointment = new Appointment(
                            Appointment.withCaPrefix(id),
                            company,
                            person,
                            subject,
                            location,
                            AppUtils.formatDateInZone(date, AppSettings.getEventTimeZone()),
                            AppUtils.formatDateInZone(endDate, AppSettings.getEventTimeZone()),
                            status,
                            note.toString());

                    results.add(appointment);
                }
            } catch (JSONException e) {
                // appointments parsed before the error are kept
                AppLogger.error("invalid appointment data: " + json);
            }

            if (hasError) {
                AppLogger.error("parse errors while importing appointment data: " + json);
            }

            return results;
        }

        /**
         * Matches by exact runtime class and equal id; returns -1 when the item is absent.
         */
        private int indexOfItem(FlaggedItem item, List<FlaggedItem> list) {
            for (int i = 0; i < list.size(); i++) {
                if (item.getClass() != list.get(i).getClass()) {
                    continue;
                } else if (!item.getId().equals(list.get(i).getId())) {
                    continue;
                } else {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Saves remote favourite entries for one type and, for talks, optionally replaces the
         * stored appointments. It then restores the local position of items that the reply
         * reordered; with clearExisting an extra statement runs before the saves.
         */
        private void applyRemoteItems(EntityType type, JSONArray remoteItems, List<Appointment> appointments, boolean clearExisting) throws JSONException {
            List<FlaggedItem> localItems;

            // The local list is read before any write, so it records the order the user saw.
            localItems = (List<FlaggedItem>) (List) RequestFactory.loaderByKind(type.getEntityClass()).loadItems(LoadMode.LIST);

            // hooray for special cases
            if (type == EntityType.TALK) {
                // store all parent ids
                Map<String, ArrayList<String>> expandedIds = new HashMap<>();

                // Groups all child ids found in the VORTRAEGE table under their parent id, using
                // the same marker rule as buildUploadJson.
                Cursor c = SqlDatabase.getInstance().rawQuery("SELECT ID FROM VORTRAEGE;", new String[]{});

                if (c != null) {
                    while (c.moveToNext()) {
                        String id = c.getString(0);
                        int pos = id.indexOf(".ECC_MULTIEVENT.");

                        if (pos > 0) {
                            // parse parent
                            String parentId = id.substring(0, pos);

                            // collect the children of the multievent
                            ArrayList<String> entry = expandedIds.get(parentId);

                            if (entry == null) {
                                entry = new ArrayList<>();
                                entry.add(id);
                                expandedIds.put(parentId, entry);
                            } else {
                                entry.add(id);
                            }
                        }
                    }

                    c.close();
                }

                // Rebuilt remote list for talks: deleted entries are dropped, known parents are
                // replaced by their children, and other entries pass through.
                List<JSONObject> multiEntries = new ArrayList<>();

                // update parents to all multi-children
                for (int i = 0; i < remoteItems.length(); i++) {
                    JSONObject item = remoteItems.optJSONObject(i);

                    if (item != null) {
                        String tmp = item.optString("IsDeleted");
                        boolean isDeleted = tmp != null && tmp.equals("1");

                        if (isDeleted) {
                            continue;
                        }

                        String parentId = item.optString("Id");
                        List<String> children = expandedIds.get(parentId);

                        // A parent id with children in the table is expanded, preferring the child
                        // states captured in talkChildEntries by the last upload; talkChildEntries
                        // therefore has to be built before a talk reply is applied.
                        if (children != null) {
                            // already expanded, load cache
                            List<JSONObject> expandedItems = talkChildEntries
                                    .get(parentId);

                            if (expandedItems != null) {
                                multiEntries.addAll(expandedItems);

                            } else
                                for (String child : children) {
                                    // Without captured states every child gets a copy of the
                                    // parent's fields under its own id, e.g. parent P with two
                                    // children yields two entries carrying P's flags.
                                    JSONObject multiItem = new JSONObject(item, new String[]
                                            {"Id", "ModifiedDate", "IsCompleted", "IsDeleted"});
                                    multiItem.put("Id", child);
                                    multiEntries.add(multiItem);
                                }
                        } else {
                            multiEntries.add(item);
                        }
                    }
                }

                remoteItems = new JSONArray(multiEntries);
            }

            // Executes the statement built by selectFavouritesJoined for this class before the
            // remote items are saved.
            if (clearExisting) {
                SqlStatement statement = FavouritesDb.FavouriteQueries
                        .selectFavouritesJoined(type.getEntityClass());
                SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());
            }

            for (int i = 0; i < remoteItems.length(); i++) {
                JSONObject item = remoteItems.optJSONObject(i);

                if (item != null) {
                    // An entry counts as deleted only when the string form of IsDeleted is "1";
                    // deleted entries are skipped here, not removed.
                    String tmp = item.optString("IsDeleted");
                    boolean isDeleted = tmp != null && tmp.equals("1");

                    if (isDeleted) {
                        continue;
                    }

                    String id = item.optString("Id");
                    Boolean isCompleted = item.optBoolean("IsCompleted");

                    if (!TextUtils.isEmpty(id)) {
                        // Person favourites are only stored for ids that RequestFactory can
                        // resolve.
                        if (type == EntityType.PERSON
                                && RequestFactory.fetchPerson(id) == null) {
                            AppLogger.info("ignoring unknown person id : " + id);
                        } else {
                            // Completed remote items become 8 and others 4, stored with the
                            // server's ModifiedDate through the upsert in saveState; local note
                            // and picture bits are not part of this value.
                            int nextState = isCompleted ? 8 : 4;
                            ExhibitorSync.this.saveState(id, type.getEntityClass(), "", nextState, item.optString("ModifiedDate"));
                        }
                    }
                }
            }

            // Talk replies with an appointment list replace all stored appointments; a null list
            // leaves them untouched.
            if (type == EntityType.TALK && appointments != null) {
                AppointmentsDatabase.getInstance().deleteAll();

                for (Appointment a : appointments) {
                    AppointmentsDatabase.getInstance().insertAppointmentRecord(a);
                }
            }

            // Reloaded after the writes so reorderLocalItems can compare the new order with the
            // old one.
            List<FlaggedItem> remoteList = (List<FlaggedItem>) (List) RequestFactory.loaderByKind(type.getEntityClass()).loadItems(LoadMode.LIST);

            reorderLocalItems(type, localItems, remoteList);
        }

        /**
         * Writes each remote note through setNote, which also updates bits, cache and listeners;
         * notes without BelongsToId are ignored, and an empty text clears the note bit.
         */
        private void applyRemoteNotes(EntityType type, JSONArray remoteNotes) {
            for (int j = 0; j < remoteNotes.length(); j++) {
                JSONObject note = remoteNotes.optJSONObject(j);
                if (note != null) {
                    String ref = note.optString("BelongsToId");
                    String text = note.optString("Text");
                    if (!TextUtils.isEmpty(ref)) {
                        ExhibitorSync.this.setNote(ref, type.getEntityClass(), "", text);
                    }
                }
            }
        }

        /**
         * Items of this type that are not hidden keep the server order. Every other local item
         * found in the new list moves just after the nearest earlier visible item of this type
         * that is also there, or to the front. E.g. local [A, x, B] with x hidden and new [B, A,
         * x]: x is removed, A is found at 1, and x goes back to 2.
         */
        private void reorderLocalItems(EntityType type, List<FlaggedItem> localItems, List<FlaggedItem> remoteItems) {
            boolean dirty = false;

            if (localItems != null && !localItems.isEmpty()) {
                // Walks backwards so that anchors are searched only among the items before the
                // current one.
                for (int localIdx = localItems.size() - 1; localIdx >= 0; localIdx--) {
                    FlaggedItem src = localItems.get(localIdx);

                    if ((src.getClass() == type.getEntityClass()) && src.isNotHidden()) {
                        continue;
                    }

                    int where = indexOfItem(src, remoteItems);
                    if (where >= 0) {
                        FlaggedItem item = remoteItems.remove(where);

                        // find suitable anchor
                        int newIdx = 0;
                        for (int i = localIdx - 1; i >= 0; i--) {
                            FlaggedItem src2 = localItems.get(i);

                            if ((src2.getClass() == type.getEntityClass()) && src2.isNotHidden()) {
                                int anchor = indexOfItem(src2, remoteItems);

                                if (anchor >= 0) {
                                    newIdx = anchor + 1;
                                    break;
                                }
                            }
                        }

                        remoteItems.add(newIdx, item);
                        dirty = true;
                    }
                }
            }

            // Order is only rewritten when at least one item was moved.
            if (dirty) {
                ExhibitorSync.this.reorderItems(remoteItems);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The cache is off for the whole sync so reads during it go to the database; only
                // the success path at the end refills it.
                setSyncMode(false);

                JSONArray items, notes;
                JSONObject output;
                String section;

                // check for VMP
                if ((session != null) && !TextUtils.isEmpty("")) {
                    output = buildJsonApiPayload();

                    HttpClient apiClient = VmpAuthProvider.getInstance().createRequest(
                            VmpAuthProvider.getSyncConfig());

                    // get appointments

                    ArrayList<Appointment> appointments = null;

                    // Appointments are fetched before the PATCH, and only when an appointment URL
                    // is configured; otherwise appointments stays null and the stored ones are
                    // kept.
                    if (!TextUtils.isEmpty(VmpAuthProvider.getAppointmentUrl())) {
                        OAuthRequest request = new OAuthRequest(Verb.GET, VmpAuthProvider.getAppointmentUrl());
                        apiClient.signRequest(session, request);
                        String response = apiClient.execute(request).getBody();

                        appointments = parseAppointments(response);

                        AppLogger.info("appointments: " + response);
                    }

                    OAuthRequest request = new OAuthRequest(Verb.PATCH, VmpAuthProvider.getSyncUrl());
                    request.setPayload(output.toString().getBytes(Charset.forName("UTF-8")));
                    request.addHeader("Content-Type", "application/vnd.api+json");
                    apiClient.signRequest(session, request);

                    // synchronous blocking sync call
                    String response = apiClient.execute(request).getBody();

                    AppLogger.info("finished: " + response);

                    // Drops anything before the JSON:API object in the body; a body without that
                    // object makes substring throw, which ends the task through the catch below.
                    String json = response.substring(response.indexOf("{\"jsonapi\""));
                    JSONObject remote = new JSONObject(json);
                    JSONArray entries = remote.getJSONArray("data");
                    Collection<String> allowedEntities = getRequestedItemTypes();

                    for (EntityType entityType : defaultTypes) {
                        String entityName = getApiTypeName(entityType);

                        if (!allowedEntities.contains(entityName)) {
                            AppLogger.info("skipping " + entityName);
                            continue;
                        }

                        // Ids returned by the state-8 query for this type; they keep the completed
                        // flag, which the JSON:API reply does not carry.
                        SqlStatement statement = FavouritesDb.FavouriteQueries.selectFavouritesByStates(entityType.getEntityClass(), new Integer[]{8});
                        Cursor cursor = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
                        List<String> completed = new ArrayList<String>();

                        while (cursor.moveToNext()) {
                            completed.add(CursorHelper.getString(cursor, "ENTITY_ID", "0"));
                        }

                        cursor.close();

                        items = new JSONArray();
                        JSONArray remoteNotes = new JSONArray();

                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            JSONObject attr = entry.getJSONObject("attributes");
                            JSONObject itemData = attr.getJSONObject("item");

                            // Only bookmarks whose item type equals this type's API name are
                            // collected into the per-type lists.
                            if (entityName.equals(itemData.getString("type"))) {
                                String entityId = itemData.getString("id");
                                Date modified = null;
                                JSONObject props = attr.optJSONObject("entryProperties");
                                if (props != null) {
                                    // createdAt is reformatted with AppUtils.formatUtcDateTime and
                                    // used as ModifiedDate; without entryProperties no date is
                                    // passed.
                                    modified = JsonUtils.parseDate(props.getString("createdAt"));
                                }

                                JSONObject item = new JSONObject();
                                item.put("Id", entityId);
                                item.put("IsCompleted", completed.contains(entityId));

                                if (modified != null) {
                                    item.put("ModifiedDate", AppUtils.formatUtcDateTime(modified));
                                }

                                String data;
                                // A JSON null note and a missing note both give null and create no
                                // note entry; an empty string still creates one, and that entry
                                // clears the note.
                                if (attr.isNull("note")) {
                                    data = null;
                                } else {
                                    data = attr.optString("note", null);
                                }

                                if (data != null) {
                                    JSONObject remoteNote = new JSONObject();
                                    remoteNote.put("BelongsToId", entityId);
                                    remoteNote.put("Text", data);

                                    remoteNotes.put(remoteNote);
                                }

                                items.put(item);
                            }
                        }

                        // apply entries
                        applyRemoteItems(entityType, items, appointments, true);
                        // Notes are applied after the items; the appointments passed above only
                        // matter for TALK, which is not in defaultTypes.
                        applyRemoteNotes(entityType, remoteNotes);
                    }

                    // store the appointments with the talks
                    applyRemoteItems(EntityType.TALK, new JSONArray(), appointments, false);
                } else {
                    // Collects the response body of the credentials post.
                    StringBuffer sb = new StringBuffer();
                    output = buildUploadJson();
                    String str = output.toString();
                    AppLogger.info("sending: " + str);

                    String response;
                    // get VMP response
                    if (session != null) {
                        HttpClient apiClient = OAuthProvider.getInstance().createRequest(
                                OAuthProvider.getSyncRequest());
                        OAuthRequest request = new OAuthRequest(Verb.POST, OAuthProvider
                                .getKwebtoursUrl());
                        apiClient.signRequest(session, request);
                        request.setPayload(str.getBytes(Charset.forName("UTF-8")));
                        response = apiClient.execute(request).getBody();
                    } else {
                        Integer code = app.util.HttpClient.postString(app.util.HttpClient.fillCredentials(AppConstants.baseUrl, login,
                                password), str, "application/json", sb);
                        // A non-200 status is returned as an Integer and reported through
                        // onFailed. An empty body ends the task with null, the same value as
                        // success, before sync mode is switched back on.
                        if (code.intValue() != 200) {
                            return code;
                        }
                        if (sb.length() <= 0) {
                            return null;
                        }
                        response = sb.toString();
                    }

                    // A bare empty array becomes an empty object, so the JSONObject parse below
                    // succeeds and every section is simply absent.
                    if ("[]".equals(response)) {
                        response = "{}";
                    }
                    AppLogger.info("received: " + response);

                    JSONObject full = new JSONObject(response);
                    String key = "pressVersion";

                    boolean isPressVersion = Boolean.parseBoolean(SymeVexCFApp.getInstance()
                            .getStringPrefsDefault(key, "false"));

                    // A Press reply sets pressVersion, and also switchToPressVersion when
                    // pressVersion was not already true; a reply without Press changes neither.
                    if (full.optBoolean("Press", false)) {
                        if (!isPressVersion) {
                            SymeVexCFApp.getInstance().putStringPref("switchToPressVersion", "true");
                        }
                        SymeVexCFApp.getInstance().putStringPref(key, "true");
                    }

                    // The Token value is stored as the push name.
                    String pushSecret = full.optString("Token");
                    if (pushSecret != null) {
                        SymeVexCFApp.getInstance().setAppPushName(pushSecret);
                    }

                    // Appointments in the section-based reply become Appointment objects tied to
                    // companies; without the array, dates stays null and the stored appointments
                    // are kept.
                    JSONArray appJson = full.optJSONArray("Appointments");
                    List<Appointment> dates;

                    if (appJson != null) {
                        dates = new ArrayList<Appointment>();

                        for (int j = 0; j < appJson.length(); j++) {
                            JSONObject date = appJson.optJSONObject(j);
                            Company company;
                            String datefrom, subject, note;
                            Appointment.AppointmentStatus status = Appointment.AppointmentStatus.CAStatusRequested;

                            company = RequestFactory.fetchCompany(date.getString("BelongsToId"));
                            datefrom = date.getString("Date");

                            // Dates longer than 16 characters keep only their first 16.
                            if (datefrom != null && datefrom.length() > 16) {
                                datefrom = datefrom.substring(0, 16);
                            }

                            // Status defaults to requested; only confirmed and cancelled change
                            // it.
                            String statusText = date.optString("Status");
                            if ("confirmed".equals(statusText)) {
                                status = Appointment.AppointmentStatus.CAStatusConfirmed;
                            } else if ("cancelled".equals(statusText)) {
                                status = Appointment.AppointmentStatus.CAStatusCancelled;
                            }

                            subject = date.optString("Subject");
                            note = date.optString("Text");

                            dates.add(new Appointment(date.getString("Id"), company, subject,
                                    datefrom, null, status, note));
                        }
                    } else {
                        dates = null;
                    }

                    // Applies each enabled type's items and then its notes; a missing section is
                    // skipped, so the stored entries of that type stay as they are.
                    for (EntityType exportType : getEnabledTypes()) {
                        section = getSectionName(exportType);
                        items = full.optJSONArray(section);
                        if (items != null) {
                            applyRemoteWithFlag(exportType, items, dates);
                        }
                        // Check for notes section
                        section = getNotesSectionName(exportType);
                        if (!TextUtils.isEmpty(section)) {
                            notes = full.optJSONArray(section);
                            if (notes != null) {
                                applyRemoteNotes(exportType, notes);
                            }
                        }
                    }
                }

                // Reached only when nothing threw; this refills the cache from the new data.
                setSyncMode(true);
                return null;
            } catch (Exception e) {
                AppLogger.logNetworkError(SyncTask.class, e);
                // Any failure, including JSON and network errors, leaves sync mode off until the
                // next successful sync, rebuildSyncData or resetAndSync.
                return e;
            }
        }

        /**
         * Applies one section with clearExisting set.
         */
        private void applyRemoteWithFlag(EntityType type, JSONArray remoteItems, List<Appointment> appointments) throws JSONException {
            applyRemoteItems(type, remoteItems, appointments, true);
        }

        /**
         * Runs on the main thread. An Integer result calls onFailed with that status, an exception
         * calls onFailed with code 0, and null calls onComplete; every registered callback is
         * told, then only this task's callback is removed.
         */
        @Override
        protected void onPostExecute(Object result) {
            LoadListener cb;
            Iterator<LoadListener> itt = resultCallbacks.iterator();

            while (itt.hasNext()) {
                cb = itt.next();

                if (result instanceof Integer) {
                    cb.onFailed(null, (Integer) result);
                } else if (result instanceof Exception) {
                    cb.onFailed((Exception) result, 0);
                } else if (result == null) {
                    cb.onComplete();
                }
            }

            resultCallbacks.remove(callback);

            // Summaries are pushed only after success; an exception thrown during this step is
            // logged and does not reach the callbacks.
            if (syncListeners != null && result == null) {
                try {
                    notifySyncListeners();
                } catch (Exception e) {
                    AppLogger.error("sync error count changed: ", e);
                }
            }
        }
    }

    /**
     * Creates a fresh directory named export plus the current time under the temp dir and lets
     * ExportWriter fill it according to contentFlags.
     */
    public File exportToFile(final int contentFlags, IndexChangeListener callback) {
        String fileName = "export" + AppUtils.formatNow();
        File dirName = new File(StorageManager.INSTANCE.getTempDir(), fileName);
        dirName.mkdir();

        return new ExportWriter().exportTyped(dirName, contentFlags, callback);
    }

    /**
     * Registers the callback before starting the task, so it is in the set when onPostExecute
     * runs.
     */
    public void syncWithCallback(String login, String password, LoadListener callback) {
        resultCallbacks.add(callback);

        SymeVexCFApp.getInstance().executeTask(new SyncTask(login, password, callback));
    }

    /**
     * Same as exportToFile, but ExportWriter receives no content flags.
     */
    public File exportFile(IndexChangeListener callback) {
        String fileName = "export" + AppUtils.formatNow();
        File dirName = new File(StorageManager.INSTANCE.getTempDir(), fileName);
        dirName.mkdir();
        return new ExportWriter().export(dirName, callback);
    }

    /**
     * Session variant of syncWithCallback.
     */
    public void syncWithSession(OAuth2AccessToken session, LoadListener callback) {
        resultCallbacks.add(callback);

        SymeVexCFApp.getInstance().executeTask(new SyncTask(session, callback));
    }

    /**
     * Reads the current bits, passes them through FlagUtils.normalizeFlags and then
     * normalizeState, and stores the result. State listeners are notified per item and sync
     * listeners get fresh summaries.
     */
    public Integer setStateAndNotify(String rawId, Class itemClass, String title) {
        Integer state0 = FlagUtils.normalizeFlags(lookupState(rawId, itemClass));
        Integer state = normalizeState(itemClass, state0);
        storeState(rawId, itemClass, title, state);
        notifySyncListeners();
        return state;
    }

    /**
     * Non-editable items return 0 and nothing is stored; analytics errors are only logged, so the
     * change itself stands.
     */
    public Integer updateItemState(FlaggedItem item) {
        if (!item.isEditable()) {
            return 0;
        }

        Integer state = setStateAndNotify(item.getFavouriteKey(), item.getItemClass(), item.getDisplayTitle());

        try {
            AnalyticsTracker.getInstance().trackFavoriteChange(item, state);
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return state;
    }

    /**
     * For each remote person whose local counterpart has the same id but is not sameAs it, writes
     * the local person's display title to that favourite; the inner loop stops at the first id
     * match.
     */
    public void reconcileBookmarks(List<app.model4.Person> localFriends) { // update changed favourite titles
        List<app.model4.Person> remoteFriends = RequestFactory.fetchFilterList();
        if (remoteFriends != null) {
            for (app.model4.Person remoteFriend : remoteFriends) {
                for (app.model4.Person localFriend : localFriends) {
                    if (localFriend.getId().equals(remoteFriend.getId())) {
                        if (!localFriend.sameAs(remoteFriend)) {
                            final SqlStatement sql = FavouritesDb.FavouriteQueries.updateFavouriteTitle(remoteFriend.getId(), localFriend.getDisplayTitle());
                            SqlDatabase.getInstance().executeUpdate(sql.getSql(), sql.getArgs());
                        }
                        break; // local friend found for this remote - goto next friend
                    }
                }
            }
        }
    }

    /**
     * Inside one transaction, gives each listed item an S_ORDER above the current maximum, in list
     * order; e.g. a maximum of 9 and three items give 10, 11 and 12, above every existing value.
     */
    public void reorderItems(List<FlaggedItem> refItmes) {
        SqlDatabase.getInstance().beginTransaction();

        Long plus = SqlDatabase.getInstance().queryLong(
                new SqlBuilder().select().appendToken("MAX(S_ORDER)+1")
                        .fromTable(FavouritesDb.FavouriteQueries.favouritesTable()).toString(), null);

        for (int i = 0; i < refItmes.size(); i++) {
            final SqlStatement sql = FavouritesDb.FavouriteQueries.updateFavouriteOrder(refItmes
                    .get(i).getFavouriteKey(), refItmes.get(i).getItemClass(), plus.intValue() + i);
            SqlDatabase.getInstance().executeUpdate(sql.getSql(), sql.getArgs());
        }
        SqlDatabase.getInstance().commitTransaction();
    }

    /**
     * Counts checked and completed favourites for a class and an optional sub key; returns null
     * only when the count query gives no cursor.
     */
    public DatedFavourite buildSummary(Class itemClass, String typeKey) {
        SqlStatement statement = FavouritesDb.FavouriteQueries.selectStateCounts(itemClass, typeKey);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        Date date = null;
        Integer checkedCount = null;
        Integer completedCount = null;

        if (c != null) {
            c.moveToFirst();

            DatedFavourite out = null;

            // Talks are counted from the loaded list instead of the query. A talk is checked if it
            // starts later, is all-day on today's date or is running now; all others count as
            // completed.
            if (EntityType.TALK.getEntityClass().equals(itemClass)) {
                // optimization for talks, count only relevant ones
                List<FlaggedItem> groupList = (List<FlaggedItem>) (List) newLoader().loadItems(LoadMode.LIST);
                Date now = new Date();
                Calendar today = Calendar.getInstance();
                today.setTime(now);
                Calendar evt = Calendar.getInstance();
                int total = groupList.size();

                checkedCount = 0;

                for (FlaggedItem item : groupList) {
                    Talk talk = (Talk) item;
                    evt.setTime(talk.getStartDate());
                    if ((talk.getStartDate().after(now))
                            || (evt.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                            && evt.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && talk
                            .isAllDay())
                            || ((talk.getStartDate().before(now)) && (talk.getEndDate()
                            .after(now)))) {
                        checkedCount++;

                        // All-day talks are dated at 23:59 of their start day.
                        if (talk.isAllDay()) {
                            evt.set(Calendar.HOUR_OF_DAY, 23);
                            evt.set(Calendar.MINUTE, 59);
                        }

                        // pick date corresponding to next event first
                        if (date == null) {
                            // The first relevant talk sets the date.
                            date = evt.getTime();
                            continue;
                        }

                        // find the next upcoming event date
                        if (talk.getEndDate().before(date)) {
                            // Later talks replace it when their end lies before the current date
                            // value, e.g. a talk ending at 11:00 replaces a date of 12:00.
                            date = evt.getTime();
                        }
                    }
                }

                // E.g. 10 loaded talks with 3 relevant ones give 3 checked and 7 completed.
                completedCount = total - checkedCount;
            } else {
                checkedCount = CursorHelper.getInteger(c, "CHECK_CNT", 0);
                completedCount = CursorHelper.getInteger(c, "COMPL_CNT", 0);
            }

            if (EntityType.PRIVATE_CONTACT.getEntityClass().equals(itemClass)
                    || EntityType.HTML.getEntityClass().equals(itemClass)) {
                // private contacts and app URLs are only counted as completed
                completedCount = checkedCount;
                checkedCount = 0;
            }

            // Person summaries add the counts of PersonWithImage and app.model4.Person through
            // recursive calls with the same sub key.
            if (EntityType.PERSON.getEntityClass().equals(itemClass)) {
                DatedFavourite dateCheckedPerson = buildSummary(
                        PersonWithImage.class, typeKey);
                checkedCount += dateCheckedPerson.getCheckedCount();
                completedCount += dateCheckedPerson.getCompletedCount();
                dateCheckedPerson = buildSummary(app.model4.Person.class, typeKey);
                checkedCount += dateCheckedPerson.getCheckedCount();
                completedCount += dateCheckedPerson.getCompletedCount();
            }

            // The key comes from buildTypeKey; date stays null for every type except talks.
            out = new DatedFavourite(checkedCount, completedCount,
                    buildTypeKey(itemClass, typeKey), date);
            c.close();
            return out;
        } else {
            return null;
        }
    }

    /**
     * Produces one summary per non-private type and one per theme root id for THEME; DOWNLOAD gets
     * a count from DownloadsDatabase and BOOK gets none. Null summaries are left out.
     */
    public List<DatedFavourite> getSummaries() {
        ArrayList<DatedFavourite> list = new ArrayList<DatedFavourite>();
        DatedFavourite staged;
        String[] rootIds;

        for (EntityType type : EntityType.values()) {

            if (type.isPrivateEntity()) {
                continue;
            }

            if (type == EntityType.THEME) {
                rootIds = SymeVexCFApp.getInstance().getThemeFavoriteRootIds();
            } else if (type == EntityType.DOWNLOAD) {
                int downloadCount = (int) DownloadsDatabase.getInstance().countDownloads();
                // Downloads are all counted as completed and none as checked.
                list.add(new DatedFavourite(0, downloadCount, typeName(type.getEntityClass()), null));
                continue;
            } else if (type == EntityType.BOOK) {
                // books are not summarised
                continue;
            } else {
                rootIds = null;
            }

            if (rootIds != null) {
                for (String id : rootIds) {
                    staged = buildSummary(type.getEntityClass(), id);
                    if (staged != null) {
                        list.add(staged);
                    }
                }
            } else {
                staged = buildSummary(type.getEntityClass(), null);
                if (staged != null) {
                    list.add(staged);
                }
            }
        }

        return list;
    }

    /**
     * Builds a PersonWithImage from the device contact with this lookup key, using its phones,
     * first email, first organisation row and photo. Returns null when no contact matches; with
     * several matches the last one wins.
     */
    public PersonWithImage readContact(String id) {
        ContentResolver cr = SymeVexCFApp.getInstance().getContentResolver();

        Cursor cur = SymeVexCFApp.getInstance().getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[]{id}, null);
        PersonWithImage person = null;

        while (cur.moveToNext()) {
            String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String imageUri = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            String phone = null;
            String mobilePhone = null;
            String email = null;
            String company = null;
            String position = null;
            Bitmap image = null;

            if (Integer.parseInt(cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                int type;
                String number;
                while (pCur.moveToNext()) {
                    type = pCur.getInt(pCur
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    number = pCur.getString(pCur
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Mobile types fill mobilePhone and a work number always fills phone. Any
                    // other type fills phone only while it is still empty, so a work number wins
                    // whatever the row order.
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            mobilePhone = number;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            phone = number;
                            break;
                        default:
                            if (TextUtils.isEmpty(phone)) {
                                phone = number;
                            }
                    }
                }
                pCur.close();
            }

            Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);
            if (ecur.moveToNext()) {
                email = ecur
                        .getString(ecur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            ecur.close();

            String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";
            String[] orgWhereParams = new String[]{
                    contactId,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            };
            Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere,
                    orgWhereParams, null);
            if (orgCur.moveToNext()) {
                company = orgCur
                        .getString(orgCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                position = orgCur.getString(orgCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            }
            orgCur.close();

            // Photo loading errors are printed and leave the image null.
            if (imageUri != null) {
                try {
                    image = MediaStore.Images.Media.getBitmap(SymeVexCFApp.getInstance()
                            .getContentResolver(), Uri.parse(imageUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The person keeps the lookup key as its id, not the contact _ID.
            person = new PersonWithImage(id);
            person.setDisplayName(name);
            person.setCompany(company);
            person.setPosition(position);
            person.setEmail(email);
            person.setPhone(phone);
            person.setMobilePhone(mobilePhone);
            person.setImage(image);
        }
        cur.close();

        return person;
    }

    /**
     * Loads a calendar event by _ID as a PrivateTalk; deleted events and missing rows give null.
     */
    public PrivateTalk readCalendarEvent(String id) {
        String[] projection = new String[]{CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND, CalendarContract.Events.DELETED,
                CalendarContract.Events.TITLE, CalendarContract.Events._ID,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.ALL_DAY};

        String selection = CalendarContract.Events._ID + " = ?";

        Cursor metaCursor = SymeVexCFApp
                .getInstance()
                .getContentResolver()
                .query(CalendarContract.Events.CONTENT_URI, projection, selection,
                        new String[]{id}, null);
        PrivateTalk privateTalk = null;
        if (metaCursor != null) {
            if (metaCursor.moveToFirst()
                    && !CursorHelper.getBoolean(metaCursor, CalendarContract.Events.DELETED, false)) {
                String title = CursorHelper.getString(metaCursor, CalendarContract.Events.TITLE, "");
                Long start = CursorHelper.getLong(metaCursor, CalendarContract.Events.DTSTART, Long.MIN_VALUE);
                Long end = CursorHelper.getLong(metaCursor, CalendarContract.Events.DTEND, Long.MIN_VALUE);
                Boolean allDay = CursorHelper.getBoolean(metaCursor, CalendarContract.Events.ALL_DAY, false);
                String eventId = CursorHelper.getString(metaCursor, CalendarContract.Events._ID, "");
                String location = CursorHelper.getString(metaCursor, CalendarContract.Events.EVENT_LOCATION, "");

                String date;
                String until;

                // All-day events use the start's day at 00:00 in the device time zone for both
                // date and until; timed events format start and end to the minute.
                if (allDay) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(start));

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);

                    date = AppUtils.formatMinute(cal.getTime());
                    until = date;
                } else {
                    date = AppUtils.formatMinute(new Date(start));
                    until = AppUtils.formatMinute(new Date(end));
                }

                privateTalk = new PrivateTalk(eventId, title, date, until, location);
            }
            metaCursor.close();
        }

        return privateTalk;
    }

    /**
     * Attaches the favourites database, removes entries via deleteOldEntries and then turns the
     * cache on, which fills it.
     */
    public void resetAndSync() {
        FavouritesDb.attachFavouriteDb();
        deleteOldEntries();
        setSyncMode(true);
    }

    /**
     * Each entry counts as 1, so the 500 passed to LruCache means 500 keys.
     */
    private final class StateCache extends LruCache<String, Integer> {
        public StateCache() {
            super(500);
        }

        @Override
        protected int sizeOf(String key, Integer value) {
            return 1;
        }
    }

    /**
     * Joins the item key and EntityType.toString with #, the same layout entryKey builds from
     * cursor columns.
     */
    private String cacheKey(String itemKey, Class itemClass) {
        return itemKey + '#' + EntityType.fromClass(itemClass).toString();
    }

    private Integer cachedState(String itemKey, Class itemClass) {
        return cache.get(cacheKey(itemKey, itemClass));
    }

    /**
     * Each call creates a new FavouriteProvider; buildSummary casts its items to Talk.
     */
    private ItemRepository newLoader() {
        return new FavouriteProvider();
    }

    /**
     * A stored fav_sort_<type> preference wins, and one that cannot be parsed is logged and gives
     * MANUAL. Without it, companies sort by hall and booth, and talks use CUSTOM. Products sort by
     * hall and booth only when stand relations are enabled, persons use numerics first, and
     * everything else MANUAL.
     */
    public SortOrder getFavoriteSort(Class itemClass) {
        EntityType type = EntityType.fromClass(itemClass);
        String aMode = SymeVexCFApp.getInstance().getStringPrefsDefault(
                "fav_sort_" + type.toString(), null);

        if (!TextUtils.isEmpty(aMode)) {
            try {
                return SortOrder.parse(aMode, SortOrder.HALL_AND_BOOTH);
            } catch (Exception e) {
                // Enum failure, return safely
                AppLogger.error(ExhibitorSync.class, e);
                return SortOrder.MANUAL;
            }
        } else if (itemClass == Company.class) {
            return SortOrder.HALL_AND_BOOTH;
        } else if (itemClass == Talk.class) {
            return SortOrder.CUSTOM;
        } else if (itemClass == ProductItem.class) {
            if (SymeVexCFApp.getInstance().hasProductStandRelationsEnabled()) {
                return SortOrder.HALL_AND_BOOTH;
            }
        } else if (itemClass == symevex.person.Person.class) {
            return SortOrder.S_ORDER_NUMERICS_FIRST;
        }

        return SortOrder.MANUAL;
    }

    /**
     * Stores the enum name under the key getFavoriteSort reads, then calls onLoadStarted on every
     * state listener.
     */
    public void setFavoriteSort(Class itemClass, SortOrder mode) {
        EntityType type = EntityType.fromClass(itemClass);
        SymeVexCFApp.getInstance().putStringPref("fav_sort_" + type.toString(), mode.name());

        for (ActionListener cb : stateListeners) {
            cb.onLoadStarted();
        }
    }

    /**
     * Counts the rows of the type's table. THEME falls through, so it needs both theme and person
     * favourites enabled, and PERSON needs person favourites.
     */
    public boolean hasFavourites(Class itemClass) {
        EntityType type = EntityType.fromClass(itemClass);
        SqlBuilder builder = new SqlBuilder().select().count().from();
        switch (type) {
            case THEME:
                if (!AppSettings.isThemeFavoritesEnabled()) {
                    return false;
                }
                // falls through
            case PERSON:
                if (!AppSettings.isPersonFavoritesEnabled()) {
                    return false;
                }
                break;
            default:
                break;
        }
        builder.appendToken(type.getTableName());
        return SqlDatabase.getInstance().queryLong(builder.toString(), null) > 0L;
    }

    /**
     * Writes without a date and without touching cache or listeners.
     */
    private void storeStateQuietly(String itemKey, Class itemClass, String title, Integer state) {
        saveState(itemKey, itemClass, title, state, null);
    }

    /**
     * Database first, then cache while sync mode is on, then listeners, so a listener reading the
     * state sees the new value either way.
     */
    public void storeState(String itemKey, Class itemClass, String title, Integer state) {
        storeStateQuietly(itemKey, itemClass, title, state);
        cacheState(itemKey, itemClass, state);
        notifyStateChanged(itemKey, itemClass, state);
    }

    public Integer getState(String itemKey, Class itemClass) {
        return lookupState(itemKey, itemClass);
    }

    public Integer getItemState(FlaggedItem item) {
        return getState(item.getFavouriteKey(), item.getItemClass());
    }

    private void cacheState(String itemKey, Class itemClass, Integer state) {
        if (syncEnabled) {
            cache.put(cacheKey(itemKey, itemClass), state);
        }
    }

    /**
     * Upsert: updates the row and inserts one only when no row changed; a null dateString is
     * passed to both statements.
     */
    private void saveState(String itemKey, Class itemClass, String title, Integer state,
                           String dateString) {
        SqlStatement sql = FavouritesDb.FavouriteQueries.updateFavouriteState(itemKey, itemClass,
                state, dateString);
        boolean updated = (SqlDatabase.getInstance().executeUpdate(sql.getSql(), sql.getArgs())) > 0;
        if (!updated) {
            SqlStatement sql2 = FavouritesDb.FavouriteQueries.insertFavourite(itemKey, itemClass,
                    title, state, dateString);
            SqlDatabase.getInstance().execSqlWithArgs(sql2.getSql(), sql2.getArgs());
        }
    }

    /**
     * For HTML items, and for talks while reminders are off, a completed bit 8 is swapped for 2,
     * e.g. 12 becomes 6; other states pass unchanged.
     */
    private Integer normalizeState(Class itemClass, Integer state) {
        boolean forceUnchecked = false;

        if (itemClass.equals(EntityType.HTML.getEntityClass())) {
            forceUnchecked = true;
        } else if (itemClass.equals(EntityType.TALK.getEntityClass()) && !isTalkRemindersOn()) {
            forceUnchecked = true;
        }

        if (forceUnchecked && (state & 8) != 0) {
            state = (state & ~8) | 2;
        }

        return state;
    }

    /**
     * For each type, deletes the favourites matched by the statement removeFavourite builds from
     * the type's table and its ID column; a type whose table or statement throws is skipped.
     */
    private void deleteOldEntries() {
        String tableName;
        for (EntityType exportType : EntityType.values()) {
            try {
                tableName = exportType.getTableName();
                SqlStatement sql = FavouritesDb.FavouriteQueries.removeFavourite(exportType,
                        tableName, "ID");
                int affectedRows = SqlDatabase.getInstance().delete(
                        FavouritesDb.FavouriteQueries.favouritesTable(), sql.getSql(), sql.getArgs());
                AppLogger.info("deleted " + affectedRows + " old entries from " + tableName);
            } catch (RuntimeException e) {
                // not supported
            }
        }
    }

    /**
     * Runs Notes.insertNote with the given text.
     */
    private void removeNote(String id, Class itemClass, String noteUtf) {
        SqlStatement statement = FavouritesDb.Notes.insertNote(id, itemClass, noteUtf);
        SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());
    }

    /**
     * Stores the note and adjusts bit 0x10: a non-empty text sets it (4 becomes 20, 0 becomes 16),
     * and an empty text clears it (20 becomes 4). When the bit is already clear, an empty text
     * returns at once without writing. The new bits are cached and sent to listeners, not saved
     * through saveState.
     */
    public Integer setNote(String id, Class itemClass, String title, String noteUtf) {
        Integer oldState = getState(id, itemClass);
        Integer state;
        if (TextUtils.isEmpty(noteUtf)) {
            // nothing to clear
            if ((oldState & 0x10) == 0) {
                return oldState;
            } else {
                state = oldState & ~0x10;
            }
        } else if (oldState != 0) {
            state = 0x10 | oldState;
        } else {
            state = 16;
        }

        removeNote(id, itemClass, noteUtf);
        cacheState(id, itemClass, state);

        // Analytics only run in sync mode, so notes applied during a sync are not tracked; tracker
        // errors are logged.
        if (syncEnabled) {
            try {
                AnalyticsTracker.getInstance().trackNoteEdit(itemClass, id, title);
            } catch (Exception e) {
                // prevent crash for tracking error
                AppLogger.error(e);
            }
        }

        notifyStateChanged(id, itemClass, state);

        return state;
    }

    /**
     * Stores the picture via removeEntry and sets bit 0x20, e.g. 4 becomes 36 and 0 becomes 32;
     * cache and listeners get the new bits.
     */
    public Integer addFavorite(String id, Class itemClass, String title, String fileName) {
        Integer oldState = getState(id, itemClass);
        Integer state;
        if (oldState != 0) {
            state = 0x20 | oldState;
        } else {
            state = 32;
        }

        removeEntry(id, itemClass, fileName);
        cacheState(id, itemClass, state);

        if (syncEnabled) {
            try {
                AnalyticsTracker.getInstance().trackPhotoAdd(itemClass, id, title);
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        notifyStateChanged(id, itemClass, state);

        return state;
    }

    /**
     * Deletes one picture record and returns the files still attached; bit 0x20 is cleared in
     * cache and listeners only when none remain, e.g. 52 becomes 20.
     */
    public String[] deleteAttachments(String id, Class itemClass, String title, String fileName) {
        SqlStatement statement = FavouritesDb.PicNotes.deletePicNote(id, itemClass, fileName);
        SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());

        String[] remainingFiles = getAttachmentFiles(id, itemClass);

        if (syncEnabled) {
            try {
                AnalyticsTracker.getInstance().trackPhotoDelete(itemClass, id, title);
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        if (remainingFiles == null || remainingFiles.length == 0) {
            // do not remove if there are remaining entries
            int excludeMask = ~0x20;
            Integer state = getState(id, itemClass) & excludeMask;
            cacheState(id, itemClass, state);
            notifyStateChanged(id, itemClass, state);
        }

        return remainingFiles;
    }

    /**
     * Deletes the event row by id through the calendar provider.
     */
    public void deleteCalendarEvent(long calEventId) {
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calEventId);
        SymeVexCFApp.getInstance().getContentResolver()
                .delete(deleteUri, null, null);
    }

    /**
     * Turning VMP auth on also records it as done; listeners get onStateChanged either way.
     */
    public void setVmpAuthActive(boolean active) {
        if (active) {
            setVmpAuthDone(true);
        }

        SymeVexCFApp.getInstance().putBooleanPref("vmpAuthActive", active);

        for (ActionListener stateListener : stateListeners) {
            stateListener.onStateChanged(active);
        }
    }

    /**
     * Reminders default to on.
     */
    public boolean isTalkRemindersOn() {
        return SymeVexCFApp.getInstance().getBooleanSafe("talk_reminders", true);
    }

    /**
     * Defaults to 15 when unset.
     */
    public int getReminderAmount() {
        return SymeVexCFApp.getInstance().getIntSafe("talk_reminders_amount", 15);
    }

    /**
     * Writes and notifies only on a real change.
     */
    public void setTalkReminders(boolean on) {
        if (on != isTalkRemindersOn()) {
            SymeVexCFApp.getInstance().putBooleanPref("talk_reminders", on);
            for (ActionListener cb : stateListeners) {
                cb.onLoadFinished();
            }
        }
    }

    /**
     * Reads, case-insensitively, the switchToPressVersion flag that a Press reply sets.
     */
    public boolean isPressVersion() {
        return SymeVexCFApp.getInstance().getStringPrefsDefault("switchToPressVersion", "false")
                .equalsIgnoreCase("true");
    }

    /**
     * True when the URL config holds a non-empty vmp_sync_url.
     */
    public boolean hasSyncUrl() {
        return !StringUtils.isEmpty((SymeVexCFApp.getInstance().getUrlConfig()
                .getUrl("vmp_sync_url")));
    }

    public boolean isVmpAuthActive() {
        return SymeVexCFApp.getInstance().getBooleanSafe("vmpAuthActive", false);
    }

    public void setVmpAuthDone(boolean done) {
        SymeVexCFApp.getInstance().putBooleanPref("vmpAuthDone", done);
    }

    /**
     * Also true when no sync URL is configured.
     */
    public boolean isVmpAuthFinished() {
        return SymeVexCFApp.getInstance().getBooleanSafe("vmpAuthDone", false) || !hasSyncUrl();
    }

    /**
     * Duplicates are ignored.
     */
    public void addStateListener(ActionListener cb) {
        if (!stateListeners.contains(cb)) {
            stateListeners.add(cb);
        }
    }

    public void removeStateListener(ActionListener cb) {
        if (stateListeners.contains(cb)) {
            stateListeners.remove(cb);
        }
    }

    /**
     * Has no duplicate check, unlike the state listeners.
     */
    public void addSyncListener(ItemsLoadedListener cb) {
        syncListeners.add(cb);
    }

    public void removeSyncListener(ItemsLoadedListener cb) {
        syncListeners.remove(cb);
    }

    public void addResultCallback(LoadListener cb) {
        resultCallbacks.add(cb);
    }

    public void removeResultCallback(LoadListener cb) {
        resultCallbacks.remove(cb);
    }

    /**
     * Same effect as addResultCallback; the set keeps a single copy.
     */
    public void addResultCallbackAgain(LoadListener cb) {
        resultCallbacks.add(cb);
    }

    public String getExportPath() {
        ExportWriter w = new ExportWriter();
        return w.getPath();
    }

    /**
     * Never null; returns an empty array when nothing is attached or the query gives no cursor.
     */
    public String[] getAttachmentFiles(String id, Class itemClass) {
        SqlStatement statement = FavouritesDb.PicNotes.selectPicNoteFiles(id, itemClass);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        List<String> result = new ArrayList<String>();
        if (c != null) {
            while (c.moveToNext()) {
                result.add(CursorHelper.getString(c, "FILE", ""));
            }
            c.close();
        }
        String[] resultArray = new String[result.size()];
        result.toArray(resultArray);
        return resultArray;
    }

    /**
     * Returns an empty string when no note exists.
     */
    public String getNoteText(String id, Class itemClass) {
        SqlStatement statement = FavouritesDb.Notes.selectNoteForEntity(id, itemClass);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());
        String result = "";

        if (c != null) {
            if (c.moveToFirst()) {
                result = CursorHelper.getString(c, "TEXT", "");
            }
            c.close();
        }

        return result;
    }

    /**
     * Returns only the files still present on disk; -1 is passed as the limit.
     */
    public List<File> getExistingFiles() {
        ArrayList<File> lst = new ArrayList<File>();

        SqlStatement statement = FavouritesDb.PicNotes.selectPicNotesLimit(-1);
        Cursor c = SqlDatabase.getInstance().rawQuery(statement.getSql(), statement.getArgs());

        if (c != null) {
            while (c.moveToNext()) {
                File f = new File(CursorHelper.getString(c, "FILE", ""));

                if (f.exists()) {
                    lst.add(f);
                }
            }

            c.close();
        }

        return lst;
    }

    /**
     * Defaults to the value of MINUTES_BEFORE when unset.
     */
    public ReminderType getReminderType() {
        return ReminderType.fromOrdinal(SymeVexCFApp.getInstance().getIntSafe(
                "talk_reminders_type", ReminderType.MINUTES_BEFORE.getValue()));

    }

    /**
     * Both values go into one editor and are written asynchronously by apply; listeners then get
     * onLoadFinished.
     */
    public void setReminderPrefs(ReminderType how, int val) {
        SymeVexCFApp.getInstance().getPrefs().edit()
                .putInt("talk_reminders_type", how.getValue()).putInt("talk_reminders_amount", val)
                .apply();

        for (ActionListener cb : stateListeners) {
            cb.onLoadFinished();
        }
    }

    /**
     * With the cache off, executes the statements selectFavourites builds for app.model4.Person
     * and app.model4.Appointment, then refills the cache and pushes summaries; a failure is logged
     * and can leave the cache off.
     */
    public void rebuildSyncData() {
        try {
            setSyncMode(false);

            SqlStatement statement = FavouritesDb.FavouriteQueries.selectFavourites(app.model4.Person.class);
            SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());

            statement = FavouritesDb.FavouriteQueries.selectFavourites(app.model4.Appointment.class);
            SqlDatabase.getInstance().execSqlWithArgs(statement.getSql(), statement.getArgs());

            setSyncMode(true);
            notifySyncListeners();
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * Fixed path export.zip in the temp directory.
     */
    public File getIcsFile() {
        return new File(StorageManager.INSTANCE.getTempDir(), "export.zip");
    }

    /**
     * Inserts a confirmed event into the calendar found by ContactIntents, or calendar "1", using
     * the device time zone. On success it marks the new event id as a PrivateTalk favourite and
     * returns that id; otherwise it returns null.
     */
    public String insertCalendarEvent(String subject, Date start, Date end) {
        ContentResolver cr = SymeVexCFApp.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        ContactIntents.CalendarInfo calendar = ContactIntents
                .findCalendar(SymeVexCFApp.getInstance().getApplicationContext());
        String calendarId;

        calendarId = calendar != null ? calendar.getCalendarId() : "1";
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, start.getTime());
        values.put(CalendarContract.Events.DTEND, end.getTime());
        values.put(CalendarContract.Events.TITLE, subject);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone()
                .getID());
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);

        Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        if (eventUri != null) {
            String localId = eventUri.getLastPathSegment();
            setStateAndNotify(localId, PrivateTalk.class, subject);

            return localId;
        } else {
            return null;
        }
    }

    /**
     * Inserts a zero-length test event, deletes it again and returns its id plus 1. Returns -1 if
     * the insert failed or the id is not numeric; Long.parseLong also throws NumberFormatException
     * for null. The favourite stored by insertCalendarEvent stays.
     */
    public long probeCalendarInsert() {
        String testTitle = "asd";
        String id = insertCalendarEvent(testTitle, new Date(), new Date());
        Long value = null;
        try {
            value = Long.parseLong(id);
        } catch (NumberFormatException e) {
        }

        long result = -1;

        if (value != null) {
            deleteCalendarEvent(value.longValue());
            result = value.longValue() + 1;
        }

        return result;
    }
}
