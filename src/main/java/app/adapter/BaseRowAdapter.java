/*
 * Backs an Android list view with a list of Item objects. Row type lookup and row view creation
 * are handed to an ItemTypeHandler, and optional section headers are exposed for fast scrolling.
 * The selection helpers walk the rows and set or clear the checked flag on BaseItem entries.
 * Insert and remove change the shared list directly, so callers must call notifyDataSetChanged
 * afterwards. Model types are turned into compact view type numbers lazily, the first time a row
 * of each type is requested.
 */
package app.adapter;

import app.listitem.GuideListAdapter;
import app.listitem.ItemTypeHandler;
import app.model2.BaseItem;
import app.model2.Item;
import app.ui.components.DisplayText;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;

public class BaseRowAdapter extends BaseAdapter implements SectionIndexer {

    protected List<Item> items;
    protected int viewTypeCount;
    protected DisplayText[] sections;
    /**
     * First list position of each section, parallel to sections; both may be null when the adapter
     * has no sections.
     */
    protected Integer[] sectionStarts;
    /**
     * Indexed by the handler's model type; holds the compact view type given to that model type,
     * or null until a row of that type is first seen.
     */
    private final Integer[] viewTypeIds;
    protected ItemTypeHandler rowFactory;
    /**
     * Next compact view type to hand out; it grows by one for each distinct model type
     * encountered.
     */
    private Integer nextViewType;

    public BaseRowAdapter(ItemTypeHandler factory,
                          List<Item> items,
                          int viewTypeCount) {
        this(factory, items, viewTypeCount, null, null);
    }

    public BaseRowAdapter(ItemTypeHandler factory,
                          List<Item> items,
                          int viewTypeCount, DisplayText[] sections, Integer[] sectionMap) {
        this.items = items;
        this.viewTypeCount = viewTypeCount;
        this.sections = sections;
        this.sectionStarts = sectionMap;
        // Without a handler, a GuideListAdapter is used, so rowFactory is never null after
        // construction.
        if (factory == null) {
            factory = new GuideListAdapter();
        }
        rowFactory = factory;
        // Sized from the handler's type count, so every model type the handler returns can be used
        // as an index.
        viewTypeIds = new Integer[rowFactory.getItemTypeCount()];
        Arrays.fill(viewTypeIds, null);
        nextViewType = 0;
    }

    public synchronized void clearSelection() {
        if (isEmpty()) {
            return;
        }
        // Only BaseItem rows carry a checked state; other items are skipped.
        for (int i = 0; i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof BaseItem) {
                ((BaseItem) item).setChecked(false);
            }
        }
    }

    public synchronized boolean selectItem(BaseItem itemToSelect) {
        if (itemToSelect == null || isEmpty()) {
            return false;
        }
        /* Eintrag in Selected Positions aufnehmen und in der List View darstellen */
        for (int i = 0; i < getCount(); i++) {
            Object myObj = getItem(i);
            // Only the first equal BaseItem is checked and the loop stops there, so later
            // duplicates stay unchanged and other rows are not unchecked.
            if (myObj instanceof BaseItem && myObj.equals(itemToSelect)) {
                ((BaseItem) myObj).setChecked(true);
                return true;
            }
        }
        return false;
    }

    public synchronized Object findItemById(String someId) {
        if (isEmpty() || someId == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            // compareTo returns 0 only for identical strings, so this is an exact id match; the
            // first matching item wins.
            if (someId.compareTo(items.get(i).getId()) == 0) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Inhalt in Liste übernehmen.
     *
     * @param item
     * @param insertPoint
     */
    public void insertItem(Item item, int insertPoint) {
        // Changes the shared list in place; the list view sees the change only after
        // notifyDataSetChanged.
        items.add(insertPoint, item);
    }

    /**
     * remove Item at position. notifyDataSetChanged
     * has to be called after this method is used.
     */
    public void removeItem(int deletePos) {
        items.remove(deletePos);
    }

    /**
     * Item im Adapter an einer bestimmten Position holen (wie im ListView angezeigt).
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Interface to SectionIndexer
     */
    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Without a mapping, every position reports section 0; EditModeAdapter overrides this with
        // a lookup over sectionStarts.
        return 0;
    }

    /**
     * Interface to SectionIndexer
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // A missing map or an out-of-range index yields -1 instead of throwing.
        return sectionStarts != null && sectionIndex >= 0 && sectionIndex < sectionStarts.length ?
                sectionStarts[sectionIndex] : -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Real type with model
        int modelType = rowFactory.getItemType(items.get(position));
        // View types are assigned in order of first appearance: if the first row has model type 3
        // it gets view type 0, and a later model type 1 gets 1. The result must stay below
        // getViewTypeCount, so viewTypeCount has to cover every distinct model type shown.
        if (viewTypeIds[modelType] == null) {
            viewTypeIds[modelType] = nextViewType++;
        }
        return viewTypeIds[modelType];
    }

    // Builds new View, returns view or reuses view
    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        // Individual behaviour by model or data
        return rowFactory.getView(items.get(position), oldView, parent).getItemView();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A viewTypeCount below 1 also counts as empty, which makes the selection and lookup
        // helpers return early.
        return items == null || items.isEmpty() || viewTypeCount < 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return position;
    }

}
