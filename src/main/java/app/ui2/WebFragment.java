/*
 * Hosts a WebView whose content is chosen from the fragment's uri. createContentView sends that
 * uri through handleIntentUri, which fills in a local file URL, a remote URL or inline HTML. It
 * then configures the WebView and loads the first of these that is non-empty. A per-view
 * AppWebViewClient gets the page-finished, error, feedback and override callbacks. The inner
 * chrome client handles fullscreen custom views, page titles with one-time analytics tracking, the
 * progress bar and web media permission requests. Those requests wait in pendingPermission until
 * the runtime permission callbacks with codes 3 and 9 grant or deny them.
 */
package app.ui2;

import app.api.ExhibitorSync;
import app.ui.image.AlignmentY;
import app.matchmaking.MatchmakingManager;
import app.model2.FlaggedItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.ui.components.AlignedImageView;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.HttpClient;
import app.util.PermissionHelper;
import app.util.UriUtils;
import app.util.WebViewConfig;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import model.TitledEntity;

public class WebFragment extends BaseWebFragment implements KeyDownListener {
	/** the WebView to show */
	protected ObservableWebView webView;
	/** the layout including the progress bar */
	protected FrameLayout progressBarLayout;
	/** set when progressbarLayout to be used */
	private boolean showProgress;
	/** url of a website to be loaded. may be empty */
	String remoteUrl;
	/** url of a local file to be loaded. may be empty */
	private String fileUrl;
	/** the title received from the loaded page */
	private String pageTitle;

	/**
	 * Non-null from the start of an upload until onPostExecute; onStop cancels it.
	 */
	private FeedbackTask feedbackTask;
	private AppWebViewClient webHelper;
	/**
	 * Turned on by configuration, by the uri's bookmarkDisabled parameter, or by inline stringdata
	 * content.
	 */
	private boolean bookmarkDisabled = false;
	private boolean isHomePage = false;
	protected boolean pageLoaded = false;

	AlignedImageView backgroundView;

	/**
	 * A non-null customView means fullscreen mode is active; the container, view and callback are
	 * set together and cleared together.
	 */
	private FrameLayout customViewContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Holds a web permission request from onPermissionRequest until a permission callback grants
	 * or denies it.
	 */
	private PermissionRequest pendingPermission;

	/** shows/hides the custom view (e.g. fullscreen video) and tracks the page title */
	private class CustomChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view can be attached at a time. A second one is refused at once by
			// telling its callback that it is hidden.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			customView = view;
			webView.setVisibility(View.GONE);
			listener.setFullscreen(true);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			if (customView == null)
				return;

			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);
			listener.setFullscreen(false);
			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			// The callback is notified only after the view has left the container and the WebView
			// is visible again.
			customViewCallback.onCustomViewHidden();
			customView = null;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (TextUtils.isEmpty(title))
				return;

			setPageTitle(title);

			// Tracks at most once per fragment, because trackingDisabled is set after a successful
			// report. For remote pages the page title is reported. Otherwise the URL comes from
			// the trackUrl parameter, then the url parameter, then the whole uri, and the fragment
			// title is preferred over the page title.
			if (created && !trackingDisabled && WebFragment.this.uri != null && WebFragment.this.pageTitle != null) {
				try {
					if (!TextUtils.isEmpty(remoteUrl)) {
						AnalyticsTracker.getInstance().trackUrlView(remoteUrl, pageTitle);
					} else {
						String trackingUrl = uri.getQueryParameter("trackUrl");
						if(TextUtils.isEmpty(trackingUrl)) {
							trackingUrl = uri.getQueryParameter("url");
						}
						if(TextUtils.isEmpty(trackingUrl)) {
							trackingUrl = uri.toString();
						}
						AnalyticsTracker.getInstance().trackWebsiteView(trackingUrl, WebFragment.this.title != null ? WebFragment.this.title : WebFragment.this.pageTitle);
					}
					// Set inside the try, so a failed report lets the next title try again.
					trackingDisabled = true;
				} catch(Exception e) {
					AppLogger.error(e);
				}
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (showProgress) {
				if (newProgress < 100)
					progressBarLayout.setVisibility(View.VISIBLE);
				else
					progressBarLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			// The requested orientation is ignored.
			onShowCustomView(view, callback);
		}

		@Override
		public void onPermissionRequest(final PermissionRequest request) {
			if (getActivity() != null) {
				// The request is stored first because requestMediaPermission reads
				// pendingPermission. The permission flow is then posted to the UI thread.
				WebFragment.this.pendingPermission = request;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestMediaPermission();
					}
				});

			} else {
				// catch potential null pointer exception
				try {
					// Without an activity the request is only logged and is never granted or
					// denied.
					if (request != null && request.getOrigin() != null) {
						AppLogger.info("no activity during onPermissionRequest from " + request.getOrigin().toString());
					} else {
						AppLogger.info("no activity during onPermissionRequest");
					}
				} catch(Exception e) {
					;
				}
			}
		}
	}

	private String getCurrentUrl() {
		// Priority order: the local file URL first. Then, for remote pages, the WebView's current
		// URL, which reflects later navigation, falling back to remoteUrl. Otherwise the WebView's
		// URL, as for inline HTML. The result is null when no URL is known.
		String uriStr = !TextUtils.isEmpty(fileUrl) ? fileUrl :
			!TextUtils.isEmpty(remoteUrl) ? webView.getUrl() != null ? webView.getUrl() : remoteUrl : webView.getUrl();

        return uriStr != null ? UriUtils.localPathUri(uriStr) : null;
	}

	private void startFeedbackUpload(String feedbackText) {
		// requestDefaultShow here is paired with dismissRequest in onPostExecute. The serial
		// executor runs uploads one at a time.
		requestDefaultShow();
		feedbackTask = new FeedbackTask(feedbackText);
		feedbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public class FeedbackTask extends AsyncTask<Object, Object, Object> {

		final String uploadUrl;
		final String feedbackText;

		FeedbackTask(String feedbackText) {
			this.feedbackText = feedbackText;
			// The "$(NAME)" placeholder in the configured crashreport_url is replaced by a log
			// file name built from "feedback".
			this.uploadUrl = SymeVexCFApp.getInstance().getUrlConfig().getValue("crashreport_url").replace("$(NAME)", AppLogger.LogFileWriter.buildLogFileName("feedback"));
		}
		@Override
		protected Object doInBackground(Object... params) {
			StringBuffer result = new StringBuffer();
			try {
				// The text is sent as bytes in the platform default charset; the response
				// collected in result is not used.
				HttpClient.post(uploadUrl, feedbackText.getBytes(), "application/octet-stream", result);
			} catch (Exception e) {
				AppLogger.logNetworkError(FeedbackTask.class, e);
				// The exception itself is the failure marker, and onPostExecute treats any
				// non-null result as failure.
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			feedbackTask = null;
			dismissRequest();
			if (result != null) {
				Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.feedback_upload_failed, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.feedback_upload_succeeded, Toast.LENGTH_LONG).show();
				// The listener is notified only after a successful upload.
				WebFragment.this.listener.onFeedbackUploaded();
			}
		}
	}

	/**
	 * Splits the intent's uri into its variables like html, title and url.
	 *
	 * @param uri - the uri to parse
	 * @return a String html data to load (if found)
	 */
	private String handleIntentUri(Uri uri) {
		String htmlData = null;
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String fragment = uri.getFragment();

		// A uri with no scheme is treated as a path inside web storage.
		if (!TextUtils.isEmpty(scheme)) {
			if(UriUtils.isAppScheme(scheme)) {
				// set the highlight text from the q parameter
				String q = uri.getQueryParameter("q");
				// The q parameter, which may be null, becomes the highlight text for the page.
				webHelper.setSearchText(q);

				// The pictures and abstracts hosts map their path parameter into the matching
				// storage directory as a file URL.
				if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostPics)) {
					String pathname = uri.getQueryParameter("path");
					fileUrl = "file://" + StorageManager.INSTANCE.getPicturesPath(pathname);
				} else if (host.equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostAbstracts)) {
					String pathname = uri.getQueryParameter("path");
					fileUrl = "file://" + StorageManager.INSTANCE.getWebPath(pathname);
				} else {
					// A title parameter overrides the page title, both for tracking and for
					// bookmark names.
					title = uri.getQueryParameter("title");

					String url = uri.getQueryParameter("url");

					if (url != null) {
						if (url.startsWith("file://"))
							fileUrl = url;
						else
							remoteUrl = uri.getQueryParameter("url");
					} else {
						// Inline HTML from stringdata has no URL to bookmark, so bookmarks are
						// switched off.
						if ((htmlData = uri.getQueryParameter("stringdata")) != null) {
							bookmarkDisabled = true;
						} else {
							fileUrl = uri.getPath();
							String query = uri.getEncodedQuery();

							if (fileUrl != null)
								fileUrl = "file://" + StorageManager.INSTANCE.getWebPath(fileUrl);

							if (!TextUtils.isEmpty(query))
								fileUrl += "?" + query;

							if (!TextUtils.isEmpty(fragment))
								fileUrl += "#" + fragment;
						}
					}
				}
			} else if(scheme.equals("http") || scheme.equals("https")) {
				remoteUrl = uri.toString();
			} else {
				// Any other scheme keeps a file URL whole; other URIs have only their path mapped
				// into web storage.
				if(UriUtils.isFileScheme(scheme)) {
					fileUrl = uri.toString(); // file://...
				} else {
					fileUrl = "file://" + StorageManager.INSTANCE.getWebPath(uri.getPath());
				}
			}
		} else {
			fileUrl = "file://" + StorageManager.INSTANCE.getWebPath(uri.getPath());
		}

		// A remote URL takes precedence, so the file URL is cleared and only the remote page
		// loads.
		if (!TextUtils.isEmpty(remoteUrl))
			fileUrl = "";

		return htmlData;
	}

	private void addToFavorites() {
		try {
			TitledEntity bookmark = buildBookmark();
			// Nothing happens when there is no URL or no name. Otherwise the menu is refreshed so
			// the bookmark icon shows the updated state.
			if(bookmark != null) {
				ExhibitorSync.getInstance().updateItemState(bookmark);
				refreshMenu();
			}
		} catch(Exception e) {
			AppLogger.error(e);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = layout.findViewById(R.id.web_fragment_webview);
		customViewContainer = layout.findViewById(R.id.customViewContainer);
		progressBarLayout = layout.findViewById(R.id.web_fragment_progress_bar_layout);

		// The arguments are checked before any setup below runs.
		if (getArguments() == null) {
			throw new IllegalArgumentException("args must not be null");
		}

		// webHelper must exist before restoreScrollState and handleIntentUri run, because both
		// write into it.
		webHelper = new AppWebViewClient(this, webView);
		webHelper.setProgressView(progressBarLayout);
		webHelper.setPageFinishedListener(this::onPageFinished);
		webHelper.setErrorListener(this::onReceivedError);
		webHelper.setFeedbackListener(this::startFeedbackUpload);
		webHelper.setOverrideListener(this::shouldOverrideUrl);

		restoreScrollState(savedInstanceState);
		// Bookmarks default to enabled. The uri parameter can only disable them further, never
		// re-enable them.
		bookmarkDisabled = !SymeVexCFApp.getInstance().getConfig().getBoolean("bookmarksEnabled", true);

		if (!bookmarkDisabled) {
			bookmarkDisabled = UriUtils.isTrueValue(uri.getQueryParameter("bookmarkDisabled"));
		}

		// isHomePage controls whether feedback is shown, and also the RSS check when no RSS page
		// list is configured.
		isHomePage = uri.equals(listener.getHomeUri());

		String hintText = uri.getQueryParameter("hint");
		if (!TextUtils.isEmpty(hintText)) {
			Toast.makeText(getContext(), hintText, Toast.LENGTH_LONG).show();
		}

		// handleIntentUri sets fileUrl, remoteUrl and title as side effects. configureWebView and
		// updateZoomControls read these, so this call must come first.
		String htmlData = handleIntentUri(uri);

		configureWebView(webView, !TextUtils.isEmpty(fileUrl) || !TextUtils.isEmpty(remoteUrl));

		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(new CustomChromeClient());

		// Load priority is file, then remote, then inline HTML; if none is set, nothing is loaded.
		if (!TextUtils.isEmpty(fileUrl)) {
			loadPage(layout);
		} else if (!TextUtils.isEmpty(remoteUrl)) {
			loadRemoteUrl();
		} else if (!TextUtils.isEmpty(htmlData)) {
			loadHtmlData(htmlData);
		}

		return layout;
	}

	/**
	 * Refreshes the loaded information content.
	 */
	private void reloadPage() { webHelper.registerRssListener(); }

	@Override
	public int getLayoutId() {
		return R.menu.menu_web_fragment;
	}

	@Override
	public void buildMenu(Menu menu) {
		// filter the bookmark menuitem
		MenuItem item = menu.findItem(R.id.default_menu_add_to_favorites);
		MenuItem item2 = menu.findItem(R.id.default_menu_open_in_browser);
		// The bookmark item needs bookmarks enabled, a WebView, and both a URL and a name. Its
		// icon comes from the bookmark's index.
		if (shouldShowAddToFavorites() && webView != null) {
			FlaggedItem bookmark = buildBookmark();
			if(bookmark != null) {
				item.setIcon(AppUtils.getBookmarkIcon(bookmark.getIndex()));
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		} else {
			item.setVisible(false);
		}

		item2.setVisible(shouldShowOpenInBrowser());
		// The settings item follows shouldShowFeedback: it is shown only on the home page when no
		// kiosk timeout is set.
		menu.findItem(R.id.default_menu_settings).setVisible(shouldShowFeedback());
	}

	@Override
	public boolean onMenuItem(MenuItem item) {
		if(item.getItemId() == R.id.default_menu_add_to_favorites) {
			addToFavorites();
			return true;
		}

		if(item.getItemId() == R.id.default_menu_open_in_browser) {
			Bundle args = new Bundle();
			// The current URL is handed on under the "uri" key.
			args.putString("uri", getCurrentUrl());
			requestShow(13, args);
			return true;
		}

		if(item.getItemId() == R.id.default_menu_settings) {
			listener.openUri(UriUtils.settingsUri());
			return true;
		}

		return false;
	}


	protected void configureWebView(WebView wv, boolean disableZoom) {
		WebViewConfig.applySettings(wv, disableZoom);
		// html5 stuff
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		// Pages loaded from file URLs are not granted universal access.
		wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

		// If zoom is allowed, enable the built-in zoom controls
		updateZoomControls(wv);
	}

	private void updateZoomControls(WebView wv) {
		boolean enabled = false;

		// Any zoomEnabled value turns zoom on, even "false". Otherwise zoom is on for .png or .jpg
		// file or remote URLs, compared case-insensitively, so "MAP.JPG" counts.
		if (uri.getQueryParameter("zoomEnabled") != null) {
			enabled = true;
		} else if(!TextUtils.isEmpty(fileUrl) && (fileUrl.toLowerCase(Locale.ROOT).endsWith(".png") ||
				fileUrl.toLowerCase(Locale.ROOT).endsWith(".jpg"))) {
			enabled = true;
		} else if(!TextUtils.isEmpty(remoteUrl) && (remoteUrl.toLowerCase(Locale.ROOT).endsWith(".png") ||
				remoteUrl.toLowerCase(Locale.ROOT).endsWith(".jpg"))) {
			enabled = true;
		}

		wv.getSettings().setBuiltInZoomControls(enabled);
	}

    private TitledEntity buildBookmark() {
    	String url = getCurrentUrl();
    	// A title from the uri is preferred over the title reported by the page.
    	String name = TextUtils.isEmpty(title) ? pageTitle : title;

    	return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(name) ? new TitledEntity(name, url) : null;
    }

	private void loadRemoteUrl() {
		// The "http" prefix covers https as well. The progress bar is shown at once rather than
		// waiting for the first progress callback.
		if (remoteUrl.startsWith("http")) {
			showProgress = true;
			webHelper.setDownloadPending(true);
			progressBarLayout.setVisibility(View.VISIBLE);
		}

		onBeforeLoadUrl(webView);
		loadUrlInto(webView, remoteUrl);
	}

	private void loadHtmlData(String htmlData) {
        // Inline HTML is never reported by onReceivedTitle.
        trackingDisabled = true;

		onBeforeLoadHtml(webView);

        String uriBaseUrl = uri.getQueryParameter("baseUrl");

        // Given a baseUrl, the HTML is passed raw. Otherwise it is percent-encoded, because
        // loadData without base64 expects encoded content.
        if (uriBaseUrl != null) {
            webView.loadDataWithBaseURL(uriBaseUrl, htmlData, "text/html", "utf-8", null);
        } else {
            String encoded = Uri.encode(htmlData);
            webView.loadData(encoded, "text/html; charset=utf-8", null);
        }
	}

	protected void loadUrlInto(WebView webView, String remoteUrl) {
		// webHelper learns the URL before the WebView starts loading it.
		webHelper.setCurrentUrl(remoteUrl);
		webView.loadUrl(remoteUrl);
	}

	/**
	 * Subclass hooks, each called just before its kind of load starts.
	 */
	protected void onBeforeLoadUrl(WebView webView) {}

	protected void onBeforeLoadFile(WebView webView) {}

	protected void onBeforeLoadHtml(WebView webView) {}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();

		// The background image view exists only when loadPage created it from a bgImage parameter.
		if (backgroundView != null) {
			AppLogger.info("WebFragment start backloader");
			backgroundView.scheduleUpdate();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (webView != null) {
			outState.putInt("scrollX", webView.getScrollX());
			outState.putInt("scrollY", webView.getScrollY());
		}
		// The accordion path is saved even without a WebView. restoreScrollState reads it back
		// only when both scroll keys are present.
		outState.putString("htmlState", webHelper.getAccordionPath());
	}

	private void restoreScrollState(Bundle savedInstanceState) {
		if(savedInstanceState != null && savedInstanceState.containsKey("scrollX") && savedInstanceState.containsKey("scrollY")) {
			int scrollX = savedInstanceState.getInt("scrollX");
			int scrollY = savedInstanceState.getInt("scrollY");
			// The positions are handed to webHelper rather than applied to the WebView here.
			webHelper.setSavedScrollX(scrollX);
			webHelper.setSavedScrollY(scrollY);

			if(savedInstanceState.containsKey("htmlState")) {
				String anchor = savedInstanceState.getString("htmlState");
				webHelper.setAccordionPath(anchor);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isRssFeedPage()) {
			reloadPage();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cookies are flushed only when a remote URL is set and cookie persistence is enabled.
		if (remoteUrl != null && AppSettings.isPersistCookiesEnabled()) {
			flushCookies();
		}

		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}
		if(backgroundView != null) {
			backgroundView.cancelUpdate();
		}
	}

	@Override
	public void showPermissionDenied(int requestCode) {
		super.showPermissionDenied(requestCode);
		// A denial under either code of the media flow denies the whole pending web request.
		if (requestCode == 3 || requestCode == 9) {
			if (pendingPermission != null) {
				pendingPermission.deny();
				pendingPermission = null;
			}
		}
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		if (requestCode == 3 && pendingPermission != null) {
			// Under code 3, if audio capture is also requested, the audio permission is requested
			// next and the grant waits for the following callback. Otherwise every requested
			// resource is granted at once.
			if (Arrays.asList(pendingPermission.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
				PermissionHelper.requestRecordAudioPermission(this, -1);
			} else {
				pendingPermission.grant(pendingPermission.getResources());
				pendingPermission = null;
			}
		} else if (requestCode == 9 && pendingPermission != null) {
			pendingPermission.grant(pendingPermission.getResources());
			pendingPermission = null;
		} else {
			// Request codes outside the web media flow go to the base class.
			super.onPermissionGranted(requestCode);
		}
	}

	/**
	 * Handles the back button keypresses on a html view.
	 *
	 * @return true if the key was consumed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through WebView history unless a reload is pending. Returning false lets
			// the host handle the key.
			if (webView != null && webView.canGoBack() && !webHelper.isReloadPending()) {
				webView.goBack();
				return true;
			}
		}

		return false;
	}

	protected void loadPage(View view) {
		HashMap<String, String> additionalHeaders = new HashMap<String, String>();

		onBeforeLoadFile(webView);
		// The file URL is loaded without its query, using an empty header map; bgImage is read
		// from the fragment's uri instead.
		webView.loadUrl(UriUtils.stripQuery(fileUrl), additionalHeaders);

		final String bgImage = uri.getQueryParameter("bgImage");
		if (!TextUtils.isEmpty(bgImage)) {
			backgroundView = new AlignedImageView(getActivity(), bgImage);
			backgroundView.setAlignmentY(AlignmentY.START_Y);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(lp);

			// The WebView background becomes transparent so that the image view inserted at index
			// 0 shows behind it.
			webView.setBackgroundColor(0);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			RelativeLayout containerView = (RelativeLayout) view.findViewById(R.id.web_fragment_container);
			// If the layout has no such container, the background view is created but never
			// attached.
			if (containerView != null) {
				containerView.addView(backgroundView, 0);
			}
		}
	}

	private void flushCookies() {
		CookieManager cm = CookieManager.getInstance();
		cm.flush();
	}

	@Override
	protected boolean isReady() {
		return false;
	}

	protected boolean shouldOverrideUrl(WebView view, Uri url) {
		return false;
	}

	protected boolean shouldShowAddToFavorites() {
		return !bookmarkDisabled;
	}

	protected boolean shouldShowOpenInBrowser() {
		return UriUtils.isHttpUri(getCurrentUrl()) && !AppSettings.isKioskTimeoutSet();
	}

	protected boolean shouldShowFeedback() {
		return isHomePage && !AppSettings.isKioskTimeoutSet();
	}

	private boolean isRssFeedPage() {
		// With a configured page list, only local pages whose last path segment equals an entry
		// count: a file URL ending in news.html matches "news.html". Remote pages never count.
		// Without a list, only the home page counts.
		Object[] rssFeedPages = SymeVexCFApp.getInstance().getUiCustomConfig().getArray("rssFeedPages");
		if (rssFeedPages != null) {
			try {
				if (!TextUtils.isEmpty(fileUrl)) {
					Uri pageUri = Uri.parse(fileUrl);
					String filebase = pageUri.getLastPathSegment();
					for (Object rssFeedPage: rssFeedPages) {
						if (rssFeedPage.equals(filebase)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				AppLogger.error(e);
			}
			return false;
		} else {
			return isHomePage;
		}
	}

	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

	protected void setPageTitle(String title) {
		pageTitle = title;
		// The title is also passed to webHelper as its pending state.
		webHelper.setPendingState(pageTitle);
	}

	protected void onPageFinished(WebView view) {
		pageLoaded = true;
		// Every finished page passes the fragment's uri to the deep-link handler.
		MatchmakingManager.getInstance().handleDeepLink(uri);
	}

	protected void runJavascript(String js) {
		webView.evaluateJavascript(js, null);
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	protected void requestMediaPermission() {
		// Video capture takes precedence over audio. A request that asks for neither stays
		// pending.
		if (Arrays.asList(pendingPermission.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
			PermissionHelper.requestCameraPermission(this, -1);
		} else if (Arrays.asList(pendingPermission.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
			PermissionHelper.requestRecordAudioPermission(this, -1);
		}
	}

	protected AppWebViewClient getWebViewClient() {
		return webHelper;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (backgroundView != null) {
			// The drawable is cleared before the reference is dropped.
			backgroundView.setImageDrawable(null);
			backgroundView = null;
		}
	}
}
