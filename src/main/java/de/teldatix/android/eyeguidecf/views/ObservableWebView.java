/*
 * After WebView's own handling, forwards every scroll change to one optional callback, which gets
 * the new horizontal and vertical offsets; the old offsets are dropped.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scroll position to a callback.
 */
public class ObservableWebView extends WebView {

    public interface ScrollCallback {

        void onScroll(int x, int y);
    }

    private ScrollCallback scrollCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier callback; null stops the reports.
     */
    public void setCustomOnScrollChangedCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallback != null) {
            scrollCallback.onScroll(l, t);
        }
    }
}
