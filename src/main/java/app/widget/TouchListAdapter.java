/*
 * Declares a list adapter that can refresh, approve moves between positions, and take a touch
 * listener.
 */
package app.widget;

import android.widget.ListAdapter;

public interface TouchListAdapter extends ListAdapter {

    void refresh();

    boolean canMove(int newPosition, int oldPosition);

    void setTouchListener(TouchListener touchListener);
}
