/*
 * Routes both WebView URL callbacks, the String one and the WebResourceRequest one, into a single
 * handleUrl, so subclasses write their URL logic once. handleUrl's answer goes straight back to
 * the WebView.
 */
package app.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands every navigation of the page to {@link #handleUrl(WebView, String)}.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    /**
     * @return true when the URL was handled and the WebView must not load it itself
     */
    public abstract boolean handleUrl(WebView view, String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl().toString());
    }
}
