// Stand-in for kankan android-wheel (kankan.wheel.widget.WheelView), not served by any registry: a vertical picker
// that shows the adapter's current item; dragging up or down moves by whole items.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends FrameLayout {

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean scrolling;
    private float touchStartY;
    private int touchStartItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateWheel(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to the item (clamped to the adapter's range) and tells the changing listeners. */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are clamped to the first or last item here, whereas android-wheel's
        // setCurrentItem ignores them on a non-cyclic wheel and wraps them round on a cyclic one.
        index = Math.max(0, Math.min(count - 1, index));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidateWheel(false);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    /** Rebuilds the shown item from the adapter. */
    public void invalidateWheel(boolean clearCaches) {
        // Only the current item is ever a child here, whereas android-wheel lays out several
        // visible rows (five by default) and scrolls them smoothly, with fling.
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        removeAllViews();
        if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
            if (currentItem >= viewAdapter.getItemsCount()) {
                currentItem = viewAdapter.getItemsCount() - 1;
            }
            View item = viewAdapter.getItem(currentItem, clearCaches ? null : old, this);
            if (item != null) {
                addView(item);
            }
        }
        invalidate();
    }

    /** Ends a running drag where it is. */
    public void stopScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        int itemHeight = Math.max(1, getHeight() / 3);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                touchStartItem = currentItem;
                scrolling = true;
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                setCurrentItem(touchStartItem + (int) ((touchStartY - event.getY()) / itemHeight));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopScrolling();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
