/*
 * Repository for licences. List and detail queries select LIST_COLUMNS from LIZENZEN and read rows
 * into License objects. queryByCompany first reads the licence and theme id pairs of one company
 * and closes that cursor. It then loads each licence through this repository's loadItem and each
 * theme with a separate query, caching licences by id.
 */
package app.license;

import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;
import app.topics.Topic;
import app.topics.TopicQuery;

/**
 * The licences (LIZENZEN) in S_ORDER, and the licences a company holds with the themes they are
 * held for (LIZENZEN_FIRMEN_THEMEN_REL).
 */
public class LicenseQuery extends CursorRepository {

    /**
     * Table-qualified columns matched by License.readFromCursor. LicenseFavouritesQuery reuses
     * them, so a column added here must be read there too.
     */
    public static final String LIST_COLUMNS = CursorHelper.qualifyColumn("LIZENZEN", "ID") + ","
            + CursorHelper.qualifyColumn("LIZENZEN", "NAME") + ","
            + CursorHelper.qualifyColumn("LIZENZEN", "INFO") + ","
            + CursorHelper.qualifyColumn("LIZENZEN", "LOGO");

    @Override
    public Class getEntityClass() {
        return License.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new License().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return new SqlBuilder().selectColumn(LIST_COLUMNS).fromTable("LIZENZEN")
                .orderByColumn("LIZENZEN", "S_ORDER").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        return new SqlBuilder().selectColumn(LIST_COLUMNS).fromTable("LIZENZEN").whereClause()
                .whereColumnEquals("LIZENZEN", "ID", id).build();
    }

    /**
     * The (theme, licence) pairs of a company, ordered by licence and then theme, so the pairs of
     * one licence are adjacent and share one License instance.
     */
    public List<Pair<Topic, License>> queryByCompany(String companyId) {
        // Joins the relation with LIZENZEN and THEMEN in the WHERE clause, so pairs whose licence
        // or theme row is missing are not returned.
        SqlStatement q = new SqlBuilder().select()
                .appendToken(CursorHelper.qualifyColumn("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID")).appendToken(",")
                .appendToken(CursorHelper.qualifyColumn("LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID"))
                .from().appendToken("LIZENZEN_FIRMEN_THEMEN_REL").appendToken(",").appendToken("LIZENZEN")
                .appendToken(",").appendToken("THEMEN").whereClause()
                .whereColumnEquals("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID", companyId).and()
                .whereColumnsEqual("LIZENZEN", "ID", "LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID").and()
                .whereColumnsEqual("THEMEN", "ID", "LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID")
                .orderByColumn("LIZENZEN", "S_ORDER").appendToken(",")
                .appendToken(CursorHelper.qualifyColumn("THEMEN", "S_ORDER"))
                .build();
        // Ids are collected and the cursor is closed before any licence or theme is loaded, so
        // only one cursor is open at a time.
        List<String[]> ids = new ArrayList<>();
        Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(new String[]{CursorHelper.getString(c, "LIZENZ_ID", ""),
                        CursorHelper.getString(c, "THEMA_ID", "")});
            }
            c.close();
        }
        // Licences are cached by id. Example: rows (L1,T1), (L1,T2), (L2,T1) load L1 once, and
        // both L1 pairs hold the same License. A null result is stored too, but it reads back as
        // null, so it is looked up again.
        Map<String, License> licenses = new HashMap<>();
        List<Pair<Topic, License>> result = new ArrayList<>();
        for (String[] pair : ids) {
            License license = licenses.get(pair[0]);
            if (license == null) {
                license = (License) loadItem(LoadMode.LIST, pair[0]);
                licenses.put(pair[0], license);
            }
            // Themes are not cached, so each pair runs its own theme query.
            Topic topic = loadTopic(pair[1]);
            // Pairs whose licence or theme did not load are dropped.
            if (license != null && topic != null) {
                result.add(new Pair<>(topic, license));
            }
        }
        return result;
    }

    private Topic loadTopic(String topicId) {
        SqlStatement q = new SqlBuilder().selectColumn(TopicQuery.COLUMNS).fromTable("THEMEN").whereClause()
                .whereColumnEquals("THEMEN", "ID", topicId).build();
        Topic topic = null;
        Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            // Only the first matching row is read. No row, or no cursor, gives null.
            if (c.moveToFirst()) {
                topic = new Topic().readFromCursor(c);
            }
            c.close();
        }
        return topic;
    }
}
