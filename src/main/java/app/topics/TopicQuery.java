/*
 * Builds and runs SELECT statements over THEMEN with SqlBuilder, always reading the COLUMNS list
 * that Topic.readFromCursor needs. The private constructor stores up to five criteria.
 * buildListQuery ANDs each set criterion onto a leading "1", so every condition can start with
 * and(). fetchItems runs that statement, optionally through QueryCache, and the other list methods
 * wrap it. loadItem and the job lookups build their own statements. The static helpers for content
 * columns and id matching are shared with EntityTopicQuery.
 */
package app.topics;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.database.CursorHelper;
import app.database.QueryCache;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.exhibitor.Company;
import app.jobs.Job;
import app.lecture.Talk;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryBase;
import app.pressinfo.PressInfo;
import app.query.ProductItem;
import app.vehicles.NoteItem;

/**
 * Reads topics (THEMEN rows), ordered by S_ORDER. What it lists depends on the constructor:
 * children of a parent, topics by id, or a keyword search below a root; each optionally narrowed
 * to topics that carry one kind of content (HAT_* column of the entity class). Ids given to
 * loadItem and the id lists match THEMEN.ID or THEMEN.PERSISTENTE_ID.
 */
public class TopicQuery extends RepositoryBase {

    /**
     * Each column that Topic.readFromCursor asks for by name must appear here, so a new Topic
     * column needs an entry too.
     */
    public static final String COLUMNS = CursorHelper.qualifyColumn("THEMEN", "ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "PERSISTENTE_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "PARENT_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "ROOT_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "TITEL") + ","
            + CursorHelper.qualifyColumn("THEMEN", "S_ORDER") + ","
            + CursorHelper.qualifyColumn("THEMEN", "LOGO") + ","
            + CursorHelper.qualifyColumn("THEMEN", "FLAGS") + ","
            + CursorHelper.qualifyColumn("THEMEN", "FILTER_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "FARBE") + ","
            + CursorHelper.qualifyColumn("THEMEN", "SPLASH_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "BANNER_ID") + ","
            + CursorHelper.qualifyColumn("THEMEN", "BANNER_URL") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_FIRMEN") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_PRODUKTE") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_VORTRAEGE") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_FAHRZEUGE") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_JOBS") + ","
            + CursorHelper.qualifyColumn("THEMEN", "HAT_PRESSEINFOS");

    /**
     * Null means no parent test, except in byParent mode, where null selects the roots.
     */
    private final String parentId;
    private final Class entityClass;
    /**
     * Null means no id test. An empty list makes buildListQuery return null, so the query yields
     * no topics.
     */
    private final List<String> ids;
    /**
     * Wrapped in % on both sides for LIKE; a % or _ inside it also acts as a wildcard.
     */
    private final String keyword;
    /**
     * Compared exactly with THEMEN.ROOT_ID; null means any root.
     */
    private final String rootId;
    /** false for the keyword search, where a null parent means "any parent" */
    private final boolean byParent;

    private TopicQuery(String parentId, Class entityClass, List<String> ids, String keyword, String rootId, boolean byParent) {
        this.parentId = parentId;
        this.entityClass = entityClass;
        this.ids = ids;
        this.keyword = keyword;
        this.rootId = rootId;
        this.byParent = byParent;
    }

    /** every topic */
    public TopicQuery() {
        this(null, null, null, null, null, false);
    }

    /** topics that carry content of the given class */
    public TopicQuery(Class entityClass) {
        this(null, entityClass, null, null, null, false);
    }

    /** the children of a topic; null or "-1" gives the roots */
    public TopicQuery(String parentId) {
        this(parentId, null, null, null, null, true);
    }

    /** the children of a topic that carry content of the given class */
    public TopicQuery(String parentId, Class entityClass) {
        this(parentId, entityClass, null, null, null, true);
    }

    /** the topics with the given ids or persistent ids */
    public TopicQuery(List<String> ids) {
        this(null, null, ids, null, null, false);
    }

    /**
     * Topics below root (see resolveRedirect) whose title or sort order contains the keyword and
     * that carry content of the given class.
     */
    public TopicQuery(Class entityClass, String keyword, String rootId) {
        this(null, entityClass, null, keyword, rootId, false);
    }

    /** As above; a non-null parent narrows the search to that topic's children. */
    public TopicQuery(String parentId, Class entityClass, String keyword, String rootId) {
        this(parentId, entityClass, null, keyword, rootId, false);
    }

    /**
     * The root a search "in all themes" starts from: the topic's root, or the topic itself when it
     * is a root.
     */
    public static String resolveRedirect(Topic topic) {
        // A null topic gives null, which in the search constructors means no root condition.
        if (topic == null) {
            return null;
        }
        // For example, a topic with id "12" and root "3" gives "3", while a root topic with id
        // "12" gives "12".
        return topic.hasRoot() ? topic.getRootId() : topic.getId();
    }

    /**
     * The given ids followed by the ids of all their descendants, each once.
     */
    public static List<String> collectDescendantIds(List<String> ids) {
        // Insertion order is kept: the given ids first, then each generation in the order found.
        LinkedHashSet<String> result = new LinkedHashSet<>(ids);
        List<String> level = new ArrayList<>(ids);
        // Breadth-first: each pass asks for all children of the previous level in one IN query.
        while (!level.isEmpty()) {
            SqlStatement q = new SqlBuilder().selectColumn(CursorHelper.qualifyColumn("THEMEN", "ID"))
                    .fromTable("THEMEN").whereClause()
                    .whereColumnIn("THEMEN", "PARENT_ID", level).build();
            List<String> next = new ArrayList<>();
            Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    // add returns false for ids already seen. A shared child or a cycle is
                    // therefore not queried twice, and the loop ends once a level finds nothing
                    // new.
                    if (id != null && result.add(id)) {
                        next.add(id);
                    }
                }
                c.close();
            }
            level = next;
        }
        // For example, ["1"] with children 2 and 3, and child 4 under 2, gives ["1","2","3","4"].
        return new ArrayList<>(result);
    }

    /**
     * The HAT_* column that marks topics carrying the class, or null for classes without one.
     */
    static String contentColumn(Class entityClass) {
        // Classes are matched exactly with equals, so a subclass of Company gets no column and no
        // content condition.
        if (entityClass == null) {
            return null;
        } else if (Company.class.equals(entityClass)) {
            return "HAT_FIRMEN";
        } else if (ProductItem.class.equals(entityClass)) {
            return "HAT_PRODUKTE";
        } else if (Talk.class.equals(entityClass)) {
            return "HAT_VORTRAEGE";
        } else if (NoteItem.class.equals(entityClass)) {
            return "HAT_FAHRZEUGE";
        } else if (Job.class.equals(entityClass)) {
            return "HAT_JOBS";
        } else if (PressInfo.class.equals(entityClass)) {
            return "HAT_PRESSEINFOS";
        }
        return null;
    }

    /** appends "and (THEMEN.HAT_x != 0)" when the class has a content column */
    static SqlBuilder appendContentCondition(SqlBuilder b, Class entityClass) {
        String column = contentColumn(entityClass);
        if (column != null) {
            // ifnull makes a NULL HAT value count as 0, so such topics are excluded.
            b.and().appendToken("(").appendToken("ifnull(" + CursorHelper.qualifyColumn("THEMEN", column) + ",0)")
                    .appendToken("!= 0").appendToken(")");
        }
        return b;
    }

    static SqlBuilder appendIdOrKey(SqlBuilder b, List<String> ids) {
        // The brackets keep the OR separate from surrounding AND conditions and let a caller
        // negate the whole test with not().
        return b.appendToken("(").whereColumnIn("THEMEN", "ID", ids).or()
                .whereColumnIn("THEMEN", "PERSISTENTE_ID", ids).appendToken(")");
    }

    protected SqlStatement buildListQuery() {
        // "1" is an always-true seed, so every following condition can be prefixed with and().
        SqlBuilder b = new SqlBuilder().selectColumn(COLUMNS).fromTable("THEMEN").whereClause().appendToken("1");
        if (byParent) {
            // Roots may have PARENT_ID null, "" or "-1", so all three are matched.
            if (TextUtils.isEmpty(parentId) || "-1".equals(parentId)) {
                b.and().appendToken("(").whereIsNull("THEMEN", "PARENT_ID").or()
                        .whereColumnIn("THEMEN", "PARENT_ID", java.util.Arrays.asList("", "-1")).appendToken(")");
            } else {
                b.and().whereColumnEquals("THEMEN", "PARENT_ID", parentId);
            }
        } else if (parentId != null) {
            b.and().whereColumnEquals("THEMEN", "PARENT_ID", parentId);
        }
        if (ids != null) {
            // An empty id list returns null instead of an empty IN clause; query and fetchItems
            // turn null into an empty list.
            if (ids.isEmpty()) {
                return null;
            }
            appendIdOrKey(b.and(), ids);
        }
        if (keyword != null) {
            // For example, keyword "crane" becomes "%crane%", which matches "Mobile cranes" in
            // TITEL or S_ORDER.
            String pattern = "%" + keyword + "%";
            b.and().appendToken("(").whereLike("THEMEN", "TITEL", pattern).or()
                    .whereLike("THEMEN", "S_ORDER", pattern).appendToken(")");
        }
        if (rootId != null) {
            b.and().whereColumnEquals("THEMEN", "ROOT_ID", rootId);
        }
        // Added last before the ordering, so its and() follows all other conditions.
        appendContentCondition(b, entityClass);
        return b.orderByColumn("THEMEN", "S_ORDER").build();
    }

    private static ArrayList<Topic> query(SqlStatement q) {
        ArrayList<Topic> lst = new ArrayList<>();
        // A null statement yields a new empty list.
        if (q == null) {
            return lst;
        }
        Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                // A new Topic per row; readFromCursor returns the same instance it fills.
                lst.add(new Topic().readFromCursor(c));
            }
            c.close();
        }
        return lst;
    }

    /**
     * The topics of this query; with useCache the result is shared through QueryCache and must not
     * be modified.
     */
    public ArrayList<Topic> fetchItems(LoadMode mode, boolean useCache) {
        SqlStatement q = buildListQuery();
        if (q == null) {
            return new ArrayList<>();
        }
        if (useCache) {
            // Only an ArrayList counts as a hit; anything else falls through to a fresh query.
            Object cached = QueryCache.getInstance().get(q.toString());
            if (cached instanceof ArrayList) {
                // Returns the cached list object itself, shared with every caller that gets this
                // hit.
                return (ArrayList<Topic>) cached;
            }
        }
        ArrayList<Topic> lst = query(q);
        if (useCache) {
            QueryCache.getInstance().put(q, lst);
        }
        return lst;
    }

    public List<Item> fetch(LoadMode mode, boolean useCache) {
        // The double cast through the raw type reuses the same list without copying it.
        return (List<Item>) (List) fetchItems(mode, useCache);
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        return (ArrayList<Item>) (ArrayList) fetchItems(mode, false);
    }

    public List<Topic> load(LoadMode mode) {
        return fetchItems(mode, false);
    }

    public List<Topic> loadTopics(LoadMode mode) {
        return fetchItems(mode, false);
    }

    /**
     * The topic with this id (or persistent id) that carries this query's content class; an id
     * match wins over a persistent-id match. Null when there is none.
     */
    @Override
    public Topic loadItem(LoadMode mode, String id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        SqlBuilder b = new SqlBuilder().selectColumn(COLUMNS).fromTable("THEMEN").whereClause();
        appendIdOrKey(b, java.util.Collections.singletonList(id));
        appendContentCondition(b, entityClass);
        // Rows whose ID equals the id sort before rows that only match PERSISTENTE_ID. For
        // example, id "5" matching row ID 5 and another row's persistent id 5 returns the ID 5
        // row.
        b.orderBy().appendToken("case when").column("THEMEN", "ID").appendToken("=").param(id)
                .appendToken("then 0 else 1 end");
        ArrayList<Topic> lst = query(b.build());
        // Only the first row is used; further matches are dropped.
        return lst.isEmpty() ? null : lst.get(0);
    }

    public Topic findTopic(LoadMode mode, String id) {
        return loadItem(mode, id);
    }

    /**
     * The job's topics, grouped by their root topic in the roots' order: the first group's title
     * is the job's contract type, the second's its level. Null when the job has no such topic.
     */
    private String findJobTopicTitle(String jobId, int rootIndex) {
        // Joins THEMEN to JOBS_THEMEN_REL by listing both tables. The ordering puts topics of the
        // root with the lowest S_ORDER first, then groups by ROOT_ID, then sorts by each topic's
        // own S_ORDER.
        SqlStatement q = new SqlBuilder().selectColumn(COLUMNS).fromTable("THEMEN").appendToken(",")
                .appendToken("JOBS_THEMEN_REL").whereClause()
                .whereColumnsEqual("THEMEN", "ID", "JOBS_THEMEN_REL", "THEMA_ID").and()
                .whereColumnEquals("JOBS_THEMEN_REL", "JOB_ID", jobId)
                .orderBy().appendToken("(select R.S_ORDER from THEMEN R where R.ID = THEMEN.ROOT_ID)")
                .appendToken(",").column("THEMEN", "ROOT_ID").appendToken(",").column("THEMEN", "S_ORDER")
                .build();
        List<String> roots = new ArrayList<>();
        for (Topic t : query(q)) {
            // Each root counts once; the first topic seen for a new root represents its group.
            if (!roots.contains(t.getRootId())) {
                roots.add(t.getRootId());
                // rootIndex 0 returns the first topic of the first root, and 1 the first topic of
                // the second. For example, roots A then B with topics A1, A2, B1 give A1 for 0 and
                // B1 for 1.
                if (roots.size() == rootIndex + 1) {
                    return t.getTitle();
                }
            }
        }
        // No linked topics, or fewer distinct roots than rootIndex + 1, gives null.
        return null;
    }

    public String findJobTypeTitle(String jobId) {
        return findJobTopicTitle(jobId, 0);
    }

    public String findJobLevelTitle(String jobId) {
        return findJobTopicTitle(jobId, 1);
    }

    @Override
    public Class getEntityClass() {
        return Topic.class;
    }
}
