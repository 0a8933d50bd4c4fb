/*
 * Login web page whose matching redirect carries an access token in its URL fragment. A parsed
 * token marks the auth flag active and starts a session sync, and this fragment receives the
 * outcome through LoadListener. Both outcomes dismiss the request dialog, show a toast and
 * navigate back.
 */
package app.ui2;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ExhibitorSync;
import app.api.LoadListener;
import app.api.VmpAuthProvider;
import oauth.OAuth2AccessToken;

public class CredentialLoginFragment extends OAuthTitleFragment implements LoadListener {
	@Override
	protected boolean shouldOverrideUrl(final WebView view, final Uri url) {
		if (remoteUrl != null && url.toString().startsWith("")) {
			hideKeyboard();
			OAuth2AccessToken result = VmpAuthProvider.parseAuthFragment(url.toString());
			if (result != null) {
				requestDefaultShow();
				// The flag is set before syncing, so FavoritesWebFragment shows its logout control
				// on its next page load.
				ExhibitorSync.getInstance().setVmpAuthActive(true);
				ExhibitorSync.getInstance().syncWithSession(result, this);
				trackingDisabled = true;
				view.setVisibility(View.GONE);
			} else {
				// No token could be parsed, so the login page is left without syncing; either way
				// the WebView does not load the redirect.
				listener.navigateBack();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onComplete() {
		dismissRequest();
		Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.fav_sync_ok, Toast.LENGTH_SHORT)
				.show();
		// The sync callback can arrive after the fragment is detached, so navigation is skipped
		// then.
		if (getActivity() != null) {
			listener.navigateBack();
		}
	}

	@Override
	public void onFailed(Exception ex, int failed) {
		dismissRequest();
		Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.http_connection_exception,
				Toast.LENGTH_SHORT).show();
		if (getActivity() != null) {
			listener.navigateBack();
		}
	}
}
