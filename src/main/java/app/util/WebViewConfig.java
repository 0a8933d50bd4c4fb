/*
 * Applies one fixed set of WebView settings, where only wide viewport and overview mode follow a
 * flag.
 */
package app.util;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewConfig {

    @SuppressLint("SetJavaScriptEnabled")
    public static void applySettings(WebView webView, boolean load) {
        webView.getSettings().setUseWideViewPort(load);
        webView.getSettings().setLoadWithOverviewMode(load);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setAllowFileAccess(true);
    }

    public static void applyDefaults(WebView web) {
        // The defaults turn that flag on, enabling both wide viewport and overview mode.
        applySettings(web, true);
    }
}
