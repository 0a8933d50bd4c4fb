/*
 * Builds the person favourites list by merging the persons loaded by the parent repository with
 * entries of the FAVOURITES table. Private contacts are read from the device address book and
 * networkers are parsed from JSON in the TITLE column; both are inserted at a moving position so
 * they follow the S_ORDER of FAVOURITES. Favourite rows of other types add nothing and only move
 * that position to just after the matching loaded person. With networkersOnly set, the parent list
 * is skipped and only networker rows are added.
 */
package symevex.person;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.Collection;

import app.api.ExhibitorSync;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.settings.AppLogger;
import app.util.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFavouritesLoader extends FavouritesRepository {

    /**
     * When true, loadItems skips the parent list and every FAVOURITES row whose type is not
     * NETWORKER.
     */
    protected boolean networkersOnly;

    public PersonFavouritesLoader() {
        super();
        this.networkersOnly = false;
    }

    /**
     * Looks up the item with the given identifier in the given {@link java.util.ArrayList}, skipping
     * {@link PersonWithImage} instances.
     *
     * @param items   items that have already been loaded
     * @param itemId  identifier of looked up item
     * @return the first index of the item containing the identifier and which is not of type {@link PersonWithImage},
     * or -1 if there is none
     */
    private int indexOfNonFavourite(ArrayList<Item> items, String itemId) {
        // Linear scan; PersonWithImage entries inserted from the address book are passed over, so
        // only a loaded Person or networker fixes the insertion point.
        int i = 0;
        Item item;
        for (; i < items.size(); i++) {
            item = items.get(i);
            if (item.getId().equals(itemId) && !(item instanceof PersonWithImage)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Collection<Class> getClasses() {
        // Covers both the Person rows read from PERSONEN and the app.model4.Person networkers
        // built from JSON.
        final ArrayList<Class> classes = new ArrayList<>();
        classes.add(Person.class);
        classes.add(app.model4.Person.class);
        return classes;
    }

    private SqlStatement buildFavouritesQuery() {
        // Selects rows whose type is PRIVATE_CONTACT, whatever their STATE, or whose type is
        // PERSON or NETWORKER and whose STATE matches bit mask 4 or 8, in S_ORDER order.
        final SqlBuilder sql = new SqlBuilder().selectColumns(new String[]{"ENTITY_ID", "ENTITY_TYPE", "TITLE", "S_ORDER"})
                .fromTable("FAVOURITES").whereClause().whereColumnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_CONTACT.toString())
                // all private contacts
                .or().appendToken("(").appendToken("(")
                .whereColumnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PERSON.toString()) // all public contacts and
                .or().whereColumnEquals("FAVOURITES", "ENTITY_TYPE", EntityType.NETWORKER.toString())
                .appendToken(")").and() // all networkers
                .appendToken("(")
                .whereColumnBitMask("FAVOURITES", "STATE", 4)
                .or().whereColumnBitMask("FAVOURITES", "STATE", 8)
                .appendToken("))") // parentheses around OR
                .orderByColumn("FAVOURITES", "S_ORDER");
        return sql.build();
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        // The parent list is always loaded in LIST mode, whatever mode is passed in.
        ArrayList<Item> items = null;
        if (!networkersOnly) {
            items = super.loadItems(LoadMode.LIST);
        }
        final SqlDatabase db = SqlDatabase.getInstance();
        // Where the next contact or networker goes; it starts at 0 so entries before any matched
        // person land at the front. Example: items [A,B,C] and rows contact X, person B, networker
        // N give [X,A,B,C] with index 1, then index 3 after B is found at 2, then [X,A,B,N,C].
        int insertIndex = 0;
        if (items == null) {
            items = new ArrayList<>();
        }
        final SqlStatement stmt = buildFavouritesQuery();
        final Cursor cr = db.rawQuery(stmt.getSql(), stmt.getArgs());
        // With no cursor the parent list is returned unchanged.
        if (cr != null) {
            while (cr.moveToNext()) {
                final String entityId = CursorHelper.getString(cr, "ENTITY_ID", "");
                final String entityType = CursorHelper.getString(cr, "ENTITY_TYPE", "");
                if (TextUtils.isEmpty(entityId) || TextUtils.isEmpty(entityType)) {
                    continue;
                }
                if (networkersOnly && !EntityType.NETWORKER.toString().equals(entityType)) {
                    continue;
                }
                // Without the read contacts permission, a private contact row falls to the last
                // branch, which only looks for a loaded person with that id.
                if (EntityType.PRIVATE_CONTACT.toString().equals(entityType)
                        && PermissionHelper.hasReadContacts(SymeVexCFApp.getInstance().getApplicationContext())) {
                    // read the private contact from Android's address book
                    final ExhibitorSync exs = ExhibitorSync.getInstance();
                    final PersonWithImage contact = exs.readContact(entityId);
                    if (contact == null) {
                        // seems that contact has been removed from Android's address book
                        final SqlStatement rmstmt = FavouritesDb.FavouriteQueries.selectFavourite(PersonWithImage.class, entityId);
                        // The statement built for this id is run and the row is skipped without
                        // advancing insertIndex.
                        db.execSqlWithArgs(rmstmt.getSql(), rmstmt.getArgs());
                        continue;
                    } else {
                        items.add(insertIndex, contact);
                    }
                } else if (EntityType.NETWORKER.toString().equals(entityType)) {
                    // A networker is stored as JSON in TITLE; a parse failure is logged and the
                    // row skipped, leaving insertIndex unchanged.
                    final String json = CursorHelper.getString(cr, "TITLE", "");
                    try {
                        final JSONObject obj = new JSONObject(json);
                        final app.model4.Person networker = app.model4.Person.fromJson(obj);
                        items.add(insertIndex, networker);
                    } catch (JSONException ex) {
                        AppLogger.error(ex);
                        continue;
                    }
                } else {
                    // If no loaded person has this id, the insertion point stays where it was.
                    final int index = indexOfNonFavourite(items, entityId);
                    if (index != -1) {
                        insertIndex = index + 1;
                    }
                    continue;
                }
                // Reached only after an insert, so the next inserted entry follows this one.
                insertIndex++;
            }
            cr.close();
        }
        return items;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cr) {
        // LIST mode reads list columns and any other mode the detail columns, matching the columns
        // chosen in buildListQuery.
        return mode == LoadMode.LIST ? new Person().readFromCursor(cr) : new Person().readDetailFromCursor(cr);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // The same mode test picks the column set, so a non-LIST mode yields detail columns for
        // readDetailFromCursor.
        return buildFavourites(mode == LoadMode.LIST ? PersonQuery.LIST_COLUMNS : PersonQuery.DETAIL_COLUMNS, "PERSONEN", "ID").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
