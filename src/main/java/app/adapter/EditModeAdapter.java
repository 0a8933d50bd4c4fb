/*
 * Adds a drag-to-reorder edit mode and stable ids to the row adapter. setTouchListener turns edit
 * mode on and stores the parent listener; refresh turns it off; both redraw the list. As rows are
 * bound, onItemBound enables or disables dragging on ModeViewHolder rows whose view tag does not
 * match the current mode. Touch events reach the parent listener only in edit mode, and canMove
 * swaps two non-separator rows in the list.
 */
package app.adapter;

import app.listitem.ItemTypeHandler;
import app.listitem.ItemViewHolder;
import app.listitem.ModeViewHolder;
import app.model2.Item;
import app.ui.components.DisplayText;
import app.widget.TouchListAdapter;
import app.widget.TouchListener;

import android.view.MotionEvent;
import android.view.View;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EditModeAdapter extends BaseRowAdapter
        implements TouchListAdapter, TouchListener, ItemTypeHandler.OnItemBoundListener {

    private TouchListener parentTouchListener;
    /**
     * Maps each item's uuid to the position it had at construction. Later swaps do not update it,
     * so an item keeps its id while it is dragged.
     */
    private HashMap<String, Integer> idPositions;
    boolean editMode;

    public EditModeAdapter(ItemTypeHandler factory,
                           ArrayList<Item> list,
                           int viewTypeCount, DisplayText[] sections, Integer[] sectionMap) {
        super(factory, list, viewTypeCount, sections, sectionMap);
        // Registers this adapter to be told about each bound row, so it can switch drag handling.
        rowFactory.setOnItemBoundListener(this);
        idPositions = new HashMap<String, Integer>();
        for (int i = 0; i < list.size(); i++) {
            String id = idOf(list.get(i));
            // A duplicate uuid overwrites the earlier entry, so both items report the later
            // position as their id.
            idPositions.put(id, i);
        }
        editMode = false;
    }

    private boolean isEditTagged(View itemView) {
        Object tag = itemView.getTag(R.id.list_item_edit_mode);
        // A view that was never tagged counts as not being in edit mode.
        return (tag != null) && (Boolean) tag;
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        if (!editMode) {
            return;
        }
        // Wenn Editieren enabled, weitergeben
        parentTouchListener.onTouch(view, event);
    }

    @Override
    public boolean canMove(int from, int to) {
        Item fromItem = items.get(from);
        Item toItem = items.get(to);
        // Separator rows can neither be moved nor serve as a drop target.
        if (rowFactory.isSeparator(rowFactory.getItemType(fromItem)) ||
            rowFactory.isSeparator(rowFactory.getItemType(toItem))) {
            return false;
        }
        // Swaps the two entries and then redraws; for example, from 2 to 3 exchanges those two
        // rows.
        items.set(from, toItem);
        items.set(to, fromItem);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void setTouchListener(TouchListener listener) {
        parentTouchListener = listener;
        editMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Bounds are checked against the map size, which equals the list size at construction.
        if (position < 0 || position >= idPositions.size()) {
            return -1;
        }
        Item item = (Item) getItem(position);
        return idPositions.get(idOf(item));
    }

    @Override
    public int getSectionForPosition(int position) {
        // With starts [0,5,12]: position 7 lies in [5,12) and gives 1, position 20 passes every
        // range and gives the last index 2, and any position before the first start gives 0.
        if (sectionStarts == null || sectionStarts.length <= 1 || position < sectionStarts[0]) {
            return 0;
        }
        for (int i = 0; i < sectionStarts.length - 1; i++) {
            if (position >= sectionStarts[i] && position < sectionStarts[i+1]) {
                return i;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onItemBound(ItemViewHolder viewHolder, View view, Item item) {
        if (viewHolder instanceof ModeViewHolder) {
            // The tag records the mode a recycled view was last set up for, so drag is enabled or
            // disabled only when that mode has changed.
            if (editMode && !isEditTagged(view)) {
                // neuer Modus Edit, noch nicht umgestellt
                view.setTag(R.id.list_item_edit_mode, Boolean.TRUE);
                ((ModeViewHolder)viewHolder).enableDrag(this);
            } else if (!editMode && isEditTagged(view)) {
                // neuer Modus ohne Editieren, noch nicht umgestellt
                view.setTag(R.id.list_item_edit_mode, Boolean.FALSE);
                ((ModeViewHolder)viewHolder).disableDrag();
            }
        }
    }

    private String idOf(Item item) {
        return item.getUuid();
    }
}
