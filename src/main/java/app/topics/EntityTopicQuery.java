/*
 * Builds one SQL query on THEMEN in three steps: root rows (PARENT_ID null, "" or "-1"), then
 * TopicQuery's content condition for the class, then a negated id-or-persistent-id match on the
 * excluded list. Results are ordered by S_ORDER. loadItems turns each row into a Topic. loadItem
 * delegates to a TopicQuery for the same class, so single loads ignore the exclusion list.
 */
package app.topics;

import java.util.ArrayList;
import java.util.List;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryBase;

/**
 * The root topics a filter dialog offers for one entity class: roots that carry content of that
 * class (all roots for a class without a HAT_* column), minus the excluded ids, by S_ORDER.
 */
public class EntityTopicQuery extends RepositoryBase {

    private final Class themeClass;
    /**
     * Matched against both ID and PERSISTENTE_ID; null or empty excludes nothing.
     */
    private final List<String> excludedIds;

    public EntityTopicQuery(Class themeClass, List<String> excludedIds) {
        this.themeClass = themeClass;
        this.excludedIds = excludedIds;
    }

    SqlStatement buildListQuery() {
        // The parentheses keep the OR of the root test from absorbing the AND conditions appended
        // next.
        SqlBuilder b = new SqlBuilder().selectColumn(TopicQuery.COLUMNS).fromTable("THEMEN").whereClause()
                .appendToken("(").whereIsNull("THEMEN", "PARENT_ID").or()
                .whereColumnIn("THEMEN", "PARENT_ID", java.util.Arrays.asList("", "-1")).appendToken(")");
        TopicQuery.appendContentCondition(b, themeClass);
        if (excludedIds != null && !excludedIds.isEmpty()) {
            // not() before the bracketed group from appendIdOrKey negates the whole test. For
            // example, excludedIds ["7"] drops rows whose ID or persistent id is 7.
            b.and().not();
            TopicQuery.appendIdOrKey(b, excludedIds);
        }
        return b.orderByColumn("THEMEN", "S_ORDER").build();
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        ArrayList<Item> lst = new ArrayList<>();
        SqlStatement q = buildListQuery();
        // Runs on the calling thread and rereads the database on every call, with no QueryCache.
        android.database.Cursor c = app.database.SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                lst.add(new Topic().readFromCursor(c));
            }
            c.close();
        }
        return lst;
    }

    @Override
    public Item loadItem(LoadMode mode, String id) {
        // The excluded ids do not apply here, so an excluded topic can still be loaded by id.
        return new TopicQuery(themeClass).loadItem(mode, id);
    }

    @Override
    public Class getEntityClass() {
        return Topic.class;
    }
}
