/*
 * Intercepts WebView navigations while remoteUrl is set and the URL passes the prefix check, hides
 * the page and keyboard, and hands the built return URI to the listener.
 */
package app.ui2;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public class BasicRedirectFragment extends WebReturnFragment {

	@Override
	protected boolean shouldOverrideUrl(final WebView view, final Uri url) {
		String loc = url.toString();
		boolean redirect = remoteUrl != null && loc.startsWith("");
		if (redirect) {
			trackingDisabled = true;
			view.setVisibility(View.GONE);
			hideKeyboard();
			listener.openUri(buildReturnUri(url));
		}
		return redirect;
	}
}
