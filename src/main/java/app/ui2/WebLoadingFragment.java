/*
 * Web screen that shows a progress layout and hides the WebView until a page has finished loading.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebLoadingFragment extends WebFragment {
    @Override
    protected void onPageFinished(WebView view) {
        super.onPageFinished(view);
        // Swapped back once loading ends; every finished page repeats this swap.
        webView.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=super.createContentView(inflater,container,savedInstanceState);

        progressBarLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        return view;
    }
}
