/*
 * Shows a web page and, once shouldOverrideUrl's condition holds for a navigation, hands the
 * intercepted URL back to the app instead of loading it. createContentView reads the return query
 * parameter into returnUrl before the base WebFragment builds its view. buildReturnUri later adds
 * the intercepted URL to that address as its callback parameter. The open-in-browser and
 * add-to-favourites actions are turned off.
 */
package app.ui2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.Set;

public class WebReturnFragment extends WebFragment {

    String returnUrl;

    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        String strUrl = uri.toString();
        if (null != remoteUrl && strUrl.startsWith("")) {
            // On interception it disables tracking, hides the WebView and keyboard and opens the
            // return uri through the listener; returning true keeps the WebView from loading the
            // URL itself.
            trackingDisabled = true;

            view.setVisibility(View.GONE);
            hideKeyboard();
            listener.openUri(buildReturnUri(uri));
            return true;
        }
        return false;
    }

    protected Uri buildReturnUri(Uri uri) {
        Uri returnUri = Uri.parse(returnUrl);
        Uri.Builder builder = returnUri.buildUpon();

        builder.clearQuery();

        Set<String> queryParameterNames = returnUri.getQueryParameterNames();

        if (queryParameterNames != null) {
            for (String param : queryParameterNames) {
                if (param.equals("callback")) continue;
                builder.appendQueryParameter(param, returnUri.getQueryParameter(param));
            }
        }
        builder.appendQueryParameter("callback", uri.toString());
        return builder.build();
    }

    @Override
    protected void hideKeyboard() {
        Activity activity = getActivity();
        // Returns quietly when the fragment is no longer attached to an activity.
        if(null == activity) return;

        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if(null == currentFocus) {
            currentFocus = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    @Override
    protected boolean shouldShowOpenInBrowser() {
        return false;
    }

    @Override
    protected boolean shouldShowAddToFavorites() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // returnUrl is read before the base view is built, so it is already set when a navigation
        // is intercepted.
        returnUrl = uri.getQueryParameter("return");
        return super.createContentView(inflater, container, savedInstanceState);
    }
}
