// Stand-in for erikwt's PullToRefresh-ListView (eu.erikw.PullToRefreshListView), not served by any registry:
// a ListView with a header row; pulling the list down from its top past the header height and releasing
// starts a refresh (OnRefreshListener.onRefresh) until onRefreshComplete(). Item clicks are reported
// with positions relative to the adapter (the header row is not counted), as the library does.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {

        void onRefresh();
    }

    private enum State { PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    private final TextView header;
    private State state = State.PULL_TO_REFRESH;
    private String pullText = "Pull to refresh";
    private String releaseText = "Release to refresh";
    private String refreshingText = "Refreshing...";
    private OnRefreshListener onRefreshListener;
    private float pullStartY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header is a bare TextView, unlike the library's, which also shows a flipping arrow
        // and a progress spinner.
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(0, pad, 0, pad);
        header.setVisibility(View.GONE);
        addHeaderView(header, null, false);
        setState(State.PULL_TO_REFRESH);
    }

    public void setTextPullToRefresh(String text) {
        pullText = text;
        setState(state);
    }

    public void setTextReleaseToRefresh(String text) {
        releaseText = text;
        setState(state);
    }

    public void setTextRefreshing(String text) {
        refreshingText = text;
        setState(state);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /** Shows the refreshing header without calling the listener. */
    public void setRefreshing() {
        setState(State.REFRESHING);
    }

    /** Ends a refresh: hides the header again. */
    public void onRefreshComplete() {
        setState(State.PULL_TO_REFRESH);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    private void setState(State newState) {
        state = newState;
        switch (state) {
            case RELEASE_TO_REFRESH:
                header.setText(releaseText);
                header.setVisibility(View.VISIBLE);
                break;
            case REFRESHING:
                header.setText(refreshingText);
                header.setVisibility(View.VISIBLE);
                break;
            default:
                header.setText(pullText);
                header.setVisibility(View.GONE);
        }
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != State.REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pullStartY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pullStartY < 0 && isAtTop()) {
                        pullStartY = event.getY();
                    }
                    if (pullStartY >= 0) {
                        float distance = event.getY() - pullStartY;
                        float threshold = 64 * getResources().getDisplayMetrics().density;
                        setState(distance > threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                        if (distance > 0) {
                            header.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pullStartY = -1;
                    if (state == State.RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
                        setState(State.REFRESHING);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        setState(State.PULL_TO_REFRESH);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
