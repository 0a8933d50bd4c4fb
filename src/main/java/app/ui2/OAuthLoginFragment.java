/*
 * Login web page using an authorization code. A matching redirect's code query parameter is
 * exchanged for an access token on a background task, and ExhibitorSync then syncs the session
 * with this fragment as listener. Success and failure both dismiss the request dialog, show a
 * toast and navigate back while the fragment is attached.
 */
package app.ui2;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ExhibitorSync;
import app.api.LoadListener;
import app.api.OAuthProvider;
import app.settings.AppLogger;
import oauth.OAuth2AccessToken;

import java.io.IOException;

public class OAuthLoginFragment extends WebReturnFragment implements LoadListener {

	private final class TokenFetchTask extends AsyncTask<Object, Object, OAuth2AccessToken> {
		private String authCode;

		public TokenFetchTask(String authCode) {
			this.authCode = authCode;
		}

		/**
		 * The token request runs off the main thread; an I/O failure is logged and yields null.
		 */
		@Override
		protected OAuth2AccessToken doInBackground(Object... params) {
			try {
				return OAuthProvider.getInstance().createRequest(OAuthProvider.getSyncRequest()).requestAccessToken(authCode);
			} catch (IOException e) {
				AppLogger.logNetworkError("error retrieving access token", e);
				return null;
			}
		}

		/**
		 * A null token from a network error goes through onFailed like a sync failure, with no
		 * exception.
		 */
		@Override
		protected void onPostExecute(OAuth2AccessToken result) {
			if (result != null)
				ExhibitorSync.getInstance().syncWithSession(result, OAuthLoginFragment.this);
			else
				onFailed(null, 0);
		}
	}

	@Override
	protected boolean shouldOverrideUrl(final WebView view, final Uri url) {
		if (remoteUrl != null && url.toString().startsWith("")) {
			hideKeyboard();
			String authCode = url.getQueryParameter("code");
			// A redirect without a code leaves the login page; either way the WebView does not
			// load the redirect.
			if (authCode != null) {
				requestDefaultShow();
				// Hides the page during the exchange so the redirect target is never shown.
				view.setVisibility(View.GONE);
				trackingDisabled = true;
				SymeVexCFApp.getInstance().executeTask(new TokenFetchTask(authCode));
			} else {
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
