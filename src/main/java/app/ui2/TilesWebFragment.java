/*
 * Tiles page fragment: every link click is tracked as a quicklink but left to the normal handling.
 * After each load it runs swaptiles() at once and scroll() 500 ms later. Before a file load it
 * sets the initial scale to 1, and it reports that it must not be shown.
 */
package app.ui2;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import app.util.AnalyticsTracker;
import app.util.FragmentRouter;
import app.util.UriUtils;

public class TilesWebFragment extends WebFragment {

    public TilesWebFragment() {
        // required empty
    }

    @Override
    protected boolean shouldOverrideUrl(WebView webView, Uri uri) {
        // App-scheme URLs are tracked by their router id. When that id is empty, or for other
        // schemes, the full URL string is used.
        String goalUrl = UriUtils.isAppScheme(uri.getScheme()) ? FragmentRouter.getId(uri) : null;
        if (TextUtils.isEmpty(goalUrl)) {
            goalUrl = uri.toString();
        }
        AnalyticsTracker.getInstance().trackQuicklinkClick(goalUrl);
        // Always false, so this method only tracks the click and never consumes it.
        return false;
    }

    @Override
    public boolean allowsShow() {
        return false;
    }

    @Override
    protected void onPageFinished(final WebView webView) {
        webView.loadUrl("javascript: swaptiles();");

        // Delayed so that scroll() runs after the tiles have been swapped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript: scroll();");
                }
            }
        }, 500);
    }

    @Override
    protected void onBeforeLoadFile(WebView webView) {
        webView.setInitialScale(1);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
