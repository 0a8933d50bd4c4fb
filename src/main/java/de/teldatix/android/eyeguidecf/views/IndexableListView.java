/*
 * Drag state lives in dragPosition. onTouch sets it when a row's handle goes down in edit mode,
 * and onInterceptTouchEvent then takes the rest of the gesture from the rows. onTouchEvent moves
 * it to the row under the finger while the adapter's canMove allows this, and clears it on up or
 * cancel. startEditMode registers this view only with the adapter set at that moment, so it has no
 * effect on the rows before setAdapter.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.widget.TouchListAdapter;
import app.widget.TouchListener;

/**
 * The list of the list screens: a ListView whose fast-scroll index comes from the adapter's
 * sections (SectionIndexer), and which in edit mode lets the user drag rows by their handle to
 * reorder them (adapters that are TouchListAdapters, e.g. EditModeAdapter).
 */
public class IndexableListView extends ListView implements TouchListener {

    /**
     * Gates onTouch only; a drag already under way is ended by stopEditMode resetting
     * dragPosition.
     */
    private boolean editMode;
    /** position of the row being dragged, -1 when none */
    private int dragPosition = -1;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Turns on dragging: the adapter's rows show their handles and report touches here. */
    public void startEditMode() {
        editMode = true;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof TouchListAdapter) {
            ((TouchListAdapter) adapter).setTouchListener(this);
        }
    }

    /** Ends dragging; the rows go back to their normal look. */
    public void stopEditMode() {
        editMode = false;
        dragPosition = -1;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof TouchListAdapter) {
            ((TouchListAdapter) adapter).refresh();
        }
    }

    /** A row's drag handle was pressed: that row follows the finger until it is lifted. */
    @Override
    public void onTouch(View view, MotionEvent motionEvent) {
        if (editMode && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int position = getPositionForView(view);
            // getPositionForView gives INVALID_POSITION for a view that is not in the list; that
            // is mapped to -1, so no drag starts.
            dragPosition = position == INVALID_POSITION ? -1 : position;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag is on, the list takes the remaining events, so the rows and their children
        // get no more of them.
        if (dragPosition >= 0) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition < 0 || !(getAdapter() instanceof TouchListAdapter)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Only a different, valid row that canMove accepts becomes the new drag position.
                // Dragging row 2 over row 4 sets dragPosition to 4 if canMove(4, 2) is true;
                // otherwise it stays 2.
                if (target != INVALID_POSITION && target != dragPosition
                        && ((TouchListAdapter) getAdapter()).canMove(target, dragPosition)) {
                    dragPosition = target;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = -1;
                break;
            default:
                break;
        }
        // Consuming every event during a drag keeps ListView from scrolling.
        return true;
    }
}
