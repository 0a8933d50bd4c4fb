/*
 * Routes every URL the WebView tries to open to an intent, a dialog, analytics, the host fragment
 * or a normal page load, and keeps the page in step with app state after each load. handleUrl
 * checks scheme and host in a fixed order; only handleDocumentUrl can return false and let the
 * WebView load the URL, which also sets downloadPending. onPageFinished reads the header height
 * through script, installs a scroll callback that swaps the host title, restores a saved scroll
 * position through ScrollSettleTask, and pushes RSS counts and accordion state to the page.
 * onReceivedError swaps in a local error page and sets reloadPending, and an app "reload" URL from
 * that page clears it again.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import app.web.BaseWebViewClient;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import app.api.ExhibitorSync;
import app.feed.CacheTarget;
import app.feed.RssFeedManager;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;
import app.util.ContactIntents;
import app.util.HttpClient;
import app.util.UriUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppWebViewClient extends BaseWebViewClient {

    /**
     * Consulted first by handleUrl; returning true stops all further routing, and handleUrl then
     * reports the URL as handled.
     */
    public interface UrlOverrideListener {

        boolean shouldOverride(WebView view, Uri url);
    }

    /**
     * Called last in onPageFinished, after the title, search, scroll and script updates. It is not
     * called while reloadPending is set or when the host has no activity.
     */
    public interface PageFinishedListener {

        void onPageReady(WebView view);
    }

    /**
     * Called for every onReceivedError, after the progress view and error page have been handled.
     */
    public interface ErrorListener {

        void onError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * Receives feedback text with its surrounding quotes already stripped, after the empty checks
     * and any confirmation dialog.
     */
    public interface FeedbackListener {

        void onFeedback(String text);
    }

    private final BaseWebFragment host;
    private final ObservableWebView webView;
    private PageFinishedListener pageFinishedListener;
    private ErrorListener errorListener;
    private UrlOverrideListener overrideListener;
    private FeedbackListener feedbackListener;
    /**
     * Set when a web URL is let through to load, or by setCurrentUrl. While non-null, http, https
     * and blob links go to handleDocumentUrl. The app reload URL loads it when there is no back
     * history.
     */
    private String currentUrl;
    /**
     * Set when a web page is let through to load. It gates the error page, the SSL dialog, the
     * header script, the hash reload and the social-network branch.
     */
    private boolean downloadPending;
    /**
     * True while the local error page is shown. It makes onPageFinished return early and blocks a
     * second error page until the app reload URL clears it.
     */
    private boolean reloadPending;
    /**
     * Toggles so that a URL with a hash is reloaded only once: the reload's own finish sees the
     * flag and resets it.
     */
    private boolean hashReloaded;
    /**
     * Set on the first onPageFinished and never cleared here. Until then, RSS counts stay buffered
     * and loadUrlLater does nothing.
     */
    private boolean pageReady;
    private View progressView;
    /**
     * Counts buffered until the page can run script; set to null once they have been pushed.
     */
    private List<Long> rssCounts;
    /**
     * Passed unquoted into setAccordionState after every page finish, so it must be a valid script
     * expression.
     */
    private String accordionPath;
    /**
     * Title shown while the page header is scrolled out of view.
     */
    private String pendingState;
    private boolean headerShown;
    /**
     * Scroll offset in device pixels at which the header counts as scrolled away.
     */
    private float headerBottom;
    private String searchText;
    /**
     * Limits the SSL error dialog to one per client instance; nothing here resets it.
     */
    private boolean sslErrorShown;
    /**
     * -1 means no saved position. Package-private so that ScrollToSavedPosition can read the
     * values when it runs.
     */
    int savedScrollX = -1;
    int savedScrollY = -1;

    public AppWebViewClient(BaseWebFragment host, ObservableWebView webView) {
        this.host = host;
        this.webView = webView;
    }

    /**
     * Case-insensitive suffix test; for example "/docs/Plan.XLSX" is lowercased and matches
     * ".xlsx".
     */
    private static boolean isOfficeDocument(String path) {
        path = path.toLowerCase();
        return path.endsWith(".docx") || path.endsWith(".doc") || path.endsWith(".xls") || path.endsWith(".xlsx")
                || path.endsWith(".ppt") || path.endsWith(".pptx");
    }


    /**
     * Takes the text after the last dot as the extension. For ".../file.PDF" the extension is
     * "PDF", so the host opens the URI and this returns true. For ".../file.pdf?x=1" the extension
     * is "pdf?x=1", so the URL loads in the WebView instead. Every non-PDF URL marks a download as
     * pending, shows the progress view, turns off host tracking and returns false so the WebView
     * loads it.
     */
    private boolean handleDocumentUrl(String url, Uri uri) {
        // pdf is opened by the host, everything else is loaded here
        int index = url.lastIndexOf('.');
        // A URL with no dot, or a dot only at index 0, skips the PDF check.
        if (index > 0) {
            String ext = url.substring(index + 1);
            if ("pdf".equalsIgnoreCase(ext)) {
                host.getListener().openUri(uri);
                return true;
            }
        }
        downloadPending = true;
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        host.setTracking(false);
        currentUrl = url;
        return false;
    }

    private void showFeedbackDialog(final String text) {
        // Rejects null, the literal "null" that script evaluation yields for a missing value,
        // empty text, and an unstripped pair of quotes.
        if (text == null || "null".equals(text) || text.length() <= 0 || "\"\"".equals(text)) {
            Toast.makeText(getHostContext(), getHostString(R.string.feedback_empty), Toast.LENGTH_LONG).show();
            return;
        }
        // Text containing a question mark needs confirmation: cancel drops it and the positive
        // button sends it. Any other text is sent at once.
        if (text.contains("?")) {
            final AlertDialog dialog = new AlertDialog.Builder(getHostContext()).setMessage(R.string.feedback_question).setTitle(R.string.feedback_title).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(R.string.feedback_send_anyway, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendFeedback(text);
                }
            }).setCancelable(true).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            sendFeedback(text);
        }
    }


    /**
     * Parses an intent: URI. If it names an installed package, the intent is started; otherwise
     * the store details page for that package is opened. Parse failures, a failed start and a
     * rethrown ActivityNotFoundException all end in the outer catch, which shows a toast and logs
     * the error.
     */
    private void handleIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (intent.getPackage() != null && UriUtils.isAppInstalledPackage(intent.getPackage())) {
                try {
                    startActivitySafely(intent);
                } catch (ActivityNotFoundException e) {
                    // For this one package, a missing activity only shows a toast. For any other
                    // package the exception is rethrown to the outer handler.
                    if (intent.getPackage().equals("com.instagram.android")) { 
                        if (getHostContext() != null) {
                            Toast.makeText(getHostContext(), getHostString(R.string.not_supported_feature_text), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        throw e;
                    }
                }
            } else {
                startActivitySafely(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + intent.getPackage())));
            }
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getHostString(R.string.not_supported_feature_text), Toast.LENGTH_SHORT).show();
            }
            AppLogger.info("handled exception in handleIntent:");
            AppLogger.error(e);
        }
    }

    /**
     * Builds an ACTION_SEND intent from the parsed mailto fields, with the message/rfc822 type,
     * and offers it through a chooser. The view is then reloaded, and handleUrl reports the URL as
     * handled.
     */
    private void sendMail(WebView view, String url) {
        MailTo mailto = MailTo.parse(url);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
        emailIntent.putExtra(Intent.EXTRA_CC, mailto.getCc());
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
        startActivitySafely(Intent.createChooser(emailIntent,
                getHostString(R.string.send_email)));
        view.reload();
    }

    /**
     * Opens Microsoft office file
     */
    private void openOfficeFile(Uri fileUri) {
        // Treats the URI path as a local file. Any failure shows an error toast, when the host
        // still has a context, and is logged.
        try {
            String path = fileUri.getPath();
            File file = new File(path);
            ContactIntents.viewOffice(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getHostString(R.string.error_opening_ms_office), Toast.LENGTH_LONG).show();
            }
            AppLogger.error(WebFragment.class, e);
        }
    }

    /**
     * Opens pdf file
     */
    private void openPdf(Uri fileUri) {
        // Same flow as the Office case, through the PDF viewer intent and its own error text.
        try {
            String path = fileUri.getPath();
            File file = new File(path);
            ContactIntents.viewPdf(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getHostString(R.string.error_opening_pdf), Toast.LENGTH_LONG).show();
            }
            AppLogger.error(WebFragment.class, e);
        }
    }

    /**
     * Opens video file
     */
    private void openVideo(Uri fileUri) {
        // Same flow as the Office case, for video files; handleUrl reaches it for any file-scheme
        // MP4 path, internal or not.
        try {
            String path = fileUri.getPath();
            File file = new File(path);
            ContactIntents.viewVideo(host, file);
        } catch (Exception e) {
            if (getHostContext() != null) {
                Toast.makeText(getHostContext(), getHostString(R.string.error_opening_video), Toast.LENGTH_LONG).show();
            }
            AppLogger.error(WebFragment.class, e);
        }
    }

    /**
     * utilize JavaScript search text highlight
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void highlightSearch(WebView view) {
        // With no search text, the page gets no highlight call.
        if (!TextUtils.isEmpty(searchText)) {
            String scriptUrl = getHostString(R.string.search_hightlight_script);
            // escape the text for the single quoted JavaScript string
            String escaped = searchText.replace("\\", "\\\\").replace("'", "\\'");
            // Example: search text it's becomes it\'s, giving "javascript: <script>
            // searchhi.process('it\'s');".
            String javascript = "javascript: " + scriptUrl + " searchhi.process('"
                    + escaped + "');";
            // A javascript: URL only runs when JavaScript is enabled, so it is switched on before
            // loading.
            view.getSettings().setJavaScriptEnabled(true);
            view.loadUrl(javascript);
        }
    }

    /**
     * load url safely
     */
    private void loadUrlSafely(String url) {
        // Exceptions are logged and swallowed; loadUrlLater reaches this through a posted
        // runnable.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * send message to API clients
     */
    private void sendFeedback(String text) {
        // Without a listener, the feedback is dropped silently.
        if (feedbackListener != null) {
            feedbackListener.onFeedback(text);
        }
    }

    /**
     * Shows User/Password input dialog
     *
     * @param uri target URI to access after successful login inserted
     */
    private void showLoginDialog(final Uri uri) {
        // The dialog is filled from stored preferences each time it is shown. OK saves the entered
        // user and password only when the save box is checked, then opens the original URI in a
        // view intent.
        final UserPassInputView passView = new UserPassInputView(getHostContext());
        passView.setPadding(10, 0, 10, 0);
        final AlertDialog dialog = new AlertDialog.Builder(getHostContext()).setCancelable(true)
                .setView(passView).setTitle(R.string.login_credentials_text)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (passView.isSaveChecked()) {
                            SymeVexCFApp.getInstance().putStringPref("favsynchuser",
                                    passView.getUser());
                            SymeVexCFApp.getInstance().putStringPref("favsynchpass",
                                    passView.getPass());
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                    }
                }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                String user, pass;
                user = SymeVexCFApp.getInstance().getStringPrefsDefault("favsynchuser", "");
                pass = SymeVexCFApp.getInstance().getStringPrefsDefault("favsynchpass", "");
                passView.setCredentials(user, pass, true);
            }
        });

        dialog.show();
    }

    /**
     * Always stores the list. Once the page is ready, each count is pushed by index and the buffer
     * is cleared. For [3, 0] the page gets setRSSCount(0,3) and then setRSSCount(1,0). Before
     * that, onPageFinished flushes the stored list.
     */
    private void updateRssCounts(List<Long> rssCounts) {
        this.rssCounts = rssCounts;
        if (rssCounts != null && pageReady) {
            for (int i = 0; i < rssCounts.size(); i++) {
                webView.loadUrl("javascript: setRSSCount(" + Integer.toString(i) + ","
                        + Long.toString(rssCounts.get(i)) + ");");
            }
            this.rssCounts = null;
        }
    }

    /**
     * Reads the vCard text from the local file, turns it into an intent and starts it through the
     * host. Failures are only logged.
     */
    private void importContact(Uri file) {
        try {
            StorageManager fileManager = StorageManager.INSTANCE;
            String vcard = fileManager.readText(new File(file.getPath()));
            Intent intent = ContactIntents.parseVcard(vcard);
            openInHost(intent);
        } catch (Exception e) {
            AppLogger.error(WebFragment.class, e);
        }
    }

    /**
     * Expects a date in yyyy-MM-dd, parsed with the root locale. An unparseable date prints the
     * stack trace and skips both tracking and the calendar intent.
     */
    private void exportCalendar(final Uri uri) {
        String title = uri.getQueryParameter("title");
        String dateDef = uri.getQueryParameter("date");
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(dateDef);
            AnalyticsTracker.getInstance().trackCalendarExport(dateDef, title);
            Intent intent = ContactIntents.calendarEvent(title, null, null, date, null, true);
            openInHost(intent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored for null or before the first page finish. The load is posted to the main looper, so
     * it runs after the current callback returns.
     */
    public void loadUrlLater(final String url) {
        if (url != null && pageReady) {
            new Handler(Looper.getMainLooper()).post(() -> loadUrlSafely(url));
        }
    }

    /**
     * Applied at once only while the header is scrolled away; otherwise the scroll callback
     * applies it when the header threshold is crossed.
     */
    public void setPendingState(String pending) {
        this.pendingState = pending;
        if (headerShown) {
            applyAccordionState(pending);
        }
    }

    private void applyAccordionState(String state) {
        host.setTitle(state);
    }

    /**
     * Despite its name, this calls host.startActivity directly, so an ActivityNotFoundException
     * reaches the caller. handleIntentUrl and the social-network branch catch it.
     */
    private void startActivitySafely(Intent intent) {
        host.startActivity(intent);
    }

    private void openInHost(Intent intent) {
        host.startActivitySafely(intent);
    }

    /**
     * Returns null once the host is detached, and onPageFinished uses that to stop early.
     */
    private androidx.fragment.app.FragmentActivity getHostFragmentManager() {
        return host.getActivity();
    }

    private Context getHostContext() {
        return host.getContext();
    }

    private String getHostString(int resId) {
        return host.getString(resId);
    }

    @Override
    public boolean handleUrl(WebView view, String url) {

        // Branches are tested in order and the first match wins. File PDFs and vCards must be
        // internal paths, but MP4 and Office files need not be. URLs with credential placeholders
        // are caught before the social-network and in-page branches. Every branch except
        // handleDocumentUrl ends by returning true, so the WebView does not load the URL itself.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (overrideListener != null && overrideListener.shouldOverride(view, uri)) {
            return true;
        }

        if ("mailto".equalsIgnoreCase(scheme)) {
            // sending emails with mailto scheme
            sendMail(view, url);
        } else if ("tel".equalsIgnoreCase(scheme) || "market".equalsIgnoreCase(scheme)) {
            // telephone intent, open in separated activity
            openInHost(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if (UriUtils.isFileScheme(scheme) &&
                StorageManager.INSTANCE.isInternalPath(uri.getPath()) &&
                "VCF".equalsIgnoreCase(StorageManager.INSTANCE.getFileExtension(url))) {
            // The VCF extension is taken from the full URL, while the PDF and MP4 checks use the
            // path.
            importContact(uri);
            return true;
        } else if (UriUtils.isFileScheme(scheme) &&
                StorageManager.INSTANCE.isInternalPath(uri.getPath()) &&
                "PDF".equalsIgnoreCase(StorageManager.INSTANCE.getFileExtension(uri.getPath()))) {
            openPdf(uri);
            return true;
        } else if (UriUtils.isFileScheme(scheme) &&
                "MP4".equalsIgnoreCase(StorageManager.INSTANCE.getFileExtension(uri.getPath()))) {
            openVideo(uri);

        } else if (UriUtils.isFileScheme(scheme) && isOfficeDocument(uri.getPath())) {
            openOfficeFile(uri);

        } else if (UriUtils.isAppScheme(scheme) && "accordion".equalsIgnoreCase(uri.getHost())) {
            // An accordion URL with path "/3" stores "3". The next onPageFinished then runs
            // setAccordionState(3).
            accordionPath = uri.getPath();
            if (accordionPath != null && accordionPath.startsWith("/")) {
                accordionPath = accordionPath.substring(1);
            }
        } else if ("data".equalsIgnoreCase(scheme)) {
            return true; // ignore data intents
        } else if ("intent".equalsIgnoreCase(scheme)) {
            // handle intent URN
            handleIntentUrl(url);
        } else if (UriUtils.isAppScheme(scheme) && SymeVexCFApp.getInstance().vmpKey.equalsIgnoreCase(uri.getHost())) {
            // Logout expires every cookie sent to the configured OAuth URL. Each cookie is
            // rewritten by name for the dotted host domain at the site root with an expiry in the
            // past, then VMP auth is marked inactive and a confirmation is shown.
            if ("logout".equalsIgnoreCase(UriUtils.trimmedPath(uri))) {
                // clear cookies for VMP
                String vmpUrl = SymeVexCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");
                Uri vmpUri = Uri.parse(vmpUrl);
                String url2 = vmpUri.getScheme() + "://" + vmpUri.getHost() + "/";
                String host = "." + vmpUri.getHost();
                CookieManager cookieManager = CookieManager.getInstance();
                String cookiestring = cookieManager.getCookie(vmpUrl);
                // No cookies gives an empty loop. Entries without '=' are skipped below.
                for (String cookie : cookiestring == null ? new String[0] : cookiestring.split("; ")) {
                    if (TextUtils.isEmpty(cookie)) {
                        continue;
                    }
                    final int index = cookie.indexOf('=');
                    if (index != -1) {
                        cookieManager.setCookie(url2, cookie.substring(0, index) +
                                "=; domain=" + host + "; Expires=Wed, 31 Dec 2000 23:59:59 GMT");
                    }
                }
                ExhibitorSync.getInstance().setVmpAuthActive(false);

                // show confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext());
                builder.setMessage(R.string.vmp_logout_successful);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        } else if (UriUtils.isAppScheme(scheme) && "reload".equalsIgnoreCase(uri.getHost())) {
            // leave the error page: go back or load the current URL again
            if (reloadPending) {
                // The flag is cleared before navigating so the next onPageFinished runs in full.
                // Going back leaves the error page; with no history, currentUrl is loaded again.
                // When no error page is pending, the URL does nothing.
                reloadPending = false;
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    view.loadUrl(currentUrl);
                }
            }
        } else if (UriUtils.isAppScheme(scheme) && "exportCalendar".equalsIgnoreCase(uri.getHost())) {
            exportCalendar(uri);
            return true;
        } else if (UriUtils.isAppScheme(scheme) && "feedback".equalsIgnoreCase(uri.getHost())) {
            // handle feedback
            requestFeedback(view, uri);
            return true;
        } else if (UriUtils.isAppScheme(scheme) && SymeVexCFApp.getInstance().videoHangupKey.equalsIgnoreCase(uri.getHost())) {
            // hangup video
            host.getListener().hangUp();
        } else if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && HttpClient.hasCredentialPlaceholders(url)) {
            // ask for credentials
            showLoginDialog(uri);
        } else if (!downloadPending && ("http".equalsIgnoreCase(scheme) ||
                "https".equalsIgnoreCase(scheme))
                && UriUtils.isSocialNetworkUri(uri)) {
            // open in external Intent
            AnalyticsTracker.getInstance().trackUrlView(url, "");
            // Reached only when no download is pending. The view is tracked first, and a failure
            // to start the external viewer shows a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivitySafely(intent);
            } catch (Exception e) {
                if (getHostContext() != null) {
                    Toast.makeText(getHostContext(), R.string.opening_browser_failed, Toast.LENGTH_SHORT).show();
                }
                AppLogger.error(e);
            }
        } else if (currentUrl != null && ("http".equals(uri.getScheme())
                || "https".equals(uri.getScheme()) || "blob".equals(uri.getScheme()))) {
            // web page inside an already loaded page
            return handleDocumentUrl(url, uri);
        } else if ("about".equalsIgnoreCase(scheme)) {
            // About URLs are only logged and reported as handled.
            AppLogger.info("ignoring URL: " + url);
        } else if (UriUtils.isAppScheme(uri.getScheme())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(SymeVexCFApp.getInstance().trackKey)) {
            // goal tracking scheme
            String action = UriUtils.trimmedPath(uri);
            // Only showad and clickad with an ad parameter are tracked; the source parameter may
            // be null. Other actions are ignored.
            if (action != null) {
                String ad = uri.getQueryParameter("ad");
                if (ad != null) {
                    String source = uri.getQueryParameter("source");
                    if (action.equals("showad")) {
                        AnalyticsTracker.getInstance().trackBannerView(ad, source);
                    } else if (action.equals("clickad")) {
                        AnalyticsTracker.getInstance().trackBannerClick(ad, source);
                    }
                }
            }
        } else {
            // internal URN, view is loaded
            UriUtils.applyDeepLink(uri);
            // Any URL no branch claimed is applied as a deep link and then opened by the host.
            AppLogger.info(url);
            host.getListener().openUri(uri);
        }
        return true;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        // Steps run in order: stop early without an activity or while the error page is pending,
        // then the hash reload, the header script, search highlight, scroll restore, menu refresh,
        // script variables and finally the listener.
        androidx.fragment.app.FragmentActivity manager = getHostFragmentManager();
        if (manager == null) {
            return;
        }
        // prevent reloading when on reload page is loaded
        if (reloadPending) {
            return;
        }
        // reload URLs with a hash once on API < 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !downloadPending && url.contains("#") && !hashReloaded) {
            // Below API 29, a URL with a hash is loaded once more. The flag makes the second
            // finish reset instead of looping.
            view.loadUrl(url);
            hashReloaded = true;
        } else {
            hashReloaded = false;
        }
        // update header state now
        if (!downloadPending) {
            // Asks the page for its header bottom in CSS pixels. The answer arrives asynchronously
            // and is ignored if the host has lost its context.
            view.evaluateJavascript("getHeaderBottom();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (getHostContext() == null) {
                        return;
                    }
                    if (value != null && !"null".equals(value)) {
                        try {
                            headerBottom = Float.parseFloat(value);
                            DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
                            // Converts to device pixels; for example 100 at density 2.0 gives 200.
                            headerBottom = headerBottom * metrics.density;
                            // check if scroll position should be restored
                            if (savedScrollY < 0) {
                                // With no saved scroll, the current offset is added, so the
                                // threshold counts from where the view is now. At 50 px scroll the
                                // 200 becomes 250.
                                headerBottom += webView.getScrollY();
                            }
                            ObservableWebView.ScrollCallback callback = new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onScroll(int x, int y) {
                                    // Crossing the threshold downward shows pendingState as the
                                    // title, and moving back above it clears the title.
                                    // headerShown ensures each crossing applies the title only
                                    // once.
                                    if (y >= headerBottom) {
                                        if (!headerShown) {
                                            headerShown = true;
                                            applyAccordionState(pendingState);
                                        }
                                    } else {
                                        if (headerShown) {
                                            headerShown = false;
                                            applyAccordionState("");
                                        }
                                    }
                                }
                            };
                            // Runs the check once right away so the title matches the current
                            // position before any scroll, then replaces any earlier callback.
                            callback.onScroll(webView.getScrollX(), webView.getScrollY());
                            webView.setCustomOnScrollChangedCallback(callback);
                        } catch (NumberFormatException e) {
                            // An unparseable value falls back to pendingState, but only when the
                            // host has no title yet.
                            if (TextUtils.isEmpty(host.getTitle())) {
                                // show default value
                                applyAccordionState(pendingState);
                            }
                        }

                    } else {
                        if (TextUtils.isEmpty(host.getTitle())) {
                            // show default value
                            applyAccordionState(pendingState);
                        }
                    }
                }
            });
        } else {
            // While a download is pending, no script runs; the default title is set if none
            // exists.
            if (TextUtils.isEmpty(host.getTitle())) {
                applyAccordionState(pendingState);
            }
        }

        // utilize JavaScript search text highlight
        highlightSearch(view);

        // scroll to saved position
        if (savedScrollX != -1 && savedScrollY != -1) {
            // The single-element array lets the task count its retries across reposts.
            Runnable scroll = new ScrollSettleTask(this, view, new int[]{0});
            // notify to restore scroll position in 10ms steps
            view.postDelayed(scroll, 10);
        }
        host.refreshMenu();
        // update javascript variables
        pageReady = true;
        updateRssCounts(rssCounts);
        if (!TextUtils.isEmpty(accordionPath)) {
            webView.loadUrl("javascript: setAccordionState(" + accordionPath + ");");
        }
        if (pageFinishedListener != null) {
            pageFinishedListener.onPageReady(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // hide progress for download page only
        if (downloadPending && progressView != null) {
            // The progress view is hidden only for page downloads.
            progressView.setVisibility(View.GONE);
        }
        // The stored version of the web content is logged with each error.
        long version = ContentSyncManager.getStoredVersion(CacheTarget.WEB);
        AppLogger.info("WebView error " + errorCode + " " + description + " version: " + version);
        // show error page, when download is pending
        if (downloadPending && !reloadPending) {
            // Shown only if error.html exists locally. Setting reloadPending makes onPageFinished
            // skip the error page's own load and stops further errors from loading it again.
            String errorPagePath = StorageManager.INSTANCE.getWebPath("error.html");
            if (new File(errorPagePath).exists()) {
                reloadPending = true;
                Uri errorPageUri = UriUtils.localFileUri("error.html");
                view.loadUrl(errorPageUri.toString());
            }
        }
        if (errorListener != null) {
            errorListener.onError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every path in this method cancels the request. Without a pending download or with an
        // unknown URL, it cancels silently.
        if (!downloadPending || error.getUrl() == null) {
            handler.cancel();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // reject requests with certificate errors on older API levels
            Uri uri = Uri.parse(error.getUrl());
            if ("apps.host.example".equals(uri.getHost()) || "apps2.host.example".equals(uri.getHost())
                    || "i.host.example".equals(uri.getHost())) {
                handler.cancel();
            } else {
                handler.cancel();
            }
        } else {
            // reject requests to another domain without message
            if (sslErrorShown || getHostContext() == null) {
                handler.cancel();
                return;
            }
            try {
                Uri uri = Uri.parse(error.getUrl());
                Uri handledUri = Uri.parse(webView.getUrl());
                // Only errors on the same host as the page now loaded get a message. A null URL or
                // host throws and is cancelled in the catch.
                if (uri.getHost().equals(handledUri.getHost())) {
                    sslErrorShown = true;
                    // The progress view is hidden only if the failing URL is the one being loaded.
                    if (progressView != null && currentUrl != null && currentUrl.equals(error.getUrl())) {
                        progressView.setVisibility(View.GONE);
                    }
                    AppLogger.info("SSL error for: " + currentUrl + " " + error.getUrl());
                    // show dialog error page error.html
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext());

                    // The failing URL is the format argument of the resource string.
                    builder.setMessage(String.format(getHostString(R.string.ssl_error), error.getUrl()));

                    builder.setPositiveButton(R.string.ok_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                    handler.cancel();
                } else {
                    handler.cancel();
                }
            } catch (Exception e) {
                handler.cancel();
            }
        }
    }

    /**
     * Adds a listener that buffers or pushes counts, then asks the feed manager for fresh counts.
     * Each call adds a further listener.
     */
    public void registerRssListener() {
        RssFeedManager.getInstance().addListener(rssCounts -> updateRssCounts(rssCounts));
        RssFeedManager.getInstance().refreshCounts();
    }

    private void requestFeedback(WebView view, Uri uri) {
        String javascript = "getFeedback();";
        // The script result comes back as a JSON value. A string like "\"why?\"" is stripped to
        // why?, which then asks for confirmation. Escapes inside the string are left as they are.
        view.evaluateJavascript(javascript, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // handle feedback
                showFeedbackDialog(value);
            }
        });
    }

    /**
     * True from the error page load until the app reload URL is handled.
     */
    public boolean isReloadPending() {
        return reloadPending;
    }

    /**
     * Any non-null value makes later http, https and blob links go through handleDocumentUrl.
     */
    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public void setDownloadPending(boolean downloadPending) {
        this.downloadPending = downloadPending;
    }

    /**
     * Used at the next onPageFinished; null or empty disables highlighting.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Stored raw and run unquoted as the setAccordionState argument after each page finish.
     */
    public void setAccordionPath(String accordionPath) {
        this.accordionPath = accordionPath;
    }

    public void setFeedbackListener(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOverrideListener(UrlOverrideListener overrideListener) {
        this.overrideListener = overrideListener;
    }

    public void setPageFinishedListener(PageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    /**
     * Restore happens only when both coordinates differ from -1.
     */
    public void setSavedScrollX(int savedScrollX) {
        this.savedScrollX = savedScrollX;
    }

    /**
     * Any value of 0 or more also stops the current scroll offset being added to the header
     * threshold.
     */
    public void setSavedScrollY(int savedScrollY) {
        this.savedScrollY = savedScrollY;
    }

    public String getAccordionPath() {
        return accordionPath;
    }
}
