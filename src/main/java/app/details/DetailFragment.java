/*
 * Builds the detail screens of items: the favorite button, an HTML body in a web view, and rows
 * for persons, sessions, stands, categories, theme groups, social links and downloads, plus logos
 * and galleries. Subclasses supply getFileName and fill their views in populateViews, which runs
 * once the preload succeeds; the helpers here build the rows and route their clicks through
 * listener.openUri. A download goes through an optional confirmation dialog and, below Android Q,
 * a storage permission before DownloadTask fetches and opens it. Scroll offset, expanded group
 * states and the pending camera file survive recreation through onSaveInstanceState and
 * onCreateView. The menu pages to neighbouring read-only list items and shares items as plain
 * text.
 */
package app.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;

import de.teldatix.android.eyeguidecf.AppConstants;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.settings.AppLogger;
import app.settings.AppSettings;
import app.database2.AppDatabase;
import app.api.DownloadsDatabase;
import app.api.ExhibitorSync;
import app.api.RouteMapManager;
import app.ordering.NaturalStringComparator;
import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.lecture.TalkGroup;
import app.jobs.Job;
import app.resource.Resource;
import app.data.Stand2;
import app.ui2.BaseWebFragment;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model2.MultiValueItem;
import app.model3.BaseItem;
import app.model3.BookmarkItem;
import app.model3.Brand;
import app.model3.Category;
import app.model3.Company;
import app.model3.Exhibit;
import app.model3.Exhibitable;
import app.model3.FloorPlan;
import app.model3.HasMedia;
import app.model3.HasPlaces;
import app.model3.PressInfo;
import app.model3.Product;
import app.model3.SocialLink;
import app.model3.Vehicle;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ContactIntents;
import app.util.DetailItemView;
import app.util.DisplayUtils;
import app.util.FontUtils;
import app.util.HttpClient;
import app.util.PermissionHelper;
import app.util.PlistParser;
import app.util.UriUtils;
import app.web.BaseWebViewClient;
import symevex.person.Person;
import com.bumptech.glide.load.engine.GlideException;
import app.tasks.BookmarkGalleryTask;
import app.tasks.BookmarkImageTask;
import app.tasks.GalleryLoadTask;
import app.tasks.ItemImageTask;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DetailFragment extends BaseWebFragment {
    /**
     * Drawable state sets. A negative attribute means that state must be absent, so
     * stateNotEnabled matches views that are not enabled, and statePressedUnfocused matches views
     * that are neither pressed nor focused.
     */
    static final int [] stateNotEnabled		= { -android.R.attr.state_enabled };
    static final int [] stateFocused		= {android.R.attr.state_focused};
    static final int [] stateActivated		= {android.R.attr.state_activated};
    static final int [] statePressed		= {android.R.attr.state_pressed};
    static final int [] stateChecked		= {android.R.attr.state_checked};
    static final int [] stateSelected		= {android.R.attr.state_selected};
    static final int [] statePressedUnfocused = {-android.R.attr.state_pressed, -android.R.attr.state_focused};

    protected TextView titleView;
    protected TextView summaryView;
    protected Button favoriteButton;
    protected LinearLayout contentLayout;

    protected SymeVexCFGallery gallery;

    /**
     * entity is the legacy item and sessionItem the newer one. Code that needs the current item
     * picks sessionItem when it is non-null and falls back to entity, as
     * DownloadTask.onPostExecute and onActivityResult do.
     */
    protected BookmarkItem entity;
    protected FlaggedItem sessionItem;
    /**
     * Resources shown by populateDownloadButtons, one row each; null or empty shows no rows at
     * all.
     */
    protected List<Resource> downloadItems;

    /**
     * Set by startDownload below Android Q, then started and cleared in onPermissionGranted once
     * the permission is granted.
     */
    private Resource pendingDownload; // download waiting for the storage permission

    protected View rootView;
    protected LayoutInflater layoutInflater;
    /**
     * Holds one download row per resource. Each row's tag is its Resource, which
     * findDownloadButton matches to update that row's label later.
     */
    protected ViewGroup thumbnailContainer;
    protected LinearLayout mediaContainer;

    protected WebView webView;
    protected String searchTerm;
    /**
     * True from the HTML load until onPageFinished. While it is set, scrollToSavedPosition keeps
     * scrollPosition, so the restore can run again after the page has laid out.
     */
    protected boolean webPageLoading;

    /**
     * True while the summary is on screen and the toolbar title is empty; flipped by the scroll
     * listener from onCreateView so setTitle runs only when the state changes.
     */
    protected boolean summaryCollapsed;

    /**
     * Expanded state shared by every list built by populateCategories and
     * populateCategoriesCollapsible; saved under themesKey and restored in onCreateView.
     */
    private boolean themesExpanded;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; the two sides must
     * use the same keys.
     */
    protected final String merchgroupKey = "merchgroupExpanded";
    protected final String themesKey = "themesExpanded";

    protected final String lastFileKey = "lastFile";
    /**
     * Survives recreation under lastFileKey and is cleared once onActivityResult has stored the
     * picture.
     */
    protected String pendingFilePath; // filepath of file to be added from camera

    protected final String scrollYKey = "scrollY";
    /**
     * Saved vertical scroll offset. -1 means nothing to restore, and 0 is also ignored, since
     * scrollToSavedPosition acts only on positive values.
     */
    protected int scrollPosition = -1;

    /**
     * Passed to AppUtils.scrollToPosition on every restore; this class never assigns it, so it
     * stays null unless a subclass sets it.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Open state of each theme group keyed by its root category id. The toggle listeners in
     * addThemeGroup fill it, it is saved as a Serializable, and on restore the whole map is
     * replaced.
     */
    private HashMap<String, Boolean> merchgroupExpandedMap = new HashMap<>();

    // hides the soft keyboard of the root view
    protected final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the fragment is detached, the input service is missing or the root
            // view has not been created. Hiding uses the root view's window token, so any focused
            // field in that window loses the keyboard.
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view = rootView;
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
    };

    /**
     * File name given to StorageManager.getMediaFile when saveToTempFile creates the file the
     * camera writes into.
     */
    protected abstract String getFileName();

    /**
     * Downloads one Resource to its local path on a background thread, then records it in
     * DownloadsDatabase and opens it by file type. The integer result is the HTTP status, or -1
     * when no request was made (null path, file already present) or the request threw before a
     * status came back.
     */
    protected class DownloadTask extends AsyncTask<Resource, Void, Integer> {

        /**
         * Kept as fields because onPostExecute needs the same file and resource that
         * doInBackground chose.
         */
        private File targetFile; // target download file
        private Resource downloadItem;

        /**
         * The progress shown here is closed by dismissRequest in onPostExecute, whether or not the
         * download succeeded.
         */
        @Override
        protected void onPreExecute() {
            // show progressbar
            requestDefaultShow();
        }

        @Override
        protected Integer doInBackground(Resource... args) {

            // Only the first argument is read; every caller in this class passes a single
            // Resource.
            downloadItem = args[0];
            int result = -1;
            String fileName = downloadItem.getLocalPath();
            if (fileName != null) {
                targetFile = new File(fileName);
                // A file already on disk is not fetched again. result stays -1, but onPostExecute
                // still counts it as a success because the file exists.
                if (!targetFile.exists()) {
                    // Missing parent folders are created. A failure is only logged; opening the
                    // FileOutputStream then throws FileNotFoundException, which the catch block
                    // handles by deleting and leaving result at -1.
                    if (!targetFile.getParentFile().exists()) {
                        if (!targetFile.getParentFile().mkdirs()) {
                            AppLogger.info("could not create directory " + targetFile.getParentFile().getAbsolutePath());
                        }
                    }

                    try {
                        FileOutputStream fileOut = new FileOutputStream(targetFile);
                        // HttpClient.fetchToStream gets the file stream and only its status code
                        // is kept. Any status other than 200 deletes the file, so a partial body
                        // is never opened and a later tap fetches again.
                        result = HttpClient.fetchToStream(downloadItem.getUrl(), fileOut).getStatusCode();
                        fileOut.flush();
                        fileOut.close();
                        if (result == 200) {
                            AppLogger.info("resource download successful");
                        }
                        else {
                            AppLogger.info("resource download failed: code " + result);
                            targetFile.delete();
                        }

                    }
                    catch (Exception e) {
                        // On an exception result keeps whatever it held: -1 if the request itself
                        // threw, the status if flushing or closing failed afterwards.
                        AppLogger.logNetworkError(DownloadTask.class, e);
                        // delete possible garbage file
                        targetFile.delete();
                    }
                }
            } else {
                AppLogger.info("Error downloading resource: empty filename");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The label is refreshed only while attached. Passing null makes updateDownloadLabel
            // look the row up by its Resource tag; it shows the downloaded suffix when the file is
            // now available.
            if (getContext() != null) {
                updateDownloadLabel(downloadItem, null);
            }
            // close progressbar
            dismissRequest();

            // Success means the file is on disk or the status was 200. Example: a second tap on a
            // resource already stored skips the fetch with result -1, yet exists() is true, so it
            // is recorded and opened again.
            if (targetFile != null && (targetFile.exists() || result == 200)) {

                // if download was successful, add to DownloadDB to mark icon
                if (sessionItem != null) {
                    // The newer sessionItem wins; entity is used only when no sessionItem is set.
                    DownloadsDatabase.getInstance().insertDownload(downloadItem.getId(), sessionItem);
                } else {
                    DownloadsDatabase.getInstance().insertDownloadLegacy(downloadItem.getId(), entity);
                }

                // Opening needs an attached fragment; a download finishing after the user left
                // only shows a toast through the application context.
                if (getContext() != null) {
                    // Matching uses the lower-cased path, so names ending in .PDF or .Mp4 match as
                    // well.
                    if (targetFile.getPath().toLowerCase().endsWith(".pdf")) {
                        ContactIntents.openDocument(DetailFragment.this, targetFile);
                    } else if (targetFile.getPath().toLowerCase().endsWith(".mp4")) {
                        ContactIntents.openVideo(DetailFragment.this, targetFile);
                    } else if (BaseWebFragment.isOfficeDocument(targetFile)) {
                        ContactIntents.openOfficeDocument(DetailFragment.this, targetFile);
                    } else {
                        // Fallback: alles andere wie Pdf behandeln
                        ContactIntents.openDocument(DetailFragment.this, targetFile);
                    }
                } else {
                    Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(),
                            R.string.download_finished, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(),
                        R.string.download_failed, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * All three actions hide while a kiosk timeout is set; the picture note also needs photos
     * enabled and a camera. With paging enabled, the paging items use action-bar room, and these
     * three move to if-room placement.
     */
    @Override
    public void buildMenu(Menu menu) {
        // set state of paging items
        updatePagingMenuItems(menu);

        // show/hide items based on settings (may not show here because Kiosk mode is active)

        MenuItem shareItem = menu.findItem(R.id.default_menu_share);
        shareItem.setVisible(!AppSettings.isKioskTimeoutSet());

        MenuItem camItem = menu.findItem(R.id.default_menu_picture_note);
        camItem.setVisible(SymeVexCFApp.getInstance().isPhotoEnabled()
                && ContactIntents.isCameraAvailable(SymeVexCFApp.getInstance())
                && !AppSettings.isKioskTimeoutSet());

        MenuItem noteItem = menu.findItem(R.id.default_menu_add_note);
        noteItem.setVisible(!AppSettings.isKioskTimeoutSet());

        if (AppSettings.isPagingEnabled()) {
            menu.findItem(R.id.default_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.default_menu_picture_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.default_menu_add_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Shows the paging items, enabled depending on further pageable items above or below
     * the current list position.
     * @param menu Menu holding the paging items
     */
    protected void updatePagingMenuItems(Menu menu) {
        // Items count as page targets only when isReadOnly() is true. atTop stays true unless a
        // read-only item lies before the current position, atBottom unless one lies after it.
        // Example: items [read-only, other, read-only] at position 1 give both false, so both
        // arrows show enabled. A position of -1 skips the first loop and scans the whole list in
        // the second.
        ListAdapter adapter = listener.getAdapter();
        MenuItem upItem = menu.findItem(R.id.default_menu_paging_up);
        MenuItem downItem = menu.findItem(R.id.default_menu_paging_down);
        // With paging disabled the two items keep whatever visibility they already had.
        if (AppSettings.isPagingEnabled()) {
            if (adapter != null) {
                int position = listener.getScrollPosition();
                int count = adapter.getCount();
                boolean atTop = true;
                for (int i = 0; i < position; i++) {
                    if (((Item) adapter.getItem(i)).isReadOnly()) {
                        atTop = false;
                    }
                }
                boolean atBottom = true;
                for (int i = position + 1; i < count; i++) {
                    if (((Item) adapter.getItem(i)).isReadOnly()) {
                        atBottom = false;
                    }
                }
                if (atTop && atBottom) {
                    upItem.setVisible(false);
                    downItem.setVisible(false);
                } else {
                    upItem.setVisible(true);
                    downItem.setVisible(true);
                    // Each arrow is enabled only toward a side that has a target: up when atTop is
                    // false, down when atBottom is false.
                    AppUtils.setMenuIcon(getContext(), !atTop, upItem, R.drawable.navbarup);
                    AppUtils.setMenuIcon(getContext(), !atBottom, downItem, R.drawable.navbardown);
                }
            } else {
                upItem.setVisible(false);
                downItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_paging_up) {
            // Moves backwards to the nearest read-only item; nothing opens when there is none.
            // getScrollPosition returns -1 when the item is not in the list.
            int index = listener.getScrollPosition(); // index.. or -1 if item not found in list
            while (--index >= 0 && (!((Item)listener.getAdapter().getItem(index)).isReadOnly()));
            if (index >= 0) openListItem(listener.getAdapter(), index);
            return true;
        }
        else if (item.getItemId() == R.id.default_menu_paging_down) {
            // Same walk forwards. Starting from -1 the first step lands on 0, so the first
            // read-only item of the list opens; running past the count opens nothing.
            int index = listener.getScrollPosition(); // index.. or -1 if item not found in list
                while (++index < listener.getAdapter().getCount() &&
                        (!((Item)listener.getAdapter().getItem(index)).isReadOnly()));
            if (index < listener.getAdapter().getCount()) openListItem(listener.getAdapter(), index);
            return true;
        }
        else if (item.getItemId() == R.id.default_menu_picture_note) {
            // Only asks for the camera permission. onPermissionGranted starts saveToTempFile when
            // it receives request code 3.
            PermissionHelper.requestCameraPermission(this, -1);
            return true;
        }
        return super.onMenuItem(item);
    }

    /**
     * Opens the list item at the given position, keeping the search query of the current uri.
     */
    private void openListItem(ListAdapter adapter, int position) {
        // Private talks open through ContactIntents and skip the query handling. Other items open
        // through listener.showList with their own uri; a search query q on this fragment's uri is
        // tracked and copied, so paging from a hit found with q=pump opens the next item with
        // q=pump appended. A null uri from resolveUri opens nothing.
        Item item = (Item) adapter.getItem(position);
        if (item instanceof PrivateTalk) {
            ContactIntents.openPrivateTalk(this, (PrivateTalk) item);
        } else {
            Uri uri = resolveUri(item);
            if (uri != null) {
                String query = DetailFragment.this.uri.getQueryParameter("q");
                if (query != null) {
                    AnalyticsTracker.getInstance().trackFound(item, query);
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("q", query);
                    uri = builder.build();
                }
                listener.showList(uri, adapter, position);
            }
        }
    }

    @Override
    public void onResume() {
        // The web view follows the fragment's lifecycle and is paused again in onPause. The scroll
        // restore is skipped while requiresLogin() returns true.
        super.onResume();
        if (webView != null) webView.onResume();

        // suppress repeating scroll to saved position
        if (!requiresLogin()) {
            scrollToSavedPosition();
        }

    }

    /**
     * Fills the views from the data loaded in loadInBackground; runs on the UI thread when the
     * preload has finished.
     */
    protected void populateViews() {
    }

    @Override
    protected void onPreloadSuccess() throws JSONException {
        super.onPreloadSuccess();
        // populateViews is empty in this class; subclasses fill their views there once the base
        // class has handled the preload.
        populateViews();
    }

    @Override
    protected void refreshUi() {
        // Shows again the first child of the root, which onCreateView hid when isReady() was true,
        // then restores the saved offset now that content exists to scroll through.
        super.refreshUi();
        ((ViewGroup)rootView).getChildAt(0).setVisibility(View.VISIBLE);
        // scroll view into saved position
        scrollToSavedPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    /**
     * loads a plain html text into the web view
     * @param html HTML text to display
     * @param containerId id of the content container view in Layout
     */
    protected void loadHtmlContent(String html, int containerId) {
        // Null or empty HTML does nothing and leaves the container hidden. Otherwise the HTML is
        // wrapped in the stored info_template.html or, with no template stored, in a minimal body
        // tag with the default font, and loaded with the local web dir as base so relative
        // stylesheet and image paths resolve there.
        if (!TextUtils.isEmpty(html)) {
            String template = StorageManager.INSTANCE.readStoredText("info_template.html");

            // enable JavaScript support if we were provided with YouTube embed
            if (html.contains("\"ytplayer\"")) {
                // JavaScript stays enabled on this web view for later loads as well; this method
                // never turns it off.
                webView.getSettings().setJavaScriptEnabled(true);
            }

            if (TextUtils.isEmpty(template)) {
                StringBuilder builder = new StringBuilder();
                // Used only when the HTML has no body tag of its own; HTML already containing
                // <body is loaded as given, without this prefix or the embed style.
                builder.append("<body style=\"margin: 0; padding: 0\">" + FontUtils.getDefaultFontName());

                if (html.contains("\"ytplayer\"")) {
                    // Embed containers keep their ratio through padding: 56.25% of the width is
                    // 9/16 for 16:9 videos, and the ratio4x3 class uses 75% for 4:3.
                    builder.append("<style>.embed-container { position: relative; padding-bottom: 56.25%; height: 0; overflow: hidden; width: 100%; height: auto; } .embed-container iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%;} .embed-container.ratio4x3 { padding-bottom: 75%; }</style>");
                }

                if (!html.contains("<body")) {
                    builder.append(html);
                    builder.append("</body>");
                    html = builder.toString();
                }

            } else {
                // CONTENT receives the HTML, TITLE is emptied and EXTRA_CSS removes the body
                // margins; each replace changes every occurrence in the template.
                template = template.replace("${CONTENT}", html);
                template = template.replace("${TITLE}", "");
                webView.getSettings().setAllowFileAccess(true); // note: need this to load external stylesheet
                template = template.replace("${EXTRA_CSS}", "body {margin:0;padding:0}");
                html = template;
            }

            // avoid automatic scrolling after load() if page content height > screen height
            webPageLoading = true;
            webView.setVerticalScrollBarEnabled(false);

            // The container is made visible only here, so it stays hidden for items without HTML.
            View contentWrapper = getView().findViewById(containerId);
            contentWrapper.setVisibility(View.VISIBLE);

            webView.loadDataWithBaseURL(DetailFragment.getBaseUrl(), html, "text/html", "UTF-8", null);

            // Highlighting is queued right after the load; it returns at once when no searchTerm
            // is set.
            applyHighlightScript(webView);

            // The outer view must be a NestedScrollView; the client below reads its offset when
            // the page has finished.
            NestedScrollView scrollView = (NestedScrollView)getView();
            scrollView.getScrollY();

            webView.setWebViewClient(new BaseWebViewClient() {

                @Override
                public boolean handleUrl(WebView view, String url) {

                    Uri uri = Uri.parse(url);
                    if (url.startsWith("mailto")) {

                        MailTo mailTo = MailTo.parse(url);
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        emailIntent.putExtra(android.content.Intent.EXTRA_CC, mailTo.getCc());
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                        view.reload();

                    }
                    // call
                    else if (url.startsWith("tel")) {

                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    // market-uri
                    else if (url.startsWith("market")) {

                        startActivity(new Intent (Intent.ACTION_VIEW, uri));
                    }
                    // web link (relative --> same site, absolute --> external link)
                    else {
                        if (uri.isRelative()) {
                            // Example: a relative link docs/a.html becomes the app uri with
                            // path=/docs/a.html on the app's own schema and uriHostAbstracts host.
                            Uri resourceUri = Uri.parse(
                                    SymeVexCFApp.getInstance().uriSchema + "://" +
                                            SymeVexCFApp.getInstance().uriHostAbstracts + "?path=/" + uri.getPath());
                            DetailFragment.this.listener.openUri(resourceUri);
                        } else {
                            if (UriUtils.isFileScheme(uri.getScheme())) {
                                Uri trackingUri = UriUtils.urlOnlyTrackUri(url, "");
                                DetailFragment.this.listener.openUri(trackingUri);

                            } else {
                                DetailFragment.this.listener.openUri(uri);
                            }
                        }
                    }

                    return true;
                }

                // overcome problem where page loading will scroll back from saved to top position
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clearing webPageLoading lets the next restore reset scrollPosition. If
                    // loading left the scroll view at the top while an offset is still saved, the
                    // restore runs once more.
                    super.onPageFinished(view, url);

                    webPageLoading = false;

                    if (scrollView.getScrollY() <= 0) {
                        if (scrollPosition > 0) {
                            scrollToSavedPosition();
                        }
                    }
                }
            });
        }
    }

    protected void applyHighlightScript(WebView webView) {
        // Runs the highlight script from a string resource, followed by searchhi.process with the
        // escaped term, as a javascript: url. Backslashes are doubled before quotes are escaped;
        // the other order would double the backslash added for each quote. Example: it's becomes
        // it\'s and a\b becomes a\\b inside the single-quoted literal.
        if (TextUtils.isEmpty(searchTerm)) return;

        // escape the search term for use inside a JavaScript string literal
        String escapedTerm = searchTerm.replace("\\", "\\\\").replace("'", "\\'");

        String searchHiScript = getString(R.string.search_hightlight_script);
        searchHiScript += " searchhi.process('" + escapedTerm + "');";

        String url = "javascript: " + searchHiScript;

        // inject JavaScript code to hightlight search words
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

    }

    /**
     * Opens an internal browser to show the content of a web page.
     * @param uriString the resource URI
     */
    protected void openResourceUri(final String uriString) {
        // With the internal browser enabled the string goes through UriUtils.withHttp and opens
        // through the listener; otherwise request 13 gets the raw string under the key uri.
        if (SymeVexCFApp.getInstance().isInternalBrowserEnabled()) {
            String targetUrl = UriUtils.withHttp(uriString);
            listener.openUri(Uri.parse(targetUrl));

        } else {
            Bundle args = new Bundle();
            args.putString("uri", uriString);
            requestShow(13, args);
        }
    }

    /**
     * Removes every literal (0) before building the tel: uri, so +1 (0)23 45 becomes +1 23 45;
     * only that exact three-character sequence is dropped.
     */
    protected Intent createCallIntent(final String tel) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel.replaceAll("\\(0\\)", "")));
    }

    /**
     * The address is appended to mailto: as given; no subject or body is set.
     */
    protected Intent createMailIntent(final String mailto) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + mailto));
    }

    /**
     * Same (0) removal as createCallIntent, with the fax scheme.
     */
    protected Intent createFaxIntent(final String faxno) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("fax:" + faxno.replaceAll("\\(0\\)", "")));
    }

    protected void setFavoriteButton(final String title, final FlaggedItem item, View.OnClickListener listener) {

        // Editable items get the favorite icon for their current index and the click listener;
        // setting a listener also makes the button clickable, which updateFavoriteIcon checks
        // later. Non-editable items show no icon and stay unclickable, so later icon updates only
        // log a warning.
        favoriteButton.setText(title);
        if (item.isEditable()) {
            AppUtils.setDrawablesWithTint(favoriteButton, AppUtils.getFavoriteIcon(item, item.getIndex()), 0, 0, 0);
            favoriteButton.setOnClickListener(listener);

        } else {
            // don't show any icon and disable click
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favoriteButton.setOnClickListener(null);
            favoriteButton.setClickable(false);
        }
    }

    /**
     * Sets the favorite state and label for the toggle button.
     * @param title Label text for the button (e.g. "Add to Favorites")
     * @param item Entity, providing current state in rank
     * @param listener View.OnClickListener to attach to button
     * @see #updateFavoriteIcon
     */
    @Deprecated
    protected void setFavoriteButtonLegacy(final String title, final Exhibitable item, View.OnClickListener listener) {

        // Same rule keyed on isSelectable and getRank, paired with updateFavoriteIconLegacy.
        favoriteButton.setText(title);
        if (item.isSelectable()) {
            AppUtils.setDrawablesWithTint(favoriteButton, AppUtils.getFavoriteIconId(item, item.getRank()), 0, 0, 0);
            favoriteButton.setOnClickListener(listener);

        } else {
            // don't show any icon and disable click
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favoriteButton.setOnClickListener(null);
            favoriteButton.setClickable(false);
        }
    }

    protected void showItemImage(FlaggedItem item) {
        // The image is loaded by ItemImageTask, which receives the title view and the content
        // layout; a new task starts on each call.
        new ItemImageTask(titleView, contentLayout).execute(item);
    }

    @Deprecated
    protected void showEntityImage(BookmarkItem entity) {
        new BookmarkImageTask(titleView, contentLayout).execute(entity);
    }

    protected void loadGalleryImages(FlaggedItem item) {
        // The task asks for its container and gallery through these overrides, so it gets the
        // field values at the moment it calls them. onActivityResult calls this again after a
        // picture is added.
        new GalleryLoadTask() {

            @Override
            public ViewGroup getContainer() {
                return mediaContainer;
            }

            @Override
            public SymeVexCFGallery getGallery() {
                return gallery;
            }

        }.execute(item);
    }

    @Deprecated
    protected void loadGalleryImagesLegacy(BookmarkItem item) {
        // Legacy counterpart for BookmarkItem, used by onActivityResult when no sessionItem is
        // set.
        new BookmarkGalleryTask() {

            @Override
            public ViewGroup getContainer() {
                return mediaContainer;
            }

            @Override
            public SymeVexCFGallery getGallery() {
                return gallery;
            }

        }.execute(item);
    }

    protected void populateCategories(int containerId, List<Category> items) {

        // Rows are built only while the container is not yet visible; after the first call it is
        // visible, so repeated calls just apply the open state again and never add duplicates. The
        // toggle listener writes themesExpanded, which is saved and restored, so the list reopens
        // as the user left it.
        final LinearLayout listView     = (LinearLayout) rootView.findViewById(containerId);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final List<View> detailItemViewList = new ArrayList<View>();

        // The collapsing layout is looked up inside the container, whereas
        // populateCategoriesCollapsible takes its id separately.
        AutoCollapseLinearLayout autoCollapseLaout = (AutoCollapseLinearLayout)
                listView.findViewById(R.id.categories);

        autoCollapseLaout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggle(boolean newState) {
                themesExpanded = newState;
            }
        });

        if (listView.getVisibility() != View.VISIBLE) {

            int i = 0;
            for (Category category : items) {

                String title = category.getTitle();
                // Inflated with the container as parent only for layout params; addContentView
                // attaches it to the collapsing layout.
                View detailItemView = inflater.inflate(R.layout.category_list_item, listView, false);
                TextView textView = ((TextView)detailItemView.findViewById(R.id.text_view_text));
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                detailItemViewList.add(detailItemView);
                // get(i) is the view just added, because i counts the same categories as the list.
                autoCollapseLaout.addContentView(detailItemViewList.get(i));
                i++;
            }

            listView.setVisibility(View.VISIBLE);
        }

        autoCollapseLaout.setState(themesExpanded);
    }

    protected void populateCategoriesCollapsible(int containerId, int categoriesContainerId, List<Category> items) {

        // Same as populateCategories, except the collapsing layout is found in the root by its own
        // id and may lie outside the container.
        final LinearLayout listView     = (LinearLayout) rootView.findViewById(containerId);
        AutoCollapseLinearLayout autoCollapseLayout = (AutoCollapseLinearLayout)
                rootView.findViewById(categoriesContainerId);

        autoCollapseLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggle(boolean newState) {
                themesExpanded = newState;
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final List<View> detailItemViewList = new ArrayList<View>();

        if (listView.getVisibility() != View.VISIBLE) {
            int i = 0;
            for (Category category : items) {

                String title = category.getTitle();
                View detailItemView = inflater.inflate(R.layout.category_list_item, listView, false);
                TextView textView = ((TextView)detailItemView.findViewById(R.id.text_view_text));
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                detailItemViewList.add(detailItemView);
                autoCollapseLayout.addContentView(detailItemViewList.get(i));
                i++;
            }

            listView.setVisibility(View.VISIBLE);
        }

        autoCollapseLayout.setState(themesExpanded);

    }

    /**
     * Initializes the person list if any persons are involved.
     * @param inflater LayoutInflater
     * @param detailViewRoot root view holding the person list
     * @param itemLayoutId ID of the LinearLayout taking the persons
     * @param persons persons to show
     */
    protected void populatePersonList(LayoutInflater inflater, View detailViewRoot, int itemLayoutId,
                                      List<Person> persons) {
        // A null or empty list leaves the layout untouched. Otherwise the layout is cleared first,
        // so calling again rebuilds instead of appending.
        if (persons == null || persons.isEmpty()) return;

        LinearLayout itemLayout = detailViewRoot.findViewById(itemLayoutId);
        itemLayout.removeAllViews();
        itemLayout.setVisibility(View.VISIBLE);

        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < persons.size(); i++) {

            Person currPerson = persons.get(i);
            // A header is added the first time a type appears; types only remembers which singular
            // texts already have one. Headers fit only when persons of one type are adjacent: the
            // plural check looks at the next person alone, and a person whose type came earlier
            // gets no new header. Example: [type A, type A, type B] gives A's plural header, two
            // rows, B's singular header, one row.
            if (types.isEmpty() || !types.contains(currPerson.getSingularText())) {

                types.add(currPerson.getSingularText());
                SectionHeaderView headerView = new SectionHeaderView(detailViewRoot.getContext());
                headerView.setDividerLine(true);
                // 16 dp in pixels for this screen, for example 32 px at density 2.
                int padding = DisplayUtils.dpToPx(16);
                headerView.setHeaderPadding(padding, 0, padding, 0);

                // section header tells if there is more than only singular entry
                if (persons.size() > i + 1 && persons.get(i + 1).getSingularText()
                        .equals(currPerson.getSingularText())) {
                    headerView.setText(currPerson.getPluralText());

                } else {
                    headerView.setText(currPerson.getSingularText());
                }
                itemLayout.addView(headerView);
            }

            DetailItemView itemView = new DetailItemView(inflater, itemLayout, getResources());

            String title = currPerson.getDisplayName();
            itemView.setTexts(title, currPerson.getPosition(), currPerson.getCompany());

            String entityLogo = currPerson.getPicture();
            // Pictures starting with http load through Glide with the default person icon as
            // placeholder. Any other value is looked up as a local person file, with the default
            // icon when no file is found.
            if (entityLogo != null && entityLogo.startsWith("http")) {
                ImageView dest =  itemView.getLeftImage();
                itemView.setLeftImageResource(R.drawable.person);
                Glide.with(dest)
                        .load(entityLogo)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .placeholder(R.drawable.person))
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                // A failure is only logged, and only when there was a model to
                                // load; returning false leaves the failure to Glide's own
                                // handling.
                                String errorMsg = "";
                                if (model != null) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        errorMsg = e.getMessage();
                                    }
                                    AppLogger.info("Glide onLoadFailed in initPersonList " + errorMsg);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // Sets a transparent color filter so the loaded photo is not
                                // tinted; returning false lets Glide set the drawable itself.
                                dest.setColorFilter(Color.TRANSPARENT);
                                return false;
                            }
                        })
                        .into(dest);

            } else {
                File imgFile = StorageManager.INSTANCE.getPersonFile(entityLogo);
                if (imgFile != null) {
                    itemView.setLeftScaleType(ImageView.ScaleType.CENTER_CROP).setLeftImageFile(imgFile);
                } else {
                    itemView.setLeftImageResource(R.drawable.person);
                }
            }

            View personItemView = itemView.getView();
            personItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PERSONEN rows open the person detail; matchmaking persons keep their own route.
                    Uri personUri = currPerson instanceof app.model4.Person ? UriUtils.uriForItem(currPerson)
                            : UriUtils.idUri(SymeVexCFApp.getInstance().uriHostPerson, currPerson.getId());
                    listener.openUri(personUri);

                }
            });

            itemLayout.addView(personItemView);
        }
    }

    private TextView findDownloadButton(Resource item) {
        // Searches the rows built by populateDownloadButtons for the one whose tag equals the
        // resource and returns its label. Returns null when the container is missing or no row
        // matches, for example after the list was rebuilt with other resources.
        if (thumbnailContainer != null) for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View rowView = thumbnailContainer.getChildAt(i);
            if (rowView.getTag().equals(item)) {
                return (TextView)rowView.findViewById(R.id.component_detail_btn);
                
            }
        }
        return null;
    }

    void populateDownloadButtons(final LayoutInflater inflater) {

        // Rebuilds the container from downloadItems, one row per resource. It returns early,
        // leaving the container as it was, when there is nothing to show or no container.
        if (downloadItems == null || downloadItems.isEmpty()) return;

        if (thumbnailContainer == null) return;

        thumbnailContainer.removeAllViews();

        for (final Resource item : downloadItems) {

            // Inflated without a parent, so the layout params from the row's root tag are not
            // applied; addView gives it the container's default params.
            View rowView = inflater.inflate(R.layout.component_detail_button_thumbnail, null);
            TextView btn = (TextView)rowView.findViewById(R.id.component_detail_btn);
            ImageView thumbView = (ImageView)rowView.findViewById(R.id.component_detail_thumbnail);
            Drawable resIcon = getResources().getDrawable(R.drawable.icon_resource);
            updateDownloadLabel(item, btn);
            File thumb = StorageManager.INSTANCE.getThumbnailFile(item.getThumbnail());
            // The thumbnail is decoded as if drawn for 160 dpi and scaled to the screen, so 80 px
            // on a 320 dpi screen becomes 160 px. An unreadable file leaves the thumbnail empty.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inDither = false;
            options.inTargetDensity = DisplayUtils.getDensityDpi();
            options.inScaled = true;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            Bitmap bitmap = BitmapFactory.decodeFile(thumb.getAbsolutePath(), options);
            if (bitmap != null) {
                BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
                thumbView.setImageDrawable(dr);
            } else {
                thumbView.setImageDrawable(null);
            }
            btn.setCompoundDrawablesWithIntrinsicBounds(resIcon, null, null, null);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // A file already on disk goes straight to startDownload, where DownloadTask
                    // skips the fetch and opens it. Otherwise the confirmation dialog with id 28
                    // appears, unless the downloadResource preference is non-empty, which that
                    // dialog's checkbox sets.
                    if (item.isFileAvailable()) {
                        startDownload(item);

                    } else {
                        String key = "downloadResource";
                        String flag = SymeVexCFApp.getInstance().getStringPrefs(key);
                        if (TextUtils.isEmpty(flag)) {
                            Bundle args = new Bundle();
                            args.putSerializable("download", item);
                            requestShow(28, args);
                        } else {
                            startDownload(item);
                        }
                    }
                }
            });
            btn.setVisibility(View.VISIBLE);
            // The tag lets findDownloadButton, and through it DownloadTask, find this row again
            // for the same resource.
            rowView.setTag(item);

            thumbnailContainer.addView(rowView);
        }
        thumbnailContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the download button label with size and download state.
     */
    private void updateDownloadLabel(Resource item, TextView btn) {
        // Builds title, size and state, for example Brochure (<size> - <downloaded>) once the file
        // exists and Brochure (<size>) before. With a null btn the row is searched by tag; if none
        // matches nothing changes.
        boolean fileAvailable = item.isFileAvailable();
        String title = item.getTitle() + " (" + AppUtils.formatFileSize(Integer.toString(item.getSize()));
        String suffix = ")";
        if (fileAvailable) title += " - " + getString(R.string.downloaded);
        title += suffix;

        if (btn == null) {
            btn = findDownloadButton(item);
        }
        if (btn != null) {
            btn.setText(title);
        }
    }

    /**
     * Starts download process for an attachment.
     */
    private void startDownload(Resource item) {
        // From Android Q on the download starts at once. Below it the resource waits in
        // pendingDownload while write storage is requested, and onPermissionGranted with code 7
        // starts it. Only one download can wait; a second tap before the answer replaces the
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage with no write access required
            new DownloadTask().execute(item);

        } else {
            // permission required
            pendingDownload = item;
            PermissionHelper.requestWriteStorage(this, R.string.permission_desc_download);
        }
    }

    /**
     * Creates a temporary image file and starts the camera to fill it.
     */
    private void saveToTempFile() {
        // The path is stored before the camera starts, so onActivityResult can find the file and
        // onSaveInstanceState can keep it if the activity is recreated meanwhile. An IOException
        // while creating the file is logged and no camera starts.
        try {
            File file = StorageManager.INSTANCE.getMediaFile(getFileName(), false);
            pendingFilePath = file.getAbsolutePath();
            ContactIntents.takePicture(this, file);
        } catch (IOException e) {
            AppLogger.error(e);
        }
    }

    /**
     * Populate lecture session items
     * @param linearLayout Layout holding the items
     */
    protected void populateSessionList(LinearLayout linearLayout,
                                       List<Talk> items, int recHeadId, int nonrecHeadId) {

        // A null or empty list hides the layout. Rows are added only while the layout has no
        // children, so a second call shows the existing rows without duplicates. The two string
        // resources are passed to TalkGroup.groupTalks, and each returned entry gives one header
        // followed by its talks.
        if (items == null || items.isEmpty()) {
            linearLayout.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // add all sessions only for fresh view, but not if we get called double (orientation)
        if (linearLayout.getChildCount() == 0) {

            Iterator iterator = TalkGroup.groupTalks(items, getString(recHeadId), getString(nonrecHeadId)).iterator();
            while (iterator.hasNext()) {
                Map.Entry talkGroupEntry = (Map.Entry<TalkGroup, List<Talk>>) iterator.next();
                TalkGroup group = (TalkGroup) talkGroupEntry.getKey();
                final List<Talk> talks = (List<Talk>) talkGroupEntry.getValue();

                SectionHeaderView headerView = new SectionHeaderView(getContext());
                // A group with exactly one talk gets the singular text, any other size the plural.
                headerView.setText(talks.size() == 1 ? group.getSingularText() : group.getPluralText());
                headerView.setDividerLine(true);
                linearLayout.addView(headerView);

                for (int i = 0; i < talks.size(); i++) {
                    final Talk talk = talks.get(i);
                    View view = inflater.inflate(R.layout.person_details_session_item, linearLayout,
                            false);

                    ImageView favBt = (ImageView) view.findViewById(R.id.session_item_fav);

                    Button titleBt = (Button) view.findViewById(R.id.session_item_title);

                    // sessions imported without fav/editable must apppear flat and without button
                    if (!talk.isEditable()) {

                        favBt.setVisibility(View.GONE);
                        titleBt.setPadding(DisplayUtils.dpToPx(18), 0, 0, 0);

                    } else {

                        favBt.setTag(talk);
                        // The icon shows the current index; tapping saves the talk and redraws the
                        // icon from the flags that save() returns.
                        favBt.setImageResource(AppUtils.getFavoriteIcon(talk, talk.getIndex()));
                        favBt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int flags = talk.save();
                                int id = AppUtils.getFavoriteIcon(talk, flags);
                                ((ImageView) view).setImageResource(id);
                            }
                        });
                    }

                    // Talks with flag 16 get the premium list color behind the title.
                    if (talk.hasFlag(16)) {
                        titleBt.setBackgroundColor(AppSettings.getPremiumListColor());
                    }

                    Button timeBt = (Button) view.findViewById(R.id.session_item_time);

                    titleBt.setText(talk.getTitle());

                    String sessionRange = AppUtils.formatDateRangeWithDate(talk.getStartDate(), talk.getEndDate());

                    // Cancelled takes precedence over time changed. Both strings are parsed as
                    // HTML, and the time-changed text embeds the formatted range.
                    if (talk.hasCancelledFlag()) {
                        timeBt.setText(Html.fromHtml(getString(R.string.cancelled)));
                    } else if (talk.hasTimeChangedFlag()) {
                        timeBt.setText(Html.fromHtml(getString(R.string.time_changed, sessionRange)));
                    } else {
                        timeBt.setText(sessionRange);
                    }

                    titleBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the title opens the talk's own detail uri; tapping the time
                            // exports the talk.
                            Uri sessionUri = UriUtils.uriForItem(talk);
                            listener.openUri(sessionUri);
                        }
                    });

                    timeBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactIntents.exportTalk(getActivity(), talk);
                        }
                    });

                    linearLayout.addView(view);

                    // add section dividers
                    if (i != talks.size() - 1) {
                        view.findViewById(R.id.session_item_divider).setVisibility(View.VISIBLE);
                    }

                }
            }
        }
        linearLayout.setVisibility(View.VISIBLE);
    }

    protected TextView createHeaderTextView(Context context, String headerText, int color) {
        // Horizontal padding is 16 times the display density, e.g. 48 px at density 3; the cast
        // drops any fraction.
        TextView view = new TextView(context);
        float density = SymeVexCFApp.getInstance().getDisplayMetrics().density;
        int hpadding = (int) (16 * density);
        view.setText(headerText);
        view.setTextColor(color);
        view.setPadding(hpadding, 0, hpadding, 0);
        return view;
    }

    /**
     * Sets text and click listener of a button of the view and shows it if the text is not empty.
     * @return the button, or null if not found
     */
    protected Button setupButton(String text, int buttonId, View.OnClickListener clickListener) {
        // Empty text leaves the button's visibility and listener untouched, so a button hidden in
        // the layout stays hidden, yet it is still returned. getView() must already exist.
        Button button = (Button) getView().findViewById(buttonId);
        if (button == null) {
            return null;
        }
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
            button.setOnClickListener(clickListener);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    /**
     * A null logoFile only makes the view visible. With a non-empty base url from getLogoBaseUrl
     * the logo is fetched by file name through Glide, showing the local file meanwhile; otherwise
     * the local file is decoded directly.
     */
    protected void setupLogo(View rootView, ImageView logo, File logoFile, String timestamp, boolean fullWidth) {
        // ensure visibility for inner menu toggling
        logo.setVisibility(View.VISIBLE);

        // if an existing value was specified, try loading it first
        if (logoFile != null) {
            String baseUrl = getLogoBaseUrl();
            if (baseUrl != null && baseUrl.length() > 0) {
                loadLogoWithGlide(rootView, logo, baseUrl, logoFile, timestamp, fullWidth);

            } else {
                setLogoFromFile(logo, logoFile, fullWidth);
            }
        }
    }

    /**
     * Always full width and never fetched remotely; a null file only makes the view visible.
     */
    protected void showLogo(ImageView logo, File logoFile) {
        // ensure visibility for inner menu toggling
        logo.setVisibility(View.VISIBLE);

        // if an existing value was specified, try loading it first
        if (logoFile != null) {
            setLogoFromFileFullWidth(logo, logoFile);
        }
    }

    protected String buildLogoUrl(String fileName, String logoUrl, String timestamp) {
        // Adds a missing slash and an optional ts query. Example: base images, file logo.png and
        // timestamp 5 give images/logo.png?ts=5; an empty timestamp gives images/logo.png. A
        // changed timestamp gives a different url and so a different Glide cache entry. logoUrl
        // must not be null.
        String base = logoUrl;
        if (!base.endsWith("/")) {
            base += "/";
        }

        String ts = "";
        if (!TextUtils.isEmpty(timestamp)) {
            ts = "?ts=" + timestamp;
        }
        return base + fileName + ts;
    }

    protected void loadLogoWithGlide(View n, ImageView l, String logoUrl, File logoFile,
                                     String timestamp,
                                     boolean fullWidth) {
        // n is the view holding the progress bar and l the logo view. On start the bar shows and
        // the local file is displayed; when the download arrives it replaces the local image and
        // the bar is gone. On failure the bar turns invisible, still taking its space, and the
        // local image stays.
        Glide.with(this)
                .asFile()
                .load(buildLogoUrl(logoFile.getName(), logoUrl, timestamp))
                .into(new com.bumptech.glide.request.target.SimpleTarget<File>() {

                    @Override
                    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> glideAnimation) {
                        setLogoFromFile(l, resource, fullWidth);
                        n.findViewById(R.id.details_logo_progressbar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        n.findViewById(R.id.details_logo_progressbar).setVisibility(View.VISIBLE);
                        setLogoFromFile(l, logoFile, fullWidth);
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        n.findViewById(R.id.details_logo_progressbar).setVisibility(View.INVISIBLE);
                    }
                });
    }

    void setLogoFromFileFullWidth(ImageView logo, File pDefaultIcon) {
        setLogoFromFile(logo, pDefaultIcon, true);
    }

    void setLogoFromFile(ImageView logo, File pDefaultIcon, boolean fullWidth) {
        // A file that cannot be decoded gives null, which keeps the view's previous image.
        Bitmap logoBitmap = decodeBitmapFile(pDefaultIcon);
        setLogoBitmap(logo, logoBitmap, fullWidth);
    }

    void setLogoBitmapFullWidth(ImageView logo, Bitmap logoBitmap) {
        setLogoBitmap(logo, logoBitmap, true);
    }

    void setLogoBitmap(ImageView logo, Bitmap logoBitmap, boolean fullWidth) {
        // A null bitmap keeps whatever the view showed, but fullWidth still applies. Full width
        // means LinearLayout params matching the parent with 15 px side margins, raw pixels rather
        // than dp; any exception while setting them is logged.
        Log.d("DetailsFragment", "setLogoBitmap " + logo + " " + logoBitmap);
        if (logoBitmap != null) {
            logo.setImageBitmap(logoBitmap);
        }

        if (fullWidth) {
            try {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(15, 0, 15, 0);
                logo.setLayoutParams(lp);
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }
    }

    protected Bitmap decodeBitmapFile(File pImgFile) {
        // Decodes the file once at its stored size. A bitmap under 300 wide and under 200 high is
        // decoded again as if made for high density (240 dpi) and scaled to the screen, so a 150
        // by 60 logo on a 480 dpi screen becomes 300 by 120. An IOException returns null.
        Bitmap logoImage = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inDither = false;

        try {
            InputStream fis = pImgFile.toURI().toURL().openStream();
            logoImage = BitmapFactory.decodeStream(fis, null, options);

            if (logoImage != null && logoImage.getHeight() < 200 && logoImage.getWidth() < 300) {
                options.inTargetDensity = DisplayUtils.getDensityDpi();
                options.inScaled = true;
                options.inDensity = DisplayMetrics.DENSITY_HIGH;
                fis = pImgFile.toURI().toURL().openStream();
                logoImage = BitmapFactory.decodeStream(fis, null, options);
            }


        } catch (IOException e) {
            AppLogger.error(this.getClass().getName(), e);
            return null;
        }
        return logoImage;
    }

    protected void showMapsDialog(final String address) {
        // Nothing happens when maps are disabled. On yes a geo uri with the address as query is
        // opened, and a toast appears if no app handles it; the address goes into the uri as
        // given.
        if (ContactIntents.isMapsDisabled()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.open_google_maps))
                .setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + address));

                        try {
                            builder.getContext().startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.google_maps_unavailable, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Base url for remote logos; null here makes setupLogo decode only the local file.
     */
    protected String getLogoBaseUrl() {
        // to be overridden by subclasses
        return null;
    }

    /**
     * Used by the stand links as map hint; null or empty opens the plain stand uri instead.
     */
    protected String getTimestamp() {
        // to be overridden by subclasses if required
        return null;
    }

    /**
     * Lets subclasses style the stand button text; populateStandLinks passes the text after its
     * space joining.
     */
    protected Spanned formatStandTitle(Stand2 booth, String title) {
        // plain text by default
        return new SpannedString(title);
    }

    /**
     * @param masterContainer   The GridView for the stands
     * @param data              Object holding the stand information
     * @param inflater          Layout inflater object
     */
    @Deprecated
    protected boolean populateStandLinksDefault(TableLayout masterContainer, HasPlaces data,
                                                LayoutInflater inflater) {
        // Same as populateStandLinksLegacy without an entity text, so every stand shows its own
        // label.
        return populateStandLinksLegacy(masterContainer, data, inflater, null);
    }

    /**
     * Initializes the grid view with stand related data
     * @param masterContainer   GridView
     * @param entry             MultiValueItem
     * @param inflater          Layout inflater object
     * @param entityText        Stand Text or null is not available
     */
    protected boolean populateStandLinks(TableLayout masterContainer, final MultiValueItem entry,
                                                 LayoutInflater inflater, final String entityText) {

        // Adds one row per stand, sorted by NaturalStringComparator on the stand strings, and
        // returns true; with no stands the table hides and false is returned. Each row holds a
        // stand button that opens the stand on its map and, unless the localization is BOOTH or
        // NONE or the stand has flag 1, a second button that starts routing or marks the position.
        List<Stand2> exhibits = entry.loadEntries();

        if (exhibits != null && (exhibits.size() > 0)) {

            NaturalStringComparator comparator = new NaturalStringComparator();
            Collections.sort(exhibits, new Comparator<Stand2>() {
                @Override
                public int compare(Stand2 e1, Stand2 e2) {
                    return comparator.compare(e1.toString(), e2.toString());
                }
            });

            // Read once before the loop, so every row uses the same localization.
            AppConstants.MapLocalization localization = SymeVexCFApp.getInstance().getMapLocalization();

            // list of stands exists
            for (Stand2 stand : exhibits) {

                // read the map associated to the stand
                final FloorPlan floorPlan = AppDatabase.INSTANCE.findMapByBooth(stand.getId());

                // Read per row at build time; the click listeners use this value, not the setting
                // at tap time.
                final boolean navigation = AppSettings.isMapRoutingEnabled();

                LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.row_detail_view_stand_link,
                        null);
                Button standLocButton = (Button) rowLayout.findViewById(R.id.details_stand_location_bt);
                standLocButton.setVisibility(View.VISIBLE);

                String text;
                if (exhibits.size() == 1 && !TextUtils.isEmpty(entityText)) {
                    // in case there is just one stand associated with the item, display more than only the STAND.
                    text = entityText;
                } else {
                    text = stand.toString();
                }

                // Parts separated by non-breaking spaces are joined with one plain space in the
                // middle, giving the text a single break point. Example: Hall NBSP A NBSP Stand
                // NBSP 5 has 4 parts; the plain space follows the second, giving Hall NBSP A,
                // space, Stand NBSP 5, and a non-breaking space is also appended after the last
                // part. Texts with an odd number of parts, including those without any
                // non-breaking space, stay unchanged.
                String [] splitted = text.split("\u00A0");
                if (splitted != null && (splitted.length % 2 == 0)) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < splitted.length; i++) {
                        b.append(splitted[i]);
                        // plain space in the middle - else a non-breaking space
                        if (i + 1 == splitted.length / 2) b.append(" ");
                        else if (i < splitted.length) b.append("\u00A0");
                    }
                    text = b.toString();
                }
                standLocButton.setText(formatStandTitle(stand, text));

                // store stand in button to be used as hint on eventual map display
                standLocButton.setTag(stand);

                standLocButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Stand2 currStand = (Stand2) v.getTag();
                        // floorPlan comes from findMapByBooth at build time; a non-empty id means
                        // the stand lies on a map. A non-empty getTimestamp value goes into the
                        // uri as hint.
                        if (!TextUtils.isEmpty(floorPlan.getId())) {
                            String hint = getTimestamp();
                            if (TextUtils.isEmpty(hint)) {
                                listener.openUri(UriUtils.standUri(currStand.getId()));
                            } else {
                                listener.openUri(UriUtils.standMapHintUri(currStand.getId(), hint));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                Button setLocationButton = (Button)rowLayout.findViewById(R.id.details_set_location_bt);
                // no location button for booth or missing map localization or flagged stands
                if (localization == AppConstants.MapLocalization.BOOTH
                        || localization == AppConstants.MapLocalization.NONE
                        || stand.hasFlag(1)) {

                    // Weights 1 and 0 let the stand button take the whole row once the location
                    // button is gone.
                    standLocButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

                    setLocationButton.setVisibility(View.GONE);

                } else {
                    // add drawables depending on text
                    int id = navigation ? R.string.start_navigation_text : R.string.i_am_here_text;
                    setLocationButton.setText(id);

                    int drawableId = navigation ? R.drawable.icon_routing : R.drawable.icon_youarehere;
                    AppUtils.setDrawablesWithTint(setLocationButton, drawableId, 0, 0, 0);
                    setLocationButton.setVisibility(View.VISIBLE);
                }

                setLocationButton.setTag(stand);
                setLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Stand2 currStand = (Stand2) v.getTag();
                        // With routing on, the route is marked for restart and this stand becomes
                        // the selected point; otherwise the map moves to the stand. Both then open
                        // the route map's root node with the floor plan title.
                        if (!TextUtils.isEmpty(floorPlan.getId())) {

                            // set current booth as startPoint for navigation or display on map
                            if (navigation) {
                                RouteMapManager.getInstance().setNeedsRestart();
                                RouteMapManager.getInstance().selectPoint(currStand.getId(), entry);
                            } else {
                                // go to specific stand
                                RouteMapManager.getInstance().navigateTo(currStand.getId());
                            }

                            listener.openUri(UriUtils.bookmarkUri(RouteMapManager.getInstance().getRootNode().getId(),
                                    floorPlan.getTitle()));
                        } else {
                            Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // add the button
                masterContainer.addView(rowLayout);
            }
            return true;

        } else {
            // hide layout
            masterContainer.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Initializes the grid view with stand links. In case, the param entityText is not empty and there is
     * only one stand, the stand button displays it instead of the stand identification.
     * @param masterContainer Master container holding a ScrollView
     * @param data Object with data for source Data
     * @param inflater LayoutInflater to fill the view container
     * @param entityText Stand Text or null is not available
     */
    @Deprecated
    protected boolean populateStandLinksLegacy(TableLayout masterContainer, final HasPlaces data,
                                                LayoutInflater inflater, final String entityText) {

        // Same rows as populateStandLinks for HasPlaces data, sorted by sort order first and by
        // NaturalStringComparator on the strings only when sort orders are equal. The text is set
        // without formatStandTitle, and routing selects the point together with the whole data
        // object.
        List<Exhibit> exhibits = data.getPlaces();
        if (exhibits != null && (exhibits.size() > 0)) {
            NaturalStringComparator comparator = new NaturalStringComparator();
            Collections.sort(exhibits, new Comparator<Exhibit>() {
                @Override
                public int compare(Exhibit e1, Exhibit e2) {
                    int sort = e1.getSortOrder().compareTo(e2.getSortOrder());
                    if (sort == 0) {
                        sort = comparator.compare(e1.toString(), e2.toString());
                    }
                    return sort;
                }
            });

            AppConstants.MapLocalization localization = SymeVexCFApp.getInstance().getMapLocalization();

            // list of stands exists
            for (Exhibit exhibit: exhibits) {

                // read the map associated to the stand
                final FloorPlan floorPlan = AppDatabase.INSTANCE.findMapByBooth(exhibit.getId());

                final boolean navigation = AppSettings.isMapRoutingEnabled();

                LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.row_detail_view_stand_link,
                        null);
                Button standLocButton = (Button) rowLayout.findViewById(R.id.details_stand_location_bt);
                standLocButton.setVisibility(View.VISIBLE);


                String text;
                if (exhibits.size() == 1 && !TextUtils.isEmpty(entityText)) {
                    text = entityText;
                } else {
                    text = exhibit.toString();
                }

                String [] splitted = text.split("\u00A0");
                // Same middle-space joining as populateStandLinks; a text without non-breaking
                // spaces has one part and stays unchanged.
                if (splitted.length % 2 == 0) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < splitted.length; i++) {
                        b.append(splitted[i]);
                        // plain space in the middle - else a non-breaking space
                        if (i + 1 == splitted.length / 2) b.append(" ");
                        else if (i < splitted.length) b.append("\u00A0");
                    }
                    text = b.toString();
                }
                standLocButton.setText(text);

                // store stand in button to be used as hint on eventual map display
                standLocButton.setTag(exhibit);

                standLocButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Exhibit currStand = (Exhibit) v.getTag();
                        if (!TextUtils.isEmpty(floorPlan.getId())) {
                            String hint = getTimestamp();
                            if (TextUtils.isEmpty(hint)) {
                                listener.openUri(UriUtils.standUri(currStand.getId()));
                            } else {
                                listener.openUri(UriUtils.standMapHintUri(currStand.getId(), hint));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                Button setLocationButton = (Button)rowLayout.findViewById(R.id.details_set_location_bt);
                // no location button for booth or missing map localization or flagged stands
                if (localization == AppConstants.MapLocalization.BOOTH
                        || localization == AppConstants.MapLocalization.NONE
                        || exhibit.hasFlag(1)) {

                    standLocButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

                    setLocationButton.setVisibility(View.GONE);

                } else {
                    // add drawables depending on text
                    int id = navigation ? R.string.start_navigation_text : R.string.i_am_here_text;
                    setLocationButton.setText(id);

                    int drawableId = navigation ? R.drawable.icon_routing : R.drawable.icon_youarehere;
                    AppUtils.setDrawablesWithTint(setLocationButton, drawableId, 0, 0, 0);
                    setLocationButton.setVisibility(View.VISIBLE);
                }

                setLocationButton.setTag(exhibit);
                setLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Exhibit currStand = (Exhibit) v.getTag();
                        if (!TextUtils.isEmpty(floorPlan.getId())) {

                            // set current booth as startPoint for navigation or display on map
                            if (navigation) {
                                RouteMapManager.getInstance().setNeedsRestart();
                                RouteMapManager.getInstance().selectPoint(currStand.getId(), data);
                            } else {
                                // go to specific stand
                                RouteMapManager.getInstance().navigateTo(currStand.getId());
                            }

                            listener.openUri(UriUtils.bookmarkUri(RouteMapManager.getInstance().getRootNode().getId(),
                                    floorPlan.getTitle()));
                        } else {
                            Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // add the button
                masterContainer.addView(rowLayout);
            }
            return true;

        } else {
            // hide layout - can be used by subclasses
            masterContainer.setVisibility(View.GONE);
            return false;
        }
    }

    protected void updateFavoriteIcon(FlaggedItem item, Integer rank) {
        // Clickability stands for favorable here, as set by setFavoriteButton; for other items
        // only a warning is logged. rank goes straight to getFavoriteIcon, so callers pass the new
        // index after a change.
        if (favoriteButton.isClickable()) {
            AppUtils.setDrawablesWithTint(favoriteButton, AppUtils.getFavoriteIcon(item, rank), 0, 0, 0);

        } else {
            AppLogger.warn("setting fav status on non-favorable entity");
        }
    }

    /**
     * Updates the state of the favorites associated with the detail item.
     * @param rank Updated rank value
     * @see #setFavoriteButton
     */
    @Deprecated
    protected void updateFavoriteIconLegacy(Exhibitable item, Integer rank) {
        // Legacy counterpart relying on setFavoriteButtonLegacy, with the icon from
        // getFavoriteIconId.
        if (favoriteButton.isClickable()) {
            AppUtils.setDrawablesWithTint(favoriteButton, AppUtils.getFavoriteIconId(item, rank), 0, 0, 0);

        } else {
            AppLogger.warn("setting fav status on non-favorable entity");
        }
    }

    protected void scrollToSavedPosition() {

        // Only positive offsets are restored. The scroll is posted to the current thread's queue
        // so it runs after the pending layout; scrollPosition is then cleared unless a page is
        // still loading, in which case onPageFinished can call this again.
        if (scrollPosition > 0) {

            NestedScrollView scrollView = (NestedScrollView) getView();
            if (scrollView != null) {

                // can't scroll yet - restore after content view has been created
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.scrollToPosition(scrollView, layoutListener, 0, scrollPosition);

                        // don't reset if we have the intention to load directly after scrolling (webView)
                        if (!webPageLoading) {
                            scrollPosition = -1;
                        }
                    }
                });
            }
        }
    }

    private int getTopInRoot(View v) {
        // Adds getTop up the parent chain until a direct child of rootView, giving the offset
        // inside the scroll content. Example: top 40 inside a child placed at 100 gives 140. v
        // must lie inside rootView.
        if (v == null) return 0;

        if (v.getParent() == rootView) {
            return v.getTop();
        }
        else return v.getTop() + getTopInRoot((View)v.getParent());
    }

    private int getBottomInRoot(View v) {
        // Bottom of v plus the top offsets of its ancestors: bottom 80 inside a child placed at
        // 100 gives 180, the scroll offset past which the view has left the top edge.
        if (v == null) return 0;

        if (v.getParent() == rootView) {
            return v.getBottom();
        }
        else return v.getBottom() + getTopInRoot((View)v.getParent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the saved offset (only when the root is a NestedScrollView), the theme group
        // map, the category state and the pending camera path before any view is populated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(scrollYKey)) {
                if (rootView instanceof NestedScrollView) {
                    scrollPosition = savedInstanceState.getInt(scrollYKey);
                }
            }
            if (savedInstanceState.containsKey(merchgroupKey)) {
                Serializable s = savedInstanceState.getSerializable(merchgroupKey);
                // A value of any other type is ignored and the empty map stays.
                if (s != null && s instanceof HashMap) {
                    merchgroupExpandedMap = (HashMap<String, Boolean>)s;
                }
            }
            if (savedInstanceState.containsKey(themesKey)) {
                themesExpanded = savedInstanceState.getBoolean(themesKey);
            }

            pendingFilePath = savedInstanceState.getString(lastFileKey);
        }

        // The child hidden here is shown again by refreshUi.
        if (isReady()) {
            ((ViewGroup)rootView).getChildAt(0).setVisibility(View.GONE);
        }

        // detail subclasses with separate title exclude the content title on detail view
        if (summaryView != null && title == null && rootView instanceof NestedScrollView) {
            final NestedScrollView scrollView = (NestedScrollView)rootView;
            // Starts collapsed because the summary is visible at first and the toolbar title
            // empty.
            summaryCollapsed = true;

            // Sets the toolbar title to the summary text once the scroll passes the bottom of the
            // summary, and clears it when scrolling back. The summaryCollapsed flag makes sure
            // setTitle is only called when that state actually changes.
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Example: with the summary bottom at 180, scrolling to 181 sets the title to
                    // the summary text, and scrolling back to 180 clears it.
                    if (summaryCollapsed) {
                        if (scrollY > getBottomInRoot(summaryView)) {
                            summaryCollapsed = false;
                            setTitle(summaryView.getText().toString());
                        }
                    }
                    else if (scrollY <= getBottomInRoot(summaryView)) {
                        summaryCollapsed = true;
                        setTitle("");
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The offset is saved only for a NestedScrollView root, matching the check on restore; an
        // empty camera path is not written, so restore reads null.
        super.onSaveInstanceState(outState);
        if (getView() instanceof NestedScrollView) {
            outState.putInt(scrollYKey, ((NestedScrollView)getView()).getScrollY());
        }

        // include last file temp name to be used when returning from the camera
        if (!TextUtils.isEmpty(pendingFilePath)) {
            outState.putString(lastFileKey, pendingFilePath);
        }
        // remember last open state of merchandise groups
        outState.putSerializable(merchgroupKey, merchgroupExpandedMap);
        // remember last open state of themes list
        outState.putBoolean(themesKey, themesExpanded);
    }

    /**
     * Fills a container with buttons for the social links of an item.
     * @param detailViewRoot root view, hidden if there are no links
     * @param containerid   ID of the container view for the button views, or 0 to use the root
     * @param item          item providing the social links
     * @param inflater      LayoutInflater to create the buttons
     */
    protected void populateSocialButtons( ViewGroup detailViewRoot,
                                         int containerid,
                                         HasMedia item,
                                         LayoutInflater inflater) {

        // With no links the whole root hides. A positive containerid selects the child that takes
        // the buttons, 0 uses the root itself. Links of type INVALID are skipped, yet the root is
        // shown even when every link was skipped.
        List<SocialLink> pSLArray = item.getMedia();

        if (pSLArray == null || pSLArray.isEmpty()) {
            detailViewRoot.setVisibility(View.GONE);
            return;
        }

        // share related subviews
        ViewGroup shareLayout = detailViewRoot;
        if (containerid > 0) {
            shareLayout = (ViewGroup) detailViewRoot.findViewById(containerid);
        }

        for (SocialLink slData : pSLArray) {

            SocialLink.SocialType type = slData.getType();
            if (type == SocialLink.SocialType.INVALID) continue; // skip if invalid url

            ImageButton imgBbutton = (ImageButton)inflater.inflate(R.layout.button_detail_social_entry, null);
            imgBbutton.setVisibility(View.VISIBLE);
            imgBbutton.setTag(slData);

            int iconId;

            // Any type without its own case gets the generic icon asocial_icon_b.
            switch (type) {

                case TWITTER:
                    iconId = R.drawable.asocial_icon_t;
                    break;

                case FACEBOOK:
                    iconId = R.drawable.asocial_icon_f;
                    break;

                case YOUTUBE:
                    iconId = R.drawable.asocial_icon_y;
                    break;

                case XING:
                    iconId = R.drawable.asocial_icon_x;
                    break;

                case INSTAGRAM:
                    iconId = R.drawable.asocial_icon_i;
                    break;

                case LINKEDIN:
                    iconId = R.drawable.asocial_icon_l;
                    break;

                case PINTEREST:
                    iconId = R.drawable.asocial_icon_p;
                    break;

                case FLICKR:
                    iconId = R.drawable.asocial_icon_r;
                    break;

                case GOOGLEPLUS:
                    iconId = R.drawable.asocial_icon_g;
                    break;

                case VIMEO:
                    iconId = R.drawable.asocial_icon_v;
                    break;

                case TUBMLR:
                    iconId = R.drawable.asocial_icon_u;
                    break;

                case TIKTOK:
                    iconId = R.drawable.asocial_icon_o;
                    break;

                case TRIPADVISOR:
                    iconId = R.drawable.asocial_icon_a;
                    break;

                case SPOTIFY:
                    iconId = R.drawable.asocial_icon_s;
                    break;

                case KUNUNU:
                    iconId = R.drawable.asocial_icon_k;
                    break;

                default:
                    iconId = R.drawable.asocial_icon_b;
            }

            imgBbutton.setImageResource(iconId);
            imgBbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocialLink slData = (SocialLink)view.getTag();

                    // A link goes through listener.openUri only when the internal browser is
                    // enabled and isValid() is false; every other link starts an external
                    // ACTION_VIEW intent.
                    if (SymeVexCFApp.getInstance().isInternalBrowserEnabled() && !slData.isValid()) {
                        listener.openUri(Uri.parse(slData.getUrl()));
                    } else {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(slData.getUrl())));
                    }
                }
            });
            // Adds the view to the layout
            shareLayout.addView(imgBbutton);

        }
        detailViewRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Shares an entity with the favorites module as parameter.
     * @param item Flagged object providing data
     */
    protected void shareItemNoNote(FlaggedItem item) {
        // Passes null data, so a Job still reads the web view text before sharing.
        shareItem(item, null);
    }

    /**
     * Passes an entity with the favorites module as parameter.
     * @param item Flagged object providing data
     * @param data text of the web view, or null to read it from the web view first
     */
    protected void shareItem(FlaggedItem item, String data) {
        // Builds a plain text body and opens a share chooser. Talks fill the TITLE, LOCATION,
        // DATE, TIME and NOTE placeholders of defaultLectureTemplate; jobs join title, company,
        // page text, url and note with blank lines. Any other item gives an empty body and nothing
        // is shared.
        if (item != null) {
            String body = "";
            PlistParser config = SymeVexCFApp.getInstance().getUiCustomConfig();
            String template = config.getStringOrDefault("defaultLectureTemplate", "");
            SymeVexCFApp.getInstance().getUiCustomConfig()
                    .getStringOrDefault("defaultCompanyTemplate", "");

            // The note is read before the type checks, so both talks and jobs can include it.
            String note = ExhibitorSync.getInstance().getNoteText(item.getFavouriteKey(), item.getClass());
            if (item instanceof Talk) {
                Talk talk = (Talk)item;

                body = template.replace("$(TITLE)", talk.getTitle());

                // Falls back to the display location when the plain location is empty.
                String location = talk.getLocation();
                if (TextUtils.isEmpty(location)) {
                    location = talk.getDisplayLocation();
                }
                body = body.replace("$(LOCATION)", location);

                // An exception while formatting leaves DATE, or only TIME if the date part
                // succeeded, unreplaced in the text.
                try {
                    Date date = talk.getStartDate();
                    body = body.replace("$(DATE)", AppUtils.formatDate(date));
                    body = body.replace("$(TIME)", AppUtils.formatTime(date));
                } catch (Exception e) {
                }

                if (!TextUtils.isEmpty(note)) {
                    body = body.replace("$(NOTE)", note);
                } else {
                    body = body.replace("$(NOTE)", "");
                }
            } else if (item instanceof Job) {
                Job job = (Job)item;
                body = job.getJobTitle();
                app.exhibitor.Company company = job.getFirma();
                if (company != null) {
                    body += "\n\n" + company.getCompanyName();
                }

                // Two passes: without data the web view's body text is read through JavaScript and
                // shareItem runs again with it, then this call returns; the second call builds the
                // body anew and shares. evaluateJavascript returns a JSON-encoded string, so
                // surrounding quotes are cut and escaped newlines restored: "A\nB" becomes A,
                // newline, B. A null result arrives as an empty string, so the second pass never
                // reads again.
                if (data == null) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.evaluateJavascript("(function() { return (document.getElementsByTagName('BODY')[0].innerText); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // JavaScript evaluation may return null
                            if (s != null) {
                                // trim quotes --> assume that first/last char is a quote
                                if (s.startsWith("\"") && s.endsWith("\"")) {
                                    s = s.substring(1, s.length() - 1);
                                }
                                s = s.replaceAll("\\\\n","\n");
                            }
                            // invoke again, now with the data object
                            shareItem(job, s == null ? "" : s);
                        }
                    });

                    return;

                } else {
                    if (!TextUtils.isEmpty(data)) {
                        body += "\n\n" + data;
                    }

                    if (job.getUrl() != null) {
                        body += "\n\n" + job.getUrl();
                    }

                    if (!TextUtils.isEmpty(note)) {
                        body += "\n\n" + note;
                    }
                }
            }
            // Nothing is shared for an empty body, for example a talk whose template is empty.
            if (!TextUtils.isEmpty(body)) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.setType("text/plain");

                getActivity().startActivity(Intent.createChooser(intent, "Teilen..."));


            }
        }
    }

    /**
     * Shares an entity with the favorites module as parameter.
     * @param entity Flagged object providing data
     */
    @Deprecated
    protected void shareEntity(BookmarkItem entity) {
        // Companies fill defaultCompanyTemplate with NOTE, TITLE, LOCATION as hall and stand, and
        // WEB, which is empty when none is set; products and brands share their title, press infos
        // title and subtitle on two lines. Other types share nothing.
        if (entity != null) {
            String body = "";
            PlistParser config = SymeVexCFApp.getInstance().getUiCustomConfig();
            String companyTemplate = config.getStringOrDefault("defaultCompanyTemplate", "");

            String note = ExhibitorSync.getInstance().getNoteText(entity.getCatalogKey(), entity.getType().getEntityClass());

            if (entity instanceof Company) {
                Company company = (Company) entity;

                if (!TextUtils.isEmpty(note)) {
                    body = companyTemplate.replace("$(NOTE)", note);

                } else {
                    body = companyTemplate.replace("$(NOTE)", "");
                }

                String web = "";
                if (company.getWeb() != null) web = company.getWeb();

                body = body.replace("$(TITLE)", company.getTitle())
                        .replace("$(LOCATION)", company.getHall() + " " + company.getStand())
                        .replace("$(WEB)", web);

            } else if (entity instanceof Product) {
                Product product = (Product) entity;
                body = product.getTitle();

            } else if (entity instanceof Brand) {
                Brand brand = (Brand) entity;
                body = brand.getTitle();

            } else if (entity instanceof PressInfo) {
                PressInfo pressInfo = (PressInfo) entity;
                body = pressInfo.getTitle() +"\n" + pressInfo.getSubtitle();
            }

            if (!TextUtils.isEmpty(body)) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.setType("text/plain");

                getActivity().startActivity(Intent.createChooser(intent, "Teilen..."));

            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle data) {
        // Builds only id 28, the confirmation for the Resource stored under download; any other id
        // returns null. Yes stores the preference when the box is ticked, so later taps skip the
        // dialog, and starts the download; no cancels, and both paths call dismissRequest.
        final AlertDialog.Builder builder;
        AlertDialog alert;
        Resource item;
        switch (id) {
            case 28:
                if (data != null) {
                    item = (Resource)data.getSerializable("download");

                } else {
                    item = null;
                }
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View layout = inflater.inflate(R.layout.dialog_save_settings, null);
                final CheckBox dontShowAgainBox = layout.findViewById(R.id.save_settings_checkbox);
                dontShowAgainBox.setChecked(false);

                TextView tv = (TextView) layout.findViewById(R.id.save_settings_message);
                // The message needs the resource, so callers must pass it under the key download.
                tv.setText(getString(R.string.confirm_download_file, item.getDateName()));

                final Resource download = item;
                builder = new AlertDialog.Builder(getActivity());
                builder.setView(layout)
                        .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (dontShowAgainBox.isChecked()) {
                                    // Stored as the string true; populateDownloadButtons only
                                    // checks that the value is non-empty.
                                    SymeVexCFApp.getInstance().putStringPref("downloadResource", "true");
                                }
                                dialog.dismiss();
                                // The dialog request closes first; DownloadTask then shows its own
                                // progress through requestDefaultShow.
                                dismissRequest();
                                startDownload(download);
                            }
                        })
                        .setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissRequest();
                            }
                        });
                alert = builder.create();
                return alert;
        }
        return null;
    }

    static public String getBaseUrl() {
        // file uri of the local web dir with a trailing slash, used as base so relative links and
        // stylesheets in loaded HTML resolve against that folder.
        return "file://" + StorageManager.INSTANCE.getWebDir(true).getAbsolutePath() + "/";
    }

    protected TextView createGrayHeader(Context context, String headerText) {
        // Gray header with the padding of createHeaderTextView, used for the section paths inside
        // theme groups.
        return createHeaderTextView(context, headerText, Color.GRAY);
    }

    protected void addThemeGroup(List<Category> merchgroups, int layoutId, LinearLayout parentLayout,
                                 int itemIndex, Category rootTopic, BaseItem entity, boolean machine) {

        // Builds one collapsing group for a root category and inserts it into parentLayout at
        // itemIndex; an empty list adds nothing. Items keep list order, with a gray path header
        // whenever an item's path from buildTitlePath differs from the previous one. The group's
        // open state is kept per root id in merchgroupExpandedMap.
        String title = rootTopic.getTitle();
        String previousSectionId = null;
        View previousConain = null;

        // create the group container if list not empty
        if (!merchgroups.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            LinearLayout group = (LinearLayout)inflater.inflate(layoutId, parentLayout, false);
            AutoCollapseLinearLayout groupAutoCollapse =
                    (AutoCollapseLinearLayout)group.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
            groupAutoCollapse.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggle(boolean newState) {
                    merchgroupExpandedMap.put(rootTopic.getId(), newState);
                }
            });
            group.setVisibility(View.VISIBLE);
            ((SectionHeaderView)group.getChildAt(0)).setText(title);

            int i = 0;
            for (Category merchgroup : merchgroups) {
                // Items directly below the root have a null path and get no header.
                String sectionId = buildTitlePath(merchgroup.getId(), rootTopic.getId());

                // create header for a new section path
                if (sectionId != null) {
                    // Example: paths P, P, Q give a header before the first and third items, and
                    // the first item's separator is hidden because the second shares its path.
                    if (!sectionId.equals(previousSectionId)) {
                        TextView section = createGrayHeader(groupAutoCollapse.getContext(), sectionId);
                        groupAutoCollapse.addHiddenView(section);
                    } else if (previousConain != null) {
                        // suppress divider line on previous item to avoid duplicates
                        previousConain.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);
                    }
                }

                // create the item view container with standard styling
                DetailItemView entityView = new DetailItemView(inflater, groupAutoCollapse, getResources(),
                        ++i < merchgroups.size());

                entityView.setTexts(merchgroup.getTitle());

                // set logo or show default
                entityView.setLeftImageFile(
                        StorageManager.INSTANCE.getThemeFile(merchgroup.getLogo()));

                // show right logo only if entity was passed as non-null parameter to show product search
                boolean entryIsSearchable = merchgroup.hasFlag(0x80)
                        || (machine && entity instanceof Company);
                // An item is searchable when it has flag 0x80, or when the group is a machine
                // group and the entity is a Company. The right image is removed unless an entity
                // was given and the item is searchable.
                if (entity == null || !entryIsSearchable) {
                    entityView.setRightImageDrawable(null);
                }

                View myHolder = entityView.getView();
                if (entryIsSearchable) {
                    final BaseItem finalEntry = entity;
                    myHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flag 0x80 picks the uri by entity type: Company gives openSpaceUri,
                            // Vehicle openEventUri, Product openLocationUri. A machine group
                            // without the flag looks up the company id for this category and opens
                            // its space uri.
                            Uri launchUri = null;
                            if (merchgroup.hasFlag(0x80)) {
                                if (finalEntry instanceof Company) {
                                    launchUri = UriUtils.openSpaceUri(merchgroup.getId(),  merchgroup.getTitle());
                                } else if (finalEntry instanceof Vehicle) {
                                    launchUri = UriUtils.openEventUri(merchgroup.getId(), merchgroup.getTitle());
                                } else if (finalEntry instanceof Product) {
                                    launchUri = UriUtils.openLocationUri(merchgroup.getId(), merchgroup.getTitle());
                                }

                            // machine-based linking separate from formal entry filtering
                            } else if (machine){
                                if (finalEntry instanceof Company) {
                                    String standId = AppDatabase.INSTANCE.findPersistentCompanyId(finalEntry.getId(),
                                            merchgroup.getId());
                                    launchUri = UriUtils.spaceUri(standId);
                                }
                            }

                            listener.openUri(launchUri);
                        }
                    });
                }

                // add to intermediate container holding also the difference header
                groupAutoCollapse.addContentView(myHolder);
                previousSectionId = sectionId;
                previousConain = myHolder;
            }

            // remember state of list after orientation or merch swipe
            Boolean state = merchgroupExpandedMap.get(rootTopic.getId());
            // A root id that was never toggled starts collapsed.
            boolean newState = state != null ? state.booleanValue() : false;
            groupAutoCollapse.setState(newState);
            // Inserting at itemIndex moves the child already there one place down.
            parentLayout.addView(group, itemIndex);
        }
    }

    /**
     * Walks up from the category's parent and prefixes each ancestor's title, joined by a ≫
     * separator, stopping at the root or a disabled ancestor; the category itself is never
     * included. Example: C under B under A under the root gives A ≫ B, and a category directly
     * under the root gives null.
     */
    private String buildTitlePath(String merchgroupId, String rootMerchId) {
        StringBuilder builder = new StringBuilder();
        Category parent = AppDatabase.INSTANCE.findTopicByPersistentId(merchgroupId);
        while (parent.hasParent()) {
            parent = AppDatabase.INSTANCE.findTopicByPersistentId(parent.getParentId());
            if (parent.isDisabled() || parent.getId().equals(rootMerchId)) {
                break;
            } else {
                if (builder.length() > 0) {
                    builder.insert(0, " \u226B ");
                }
                builder.insert(0, parent.getTitle());
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    protected void populateThemeSections(List<Category> categoryList, int sectionId, BaseItem entity, Map<String, Company> machineData) {
        // Groups categories by root id, dropping those without one, and adds one theme group per
        // root returned by findTopicsByIds, in that order. The view with sectionId marks the
        // place: each group goes to its index, which then grows by one, so groups line up just
        // above the marker. Example: marker at 3 and two roots; the first goes to 3, the marker
        // moves to 4, the second goes to 4.
        if (categoryList.isEmpty()) return;

        Map<String, List<Category>> groups = new HashMap<>();
        for (Category category : categoryList) {
            String rootId = category.getRootId();
            if (rootId == null) {
                continue;
            }
            List<Category> nodes = groups.get(rootId);
            if (nodes == null) {
                nodes = new ArrayList<>();
                groups.put(rootId, nodes);
            }
            nodes.add(category);
        }

        LinearLayout merchgroup = (LinearLayout)rootView.findViewById(sectionId);
        LinearLayout main = (LinearLayout)merchgroup.getParent();
        int itemIndex = main.indexOfChild(merchgroup);

        List<Category> rootMerchgroups = AppDatabase.INSTANCE.findTopicsByIds(
                new ArrayList<String>(groups.keySet()));

        for (Category root : rootMerchgroups) {
            List<Category> entries = groups.get(root.getId());
            // A root counts as machine when machineData has a non-null entry for its id.
            boolean machine = machineData != null && machineData.get(root.getId()) != null;
            addThemeGroup(entries, R.layout.detail_view_theme_item, main, itemIndex++, root, entity, machine);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {

        // Code 3 starts the camera through saveToTempFile. Code 7 runs the download stored by
        // startDownload once, since the field is then cleared; with nothing pending, code 7 goes
        // to the base class like any other code.
        if (requestCode == 3) {

            saveToTempFile();
        }
        else if (requestCode == 7 && pendingDownload != null) {

            // put back the pending download part
            new DownloadTask().execute(pendingDownload);
            pendingDownload = null;
        }
        else super.onPermissionGranted(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful camera result whose stored file exists: the picture is added
        // as a favorite attachment of sessionItem, or of entity when no sessionItem is set, the
        // path is cleared, the item is marked favorite if editable, and the gallery reloads. A
        // cancelled camera leaves pendingFilePath set.
        AppLogger.info(this.getClass().getSimpleName() + " onActivityResult");

        // deferred processing of image capture
        if (requestCode == ContactIntents.REQUEST_TAKE_PICTURE) {

            getActivity();
            // REQUEST_TAKE_PICTURE comes back from the camera. pendingFilePath was saved in
            // onSaveInstanceState, so it survives a recreation of the activity while the camera
            // was open.
            if (resultCode == Activity.RESULT_OK) {

                if (!TextUtils.isEmpty(pendingFilePath) && new File(pendingFilePath).exists()) {

                    if (sessionItem != null) {

                        ExhibitorSync.getInstance().addFavorite(sessionItem.getFavouriteKey(), sessionItem.getItemClass(),
                                sessionItem.getTitle(), pendingFilePath);

                        // reset variable so it is not processed twice in this object at least
                        pendingFilePath = null;

                        // mark item as favorite since gallery row is shown with icon
                        if (sessionItem.isEditable()) {

                            int rank = sessionItem.getIndex();
                            // The favorite state is set only when neither bit 0x4 nor 0x8 is set:
                            // index 1 passes, index 5 has bit 0x4 and keeps its state.
                            if ((rank & 0x4) == 0 && (rank & 0x8) == 0) {

                                ExhibitorSync.getInstance().setStateAndNotify(sessionItem.getFavouriteKey(),
                                        sessionItem.getItemClass(),
                                        sessionItem.getDisplayTitle());
                            }
                        }
                        loadGalleryImages(sessionItem);

                    } else {
                        ExhibitorSync.getInstance().addFavorite(entity.getCatalogKey(), entity.getType().getEntityClass(),
                                entity.getTitle(), pendingFilePath);

                        // reset variable so it is not processed twice in this object at least
                        pendingFilePath = null;

                        // mark item as favorite since gallery row is shown with icon
                        if (entity.isSelectable()) {

                            int rank = entity.getRank();
                            if ((rank & 0x4) == 0 && (rank & 0x8) == 0) {

                                ExhibitorSync.getInstance().setStateAndNotify(entity.getCatalogKey(),
                                        entity.getType().getEntityClass(),
                                        entity.getTitle());
                            }
                        }
                        loadGalleryImagesLegacy(entity);

                    }

                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        // The returned id is a menu resource, not a layout resource.
        return R.menu.menu_detail_fragment;
    }

    @Override
    public boolean allowsShow() {
        // Every detail fragment returns false here unless a subclass overrides it.
        return false;
    }
}
