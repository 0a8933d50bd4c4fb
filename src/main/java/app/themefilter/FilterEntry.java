/*
 * Builds a lazily loaded tree of filter nodes over topics and tracks which topic keys are
 * selected. A root made by create holds a list of pending selected keys. populateEntries then
 * loads the child topics and keeps only those whose count query finds rows for the target type, or
 * all of them for Person. It hands the pending keys down to the children through applySelection
 * and then clears its own. After loading, getSelectedKeys, collectSelectedKeys and getSummary read
 * the selection back, and getResultKeys collapses fully selected branches into their parent key;
 * resolveFilterTree chains these steps for a raw key list.
 */
package app.themefilter;

import app.database.CursorHelper;
import app.exhibitor.Company;
import app.exhibitor.CompanyFilterQuery;
import app.exhibitor.IntersectingFirmLoader;
import app.exhibitor.ThemeCompanyQuery;
import app.jobs.Job;
import app.jobs.JobsByFilterQuery;
import app.lecture.Talk;
import app.lecture.TalksIntersectQuery;
import app.lookup.RequestFactory;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.QueryProvider;
import app.model4.Person;
import app.query.MultiThemeQuery;
import app.query.ProductItem;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.topics.Topic;
import app.topics.TopicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FilterEntry extends BaseItem {

    /**
     * Topic this node wraps; populateEntries reads its flags and id to decide whether children
     * load and what to count.
     */
    private Topic theme;

    private String key = "";
    private String title = "";
    private FilterEntry parent = null;
    /**
     * Whether this node's own key is chosen; applySelection only ever sets it to true and clears
     * it only when given null.
     */
    boolean selected = false;
    /**
     * Text getSummary returns when there are no children; populateEntries sets it to null as soon
     * as a child is added to the list.
     */
    String fallbackText;

    /**
     * Row count from the child's check query; stays -1 when no query ran (Person targets) and is
     * forced to 0 by theme flag 1024, so a count is shown only when positive.
     */
    int hitCount = -1;
    /**
     * Null means not loaded yet; several methods test this to choose between reading the children
     * and reading the pending keys.
     */
    private ArrayList<FilterEntry> children;

    /**
     * Pending selected keys, held while children is null; populateEntries passes them to the
     * children and then clears this list.
     */
    private ArrayList<String> selectedKeys = new ArrayList<>();

    /**
     * A copy of this node with its selection; children are not copied and load again.
     */
    @Override
    public Item copy() {
        // The copy shares theme and parent. selectedKeys gets getSelectedKeys, which for a loaded
        // node is the children's selection, so that selection returns as pending keys when the
        // copy is populated.
        FilterEntry copy = new FilterEntry();
        copy.itemId = itemId;
        copy.theme = theme;
        copy.key = key;
        copy.title = title;
        copy.parent = parent;
        copy.selected = selected;
        copy.fallbackText = fallbackText;
        copy.hitCount = hitCount;
        copy.selectedKeys.addAll(getSelectedKeys());
        return copy;
    }

    /**
     * Throws for anything but a Topic. A null selectedKeys leaves the pending list empty, and
     * fallbackText is what getSummary shows until children are loaded.
     */
    public static FilterEntry create(Item entity, Collection<String> selectedKeys, String fallbackText) {

        if (!(entity instanceof Topic)) {
            throw new RuntimeException("entity is not theme");
        }

        Topic theme = (Topic) entity;

        FilterEntry filterEntry = new FilterEntry();
        filterEntry.theme = theme;
        filterEntry.key = theme.getKey();
        filterEntry.title = theme.getTitleText();

        if (selectedKeys != null) {
            filterEntry.selectedKeys.addAll(selectedKeys);
        }

        filterEntry.fallbackText = fallbackText;

        return filterEntry;
    }

    /**
     * Only lists with two or more keys are rewritten; null, empty or single-key lists are returned
     * as given. The keys become the pending selection of a tree built from the theme. The tree is
     * loaded fully with Person.class, so no count query runs and every child topic stays, and
     * getResultKeys returns the compressed list filtered by keep. Returns null when the theme
     * can't be fetched.
     */
    public static List<String> resolveFilterTree(String themeKey, List<String> filter, List<String> keep) {

        if (filter != null && filter.size() > 1) {

            final Topic theme = RequestFactory.fetchThemeDetail(themeKey);
            if (theme == null) {
                AppLogger.info("unknown theme '" + themeKey + "'");
                return null;
            }

            final FilterEntry tree = FilterEntry.create(theme, filter, null);
            tree.populateWithChildren(null, null, Person.class, true);

            return tree.getResultKeys(keep);
        }

        return filter;
    }

    public static List<String> resolveFilter(String themeKey, List<String> filter) {
        return resolveFilterTree(themeKey, filter, null);
    }

    public List<FilterEntry> populate(final List<String> sourceKeys, final Topic parentTheme, final Class targetType) {
        return populateWithChildren(sourceKeys, parentTheme, targetType, false);
    }

    public List<FilterEntry> populateWithChildren(final List<String> sourceKeys, final Topic parentTheme, final Class targetType, final boolean recursive) {
        return populateEntries(sourceKeys, parentTheme, targetType, recursive, false);
    }

    /**
     * Loads once: when children is already set, it is returned unchanged and all arguments are
     * ignored. The same sourceKeys and parentTheme go down on recursion, so every level counts
     * against the same parent topic.
     */
    public List<FilterEntry> populateEntries(final List<String> sourceKeys, final Topic parentTheme, final Class targetType, final boolean recursive, final boolean firstMatchOnly) {

        if (this.children == null) {

            List<Item> children;

            // A topic like this gets no children unless flag 512 is set on it.
            if (theme.hasRoot() && theme.hasParent() && !theme.hasFlag(512)) {
                children = new ArrayList<>();
            } else {
                children = new TopicQuery(getId()).fetch(LoadMode.LIST, true);
            }

            // children is still null here, so this is the pending list, which each child filters
            // against its own ids.
            final List<String> cloneKeys = getSelectedKeys();
            final ArrayList<FilterEntry> subEntries = new ArrayList<>();
            for (Item item : children) {

                if (!(item instanceof Topic)) {
                    throw new RuntimeException("entity is not theme");
                }

                Topic theme = (Topic) item;

                FilterEntry filterEntry = new FilterEntry();
                filterEntry.theme = theme;
                filterEntry.key = theme.getKey();

                QueryProvider checkQuery = null;

                // Builds a query counting target items for this child; when no query is built, the
                // child is kept only for a Person target.
                if (targetType == Company.class && theme.isHatCompanies()) {

                    // With a parent that has flag 64 and non-empty source keys, companies matching
                    // the child are intersected with those of the parent topic. With any other
                    // parent, both keys go as separate groups into one filter query. With no
                    // parent, only the child's topic is queried.
                    if (parentTheme != null && parentTheme.hasFlag(64) && sourceKeys != null && !sourceKeys.isEmpty()) {
                        CompanyFilterQuery cq1 = new CompanyFilterQuery(Collections.singletonList(Collections.singletonList(filterEntry.key)), new ArrayList<>());
                        ThemeCompanyQuery cq2 = new ThemeCompanyQuery(parentTheme.getId());
                        checkQuery = new IntersectingFirmLoader(cq1, cq2);
                    } else if (parentTheme != null) {
                        List<List<String>> groups = new ArrayList<>();
                        groups.add(Collections.singletonList(parentTheme.getId()));
                        groups.add(Collections.singletonList(filterEntry.key));
                        checkQuery = new CompanyFilterQuery(groups, new ArrayList<>());
                    } else {
                        checkQuery = new ThemeCompanyQuery(theme.getKey());
                    }

                } else if (targetType == ProductItem.class && theme.isHatProducts()) {
                    // The child key is the first group, and the parent id is added as a second
                    // group when a parent is given.
                    List<List<String>> groups = new ArrayList<>();
                    groups.add(Collections.singletonList(filterEntry.key));
                    if (parentTheme != null) {
                        groups.add(Collections.singletonList(parentTheme.getId()));
                    }
                    checkQuery = new MultiThemeQuery(groups, new ArrayList<>());
                } else if (targetType == Job.class && theme.isHatJobs()) {
                    List<List<String>> groups = new ArrayList<>();
                    groups.add(Collections.singletonList(filterEntry.key));
                    if (parentTheme != null) {
                        groups.add(Collections.singletonList(parentTheme.getId()));
                    }
                    checkQuery = new JobsByFilterQuery(groups, new ArrayList<>());
                } else if (targetType == Talk.class && theme.isHatLectures()) {
                    List<List<String>> groups = new ArrayList<>();
                    groups.add(Collections.singletonList(filterEntry.key));
                    if (parentTheme != null) {
                        groups.add(Collections.singletonList(parentTheme.getId()));
                    }
                    checkQuery = new TalksIntersectQuery(groups, Collections.emptyList());
                }

                // Checked for each child, so a cancelled background load stops between count
                // queries instead of finishing the whole level.
                if (Thread.currentThread().isInterrupted()) {
                    throw new RuntimeException("thread was cancelled");
                }

                if (checkQuery != null) {
                    // Children with no matching rows are dropped from the tree.
                    filterEntry.hitCount = CursorHelper.countRowsCached(checkQuery.toQuery(), true);
                    if (filterEntry.hitCount <= 0) {
                        continue;
                    }

                    if (theme.hasFlag(1024)) {
                        filterEntry.hitCount = 0;
                    }
                } else if (targetType != Person.class) {
                    continue;
                }

                filterEntry.title = theme.getTitleText();
                filterEntry.parent = this;

                filterEntry.applySelection(cloneKeys);

                // Children load depth first before being added, so a recursive call yields the
                // fully loaded tree that getResultKeys requires.
                if (recursive) {
                    filterEntry.populateWithChildren(sourceKeys, parentTheme, targetType, recursive);
                }

                subEntries.add(filterEntry);

                // Returns the one-element list before children is assigned, so this node stays
                // unloaded and a later call loads again.
                if (firstMatchOnly) {
                    return subEntries;
                }

                fallbackText = null;
            }

            // Once the children hold the selection, the pending list stays empty; getSelectedKeys
            // and collectSelectedKeys read the children from here on.
            this.selectedKeys.clear();
            this.children = subEntries;
        }

        return this.children;
    }

    /**
     * Clears this node and all loaded descendants and drops the fallback text, so getSummary then
     * yields an empty string or null.
     */
    public void reset() {
        applySelection(null);
        fallbackText = null;
    }

    /**
     * Leaves out this node's own key. Before loading it returns the pending keys; after loading it
     * returns the selected keys of every descendant.
     */
    public ArrayList<String> getSelectedKeys() {

        final ArrayList<String> ret = new ArrayList<>();

        if (this.children == null) {
            if (this.selectedKeys != null) {
                ret.addAll(this.selectedKeys);
            }
        } else {
            for (FilterEntry entry : this.children) {
                ret.addAll(entry.collectSelectedKeys());
            }
        }

        return ret;
    }

    /**
     * With loaded children, loads the selected topics and joins their titles with ", ", so titles
     * A and B give "A, B" once the trailing separator is cut. A node that is not loaded or kept no
     * children returns fallbackText.
     */
    public String getSummary() {

        if (children != null && children.size() > 0) {
            ArrayList<String> keys = collectSelectedKeys();
            StringBuilder sb = new StringBuilder();
            if (keys.size() > 0) {
                TopicQuery tq = new TopicQuery(keys);
                for (Topic t : (ArrayList<Topic>) (ArrayList) tq.load(LoadMode.LIST)) {
                    sb.append(t.getTitle()).append(", ");
                }
            }

            // strip the trailing separator
            if (sb.length() > 0) {
                sb.delete(sb.length() - 2, sb.length());
            }

            return sb.toString();
        }

        return fallbackText;
    }

    /**
     * Like getSelectedKeys, but this node's own key comes first when it is selected.
     */
    public ArrayList<String> collectSelectedKeys() {

        final ArrayList<String> ret = new ArrayList<>();

        if (selected) {
            ret.add(getKey());
        }

        if (this.children != null) {
            for (FilterEntry entry : this.children) {
                ret.addAll(entry.collectSelectedKeys());
            }
        } else if (this.selectedKeys != null) {
            ret.addAll(this.selectedKeys);
        }

        return ret;
    }

    /**
     * Throws unless children was loaded. A leaf returns its own id when selected and nothing
     * otherwise. An inner node gathers its children's results; if each child gave exactly one key
     * and this node is selected, they are replaced by this node's id. Example: selected P with
     * selected leaves A and B gives [A, B], then [P]. With availableKeys [A], collectSelectedKeys
     * gives [P, A, B] and retaining leaves [A]; since 0 < 1 < 3 the parent is not used and [A, B]
     * is returned.
     */
    public ArrayList<String> getResultKeys(List<String> availableKeys) {

        final ArrayList<String> ret = new ArrayList<>();

        if (this.children == null) {
            throw new RuntimeException("this function should only be called on a fully populated filter entry tree");
        } else if (this.children.size() > 0) {

            boolean add = true;
            boolean usedParent = true;

            for (FilterEntry entry : this.children) {
                final List<String> subList = entry.getResultKeys(availableKeys);
                if (subList.size() != 1) {
                    add = false;
                }
                ret.addAll(subList);
            }

            if (add && selected) {
                if (availableKeys != null && availableKeys.size() > 0) {
                    List<String> myKeys = collectSelectedKeys();
                    int numOfMyOriginalKeys = myKeys.size();
                    myKeys.retainAll(availableKeys);
                    if (myKeys.size() > 0 && myKeys.size() < numOfMyOriginalKeys) {
                        usedParent = false;
                    }
                }

                if (usedParent) {
                    ret.clear();
                    ret.add(getId());
                }
            }
        } else if (selected) {
            ret.add(getId());
        }

        return ret;
    }

    /**
     * Of the ids from FilterSet.collectIds(theme), those found in keys, other than this node's id,
     * are appended to the pending list, so repeated calls can add duplicates. The node is marked
     * when keys holds its id and is never unmarked here. Null deselects and clears instead. Either
     * way, the same keys go to every loaded child.
     */
    protected void applySelection(Collection<String> keys) {

        if (keys != null) {
            final List<String> ownKeys = FilterSet.collectIds(theme);
            List<String> myKeys = new ArrayList<>();
            for (String key : ownKeys) {
                if (keys.contains(key) && !key.equals(getId())) {
                    myKeys.add(key);
                }
            }
            selectedKeys.addAll(myKeys);
            if (keys.contains(getId())) {
                selected = true;
            }
        } else {
            selected = false;
            selectedKeys.clear();
        }

        if (this.children != null) {
            for (FilterEntry childEntry : this.children) {
                childEntry.applySelection(keys);
            }
        }
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getHitCount() {
        return hitCount;
    }

    public Topic getTheme() {
        return theme;
    }

    public boolean isRoot() {
        return parent == null;
    }
}
