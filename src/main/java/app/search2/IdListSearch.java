/*
 * Ranks parent companies by how many of their child companies have no link to the given topics or
 * to any of those topics' descendants. The constructor reads comma-separated topic ids from the
 * URI. createLoader expands those ids through TopicQuery, runs a grouped SQL count, and feeds the
 * parent ids into one custom-ordered section sorted by the CountComparator over those counts.
 * Company rows open a space URI.
 */
package app.search2;

import android.database.Cursor;
import android.net.Uri;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.topics.TopicQuery;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SectionLabeler;
import sections.SortedSectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdListSearch extends BaseSearch {
    /**
     * Topic ids from the "ids" query parameter, split on commas; for example, "3,7" gives
     * ["3","7"].
     */
    String[] ids;

    protected IdListSearch(Uri uri, NavigationHost owner) {
        super(uri, owner);
        // The URI must carry an "ids" parameter, because split is called directly on the value
        // getQueryParameter returns.
        ids = uri.getQueryParameter("ids").split(",");
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder order, String query) throws Exception {
        // Adds the descendants of the given topics so the exclusion below also covers their
        // sub-topics.
        List<String> themeIds = TopicQuery.collectDescendantIds(Arrays.asList(ids));

        // Per PARENT_ID, counts FIRMEN rows whose PARENT_ID is not "-1" and whose ID is not in the
        // FIRMEN_THEMEN_REL rows for the collected topic ids. The parent id comes back under the
        // column name ID, next to "count".
        SqlStatement stmt = new SqlBuilder().select().alias("PARENT_ID", "ID").appendToken(",").countOf("ID").asName("count")
                .fromTable("FIRMEN").whereClause().whereNotEquals("FIRMEN", "PARENT_ID", "-1")
                .and().append2("ID").not().inOperator().appendToken("(")
                .selectDistinctColumn("FIRMA_ID").fromTable("FIRMEN_THEMEN_REL")
                .whereClause().whereIn("THEMA_ID", themeIds).appendToken(")")
                .groupByColumn("PARENT_ID")
                .build();

        // If rawQuery yields null, counts stays empty, parentList is empty, and the builder is
        // returned with no section.
        Cursor cursor = SqlDatabase.getInstance().rawQuery(stmt.getSql(), stmt.getArgs());
        Map<String, Integer> counts = new HashMap<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each parent id is logged with its count before it is stored. A missing column
                // falls back to "" or 0.
                AppLogger.info(CursorHelper.getString(cursor, "ID", "") + ": " + CursorHelper.getInteger(cursor, "count", 0));
                counts.put(CursorHelper.getString(cursor, "ID", ""), CursorHelper.getInteger(cursor, "count", 0));
            }

            cursor.close();
        }

        ArrayList<String> parentList = new ArrayList<>(counts.keySet());
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        // Sorted by count, highest first, e.g. counts 5 and 2 put the 5 first. The comparator
        // relies on every loaded company id being a key of counts.
        // An empty id list would make FirmListQuery list every company, so no parent means no rows.
        if (!parentList.isEmpty()) {
            builder.addSectionWithLimit(new FirmListQuery(null, null, parentList), SortOrder.CUSTOM, SectionBuilderBase.UNSET_LIMIT,
                    null, new CountComparator(counts));
        }
        return builder;
    }

    @Override
    public Class getItemClass() {
        // A null item class is harmless here only because onSearchStart below no longer passes it
        // to analytics.
        return null;
    }

    @Override
    public Uri getRowUri(Item item) {
        if (item instanceof Company) {
            return UriUtils.spaceUri(item.getId());
        }
        return null;
    }

    /**
     * Used only for ordering. It gives no section titles or keys (both null) and empty
     * descriptions.
     */
    class CountComparator implements SectionLabeler {
        Map<String, Integer> counts;
        CountComparator(Map<String, Integer> counts) {
            this.counts = counts;
        }

        @Override
        public String getSectionTitle(List<Item> result, Item item) {
            return null;
        }

        @Override
        public String getKey(List<Item> result, Item item) {
            return null;
        }

        @Override
        public String getDescription(List<Item> result, Item item) {
            return "";
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            Company company1 = (Company)lhs;
            Company company2 = (Company)rhs;
            // Negating Integer.compareTo gives descending order. compareTo returns only -1, 0 or
            // 1, so the negation cannot overflow.
            return -counts.get(company1.getId()).compareTo(counts.get(company2.getId()));
        }
    }

    /**
     * Replaces BaseSearch's analytics tracking with a no-op, so no list event is recorded.
     */
    @Override
    public void onSearchStart() {

    }
}
