/*
 * Web page showing favourites, a ticket and a health certificate, all fed by JavaScript calls from
 * native code. Favourite summaries are fetched off the main thread, either by the base background
 * load or by a reload task, and are pushed as setFavCount calls. If the page finishes first,
 * favoritesPending defers the push to onPreloadSuccess. App-scheme links with the ticket and hc1
 * hosts route back into native scan, import and delete actions. Worker threads post their scripts
 * through mainHandler, and a refresh handler schedules reloads for favourites with future
 * timestamps until the fragment stops.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ActionListener;
import app.api.ExhibitorSync;
import app.api.LoadListener;
import app.base.BaseActivity;
import app.favourites.DatedFavourite;
import app.qrcode.CovidCertificate;
import app.qrcode.Ticket;
import app.settings.AppLogger;
import app.util.QrBitmapDecoder;
import app.util.StringUtils;
import app.util.UriUtils;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class FavoritesWebFragment extends WebLoadingFragment implements LoadListener, ActionListener {

	/**
	 * Bundle key that lets awaitingTicket survive recreation, so a scan started before a restart
	 * still opens the ticket afterwards.
	 */
	private final String waitingForTicketKey = "waitingForTicket";
	/**
	 * Set when a ticket or certificate scan is launched; the next ticket push toggles the ticket
	 * view and clears it.
	 */
	boolean awaitingTicket;
	/**
	 * True when the page finished before favourites were fetched; onPreloadSuccess then pushes
	 * them and clears it.
	 */
	boolean favoritesPending;
	private ActivityResultLauncher<Intent> importLauncher;
	/**
	 * Summaries from ExhibitorSync; null until the first fetch, written on worker threads and read
	 * on the main thread.
	 */
	List<DatedFavourite> favorites;
	/**
	 * Main-looper handler used to run JavaScript produced on worker threads.
	 */
	private Handler mainHandler;
	/**
	 * Replaced by each push to schedule delayed reloads; null after cancelRefresh.
	 */
	Handler refreshHandler;

	/**
	 * A single runnable instance lets removeCallbacks drop every scheduled reload at once.
	 */
	private final Runnable refreshRunnable = () -> refreshFavorites();

	/**
	 * Does nothing before the web view exists; otherwise fetches on an AsyncTask and pushes on
	 * completion.
	 */
	public void reloadFavorites() {
		if (webView != null) {
			new FavoritesReloadTask(webView).execute();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View ret = super.createContentView(inflater, root, savedInstanceState);
		// Restores the pending-scan flag so a scan result arriving after recreation still opens
		// the ticket.
		if (savedInstanceState != null) {
			awaitingTicket = savedInstanceState.getBoolean(waitingForTicketKey);
		}
		mainHandler = new Handler(Looper.getMainLooper());
		// The launcher must exist before launchImportPicker runs, and registering during view
		// creation keeps it ahead of the fragment starting.
		importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImportResult);
		return ret;
	}

	/**
	 * Barcode encoding runs on the app thread pool; pushTicketData posts its script back to the
	 * main thread.
	 */
	private void loadTicketAsync() {
		SymeVexCFApp.getInstance().getThreadPool().execute(this::pushTicketData);
	}

	private void fetchFavorites() {
		favorites = ExhibitorSync.getInstance().getSummaries();
	}

	private void showTicketHint() {
		runJavascript("showTicketHint();");
	}

	private void toggleTicket() {
		runJavascript("toggleTicket();");
	}

	/**
	 * The trimmed URI path selects the action. Scan opens ticket mode and marks a scan as awaited.
	 * Show toggles the ticket, or shows a hint when none is stored. Delete asks for confirmation
	 * before clearing.
	 */
	private void handleTicketAction(final WebView view, final Uri uri) {
		final String action = UriUtils.trimmedPath(uri);
		if ("scan".equals(action)) {
			awaitingTicket = true;
			getListener().openUri(UriUtils.modeUri("ticket"));
		} else if ("show".equals(action)) {
			if (!Ticket.exists()) {
				showTicketHint();
			} else {
				toggleTicket();
			}
		} else if ("delete".equals(action)) {
			new AlertDialog.Builder(getContext()).setCancelable(true)
					.setTitle(R.string.ticket_delete).setMessage(R.string.ticket_confirm_delete)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Ticket.clear();
							toggleTicket();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
		}
	}
	/**
	 * The same path-based dispatch applies to the certificate: scan, import from an image, or
	 * delete; other paths are ignored.
	 */
	private void handleCertAction(final Uri uri) {
		final String action = UriUtils.trimmedPath(uri);
		if ("scan".equals(action)) {
			startScan();
		} else if ("import".equals(action)) {
			launchImportPicker();
		} else if ("delete".equals(action)) {
			deleteCovidCert();
		}
	}
	/**
	 * Acts only when a certificate is stored; checkCovidCert then finds none and empties the page
	 * fields.
	 */
	private void deleteCovidCert() {
		final CovidCertificate certificate = CovidCertificate.load();
		if (certificate != null) {
			CovidCertificate.clear();
			checkCovidCert();
		}
	}

	/**
	 * Reuses awaitingTicket, so the next ticket push after a certificate scan also toggles the
	 * ticket view.
	 */
	private void startScan() {
		awaitingTicket = true;
		getListener().openUri(UriUtils.modeUri("hc1"));
	}

	/**
	 * Opens a picker limited to images; the result arrives in onImportResult.
	 */
	private void launchImportPicker() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*" });
		importLauncher.launch(intent);
	}

	/**
	 * Runs on the main thread; the first push after a scan toggles the ticket, then the flag
	 * resets so later pushes leave the view alone.
	 */
	private void runTicketScript(final String script) {
		runJavascript(script);
		if (awaitingTicket) {
			toggleTicket();
			awaitingTicket = false;
		}
	}

	/**
	 * Runs on a worker thread, and nothing is sent when no ticket is stored. The barcode width is
	 * 90% of the view width, so 1080 px gives 1080 * 9 / 10 = 972. Every string is quoted for
	 * JavaScript before formatting.
	 */
	private void pushTicketData() {
		final Ticket ticket = Ticket.load();
		if (ticket != null) {
			final String script = String.format("setTicket(%s, %s, %s, %s)",
					StringUtils.quoteJs(ticket.getSubtitle()),
					StringUtils.quoteJs(ticket.getHeader()), StringUtils.quoteJs(ticket.encodeBarcode(getView().getWidth() * 9 / 10)),
					StringUtils.quoteJs(ticket.getDisplayString()));

			mainHandler.post(() -> runTicketScript(script));
		}
	}

	/**
	 * Empties all three certificate fields on the page.
	 */
	private void clearCert() {
		runJavascript("setHC1('', '', '')");
	}

	private void clearCertAsync() {
		runJavascript("setHC1('', '', '')");
	}

	private void showImportError() {
		Toast.makeText(requireContext(), R.string.certificate_import_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An invalid stored certificate is reported, deleted and blanked on the page. A valid one has
	 * its QR code encoded asynchronously and injected with its display text as the footer. With no
	 * certificate, the fields are emptied.
	 */
	private void checkCovidCert() {
		AppLogger.info("checkCovidCert");
		final CovidCertificate certificate = CovidCertificate.load();
		if (certificate != null) {
			if (!certificate.isValid()) {
				Toast.makeText(requireContext(), getString(R.string.certificate_import_invalid), Toast.LENGTH_SHORT).show();
				CovidCertificate.clear();
				mainHandler.post(() -> clearCert());
				return;
			}
			final CovidCertificate.QrCallback qrCallback = new CovidCertificate.QrCallback() {
				// A null footer becomes an empty string, and the empty middle argument leaves the
				// second setHC1 field blank.
				private void injectCovidCert(final String footer, final String qrCode) {
					final String script = String.format("setHC1(%s, '', %s)", StringUtils.quoteJs(footer != null ? footer : ""),
							StringUtils.quoteJs(qrCode));
					runJavascript(script);
				}
				@Override
				public void onSuccess(String qrCode) {
					AppLogger.info("checkCovidCert onSuccess");
					final String footer = certificate.getDisplayText();
					// The encoding callback is not assumed to run on the main thread, so injection
					// is posted to mainHandler.
					mainHandler.post(() -> injectCovidCert(footer, qrCode));
				}
				@Override
				public void onError(Exception e) {
					AppLogger.error("checkCovidCert onFailure", e);
				}
			};
			// QR code is rendered at 90% of the view width
			certificate.encodeQrAsync(getView().getWidth() * 9 / 10, qrCallback);
		} else {
			mainHandler.post(() -> clearCertAsync());
		}
	}

	/**
	 * Cancelled picks are ignored, and a successful pick without a URI is reported as an import
	 * error. Decoding runs on a new single-thread executor, off the main thread.
	 */
	private void onImportResult(ActivityResult result) {
		AppLogger.info("onImportCovidCert");
		if (result.getResultCode() == Activity.RESULT_OK) {
			final Uri uri = result.getData() != null ? result.getData().getData() : null;
			if (uri != null) {
				AppLogger.info("import uri " + uri.toString());
				Executors.newSingleThreadExecutor().execute(() -> decodeCertImage(uri));
			} else {
				Toast.makeText(requireContext(), R.string.certificate_import_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Read and permission failures are logged and leave decodedText null, which counts as an empty
	 * import. Only a valid certificate is shown through checkCovidCert; anything else posts an
	 * error toast.
	 */
	private void decodeCertImage(Uri uri) {
		final long startTime = SystemClock.uptimeMillis();
		String decodedText = null;
		try {
			decodedText = QrBitmapDecoder.decodeFromUri(requireContext(), uri);
		} catch (FileNotFoundException | SecurityException e) {
			AppLogger.warn("exception decoding barcode", e);
		} catch (Exception e) {
			AppLogger.error(e);
		}
		AppLogger.info("cert import took " + (SystemClock.uptimeMillis() - startTime) + " ms");
		boolean valid = false;
		if (!TextUtils.isEmpty(decodedText)) {
			final CovidCertificate certificate = CovidCertificate.of(decodedText);
			// Saved before validation, so an invalid certificate stays stored until a later
			// checkCovidCert clears it.
			certificate.save();
			valid = certificate.isValid();
		} else {
			AppLogger.info("decoded Text is empty");

		}
		if (valid) {
			checkCovidCert();
		} else {
			mainHandler.post(() -> showImportError());
		}
	}

	/**
	 * Builds one script with a setFavCount call per favourite: key, count, and count plus extra
	 * count. For example, key A with count 3 and extra 2 yields setFavCount('A','3','5'). Creating
	 * the refresh handler first cancels reloads from the previous push.
	 */
	private void pushFavoritesToWeb(final WebView webView) {
		final StringBuilder script = new StringBuilder("javascript: ");
		createRefreshHandler();
		for (final DatedFavourite favourite : favorites) {
			script.append("setFavCount('").append(favourite.getKey()).append("','").append(favourite.getCount().toString())
					.append("','").append(Integer.toString(favourite.getCount() + favourite.getExtraCount())).append("'); ");
			// reload shortly after the favourite's timestamp has passed, if it has not yet
			long delay = favourite.getModified() != null ? favourite.getModified().getTime() - System.currentTimeMillis() + 5000 : 0;
			// A favourite modified 2000 ms ahead gives a delay of 7000. One modified 10000 ms ago
			// gives -5000, and a null timestamp gives 0; in both cases nothing is posted.
			if (delay > 0) {
				refreshHandler.postDelayed(refreshRunnable, delay);
			}
		}
		webView.evaluateJavascript(script.toString(), null);
	}

	/**
	 * Runs from the delayed post and drops other pending reloads, since the reload's push
	 * schedules fresh ones.
	 */
	private void refreshFavorites() {
		cancelRefresh();
		reloadFavorites();
	}

	/**
	 * Each push replaces the handler, so only reloads from the latest favourites stay scheduled.
	 */
	private void createRefreshHandler() {
		cancelRefresh();
		refreshHandler = new Handler();
	}

	/**
	 * Does nothing when no handler exists; otherwise it removes pending reloads and drops the
	 * handler.
	 */
	private void cancelRefresh() {
		if (refreshHandler != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler = null;
		}
	}

	/**
	 * Covers the order where the page finished before the background load fetched favourites.
	 */
	@Override
	protected void onPreloadSuccess() throws JSONException {
		super.onPreloadSuccess();
		if (favoritesPending) {
			pushFavoritesToWeb(webView);
			favoritesPending = false;
		}
	}

	@Override
	protected void loadInBackground() throws Exception {
		super.loadInBackground();
		fetchFavorites();
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	/**
	 * Handles only app-scheme links whose host is ticket or hc1, matched case-insensitively;
	 * everything else loads in the WebView.
	 */
	@Override
	protected boolean shouldOverrideUrl(final WebView view, final Uri url) {
		if (UriUtils.isAppScheme(url.getScheme())) {
			if ("ticket".equalsIgnoreCase(url.getHost())) {
				handleTicketAction(view, url);
				return true;
			} else if ("hc1".equalsIgnoreCase(url.getHost())) {
				handleCertAction(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Pushes or defers favourites, fills ticket and certificate data, and shows the logout control
	 * when the auth flag is set, all before the base class finishes.
	 */
	@Override
	protected void onPageFinished(WebView view) {
		if (favorites != null) {
			pushFavoritesToWeb(webView);
		} else {
			favoritesPending = true;
		}
		loadTicketAsync();
		checkCovidCert();
		if (ExhibitorSync.getInstance().isVmpAuthActive()) {
			onStateChanged(true);
		}
		super.onPageFinished(view);
	}

	@Override
	public void onLoadStarted() {
		// no progress
	}

	@Override
	public void onLoadFinished() {
		// no progress
	}

	@Override
	public void onFailed(Exception ex, int failed) {
	}

	@Override
	public void onActionRequested(String action, Class origin, Integer requestCode) {
		// no actions here
	}

	@Override
	public void onStateChanged(boolean visible) {
		runJavascript("setLogoutVisible(" + (visible ? "true" : "false") + ");");
	}

	@Override
	protected boolean isReady() {
		return true;
	}

	@Override
	public void showPermissionDenied(int requestCode) {
		Toast.makeText(getContext(), R.string.no_permission_private_talk, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Favourites are reloaded once permission is granted.
	 */
	@Override
	public void onPermissionGranted(int requestCode) {
		reloadFavorites();
	}

	/**
	 * Fetches on a worker thread and pushes on the main thread, using the web view captured when
	 * the task was created.
	 */
	private class FavoritesReloadTask extends AsyncTask<Object, Object, Object> {
		private final WebView webView;

		public FavoritesReloadTask(WebView webView) {
			this.webView = webView;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (webView != null) {
				pushFavoritesToWeb(webView);
				webView.invalidate();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			fetchFavorites();
			return null;
		}
	}

	/**
	 * Only a true flag is stored; a missing key restores as false.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (awaitingTicket)
			outState.putBoolean(waitingForTicketKey, awaitingTicket);
	}

	/**
	 * Listeners are registered while started and removed in onStop, which also cancels scheduled
	 * reloads so none fire after stopping.
	 */
	@Override
	public void onStart() {
		super.onStart();
		ExhibitorSync.getInstance().addResultCallback(this);
		ExhibitorSync.getInstance().addStateListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ExhibitorSync.getInstance().removeStateListener(this);
		ExhibitorSync.getInstance().removeResultCallback(this);
		cancelRefresh();
	}

	/**
	 * In the press version, a dialog offers a restart into StartActivity with the auto-update
	 * extra and finishes this activity; otherwise favourites are reloaded.
	 */
	@Override
	public void onComplete() {
		if (ExhibitorSync.getInstance().isPressVersion()) {
			final BaseActivity activity = (BaseActivity) getActivity();

			if (activity != null) {
				activity.dismissCurrentDialog();

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setMessage(R.string.press_version_update_text)
						.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								final Intent restartIntent = new Intent(activity, StartActivity.class);
								restartIntent.putExtra("SymeVexCFActivity.EXTRA_AUTO_UPDATE", "1");
								activity.startActivity(restartIntent);
								activity.finish();
							}
						});

				final AlertDialog pressUpdateDialog = builder.create();
				pressUpdateDialog.show();
			}
		} else {
			reloadFavorites();
		}
	}

	/**
	 * Background view updates resume when the ad closes and pause while an ad is shown.
	 */
	@Override
	public void onAdDismissed() {
		AppLogger.info("FavoritesFrag adDialogClose");
		if (backgroundView != null) {
			AppLogger.info("FavoritesFrag start backloader");
			backgroundView.scheduleUpdate();
		}
	}

	@Override
	public void onAdShown() {
		AppLogger.info("FavoritesFrag adDialogShow");
		if (backgroundView != null) {
			backgroundView.cancelUpdate();
		}
	}
}
