/*
 * Shows an RSS feed as a pull-to-refresh list, and opens a chosen entry either as its link or as a
 * generated HTML page. createContentView reads the feed URL from the fragment's uri and sets up
 * the list. loadInBackground then fills entries from the feed cache or a fresh fetch, and
 * onPreloadSuccess binds them or shows the no-connection text. Read state lives in shared
 * preferences as a string set of GUIDs or links keyed by feedKey(feedUrl): clicks add to it,
 * loading prunes it, and the adapter reads it for the unread marker.
 */
package app.ui2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.RssFeedManager;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.FeedParser.FeedItem;
import app.util.FontUtils;
import app.util.UriUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import eu.erikw.PullToRefreshListView;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RssViewerFragment extends BaseWebFragment implements AdapterView.OnItemClickListener {

    /**
     * The feed to show. readFeedUrlFromArgs sets it from the uri query, and it also keys the
     * cache, the read marks and tracking.
     */
    private URL feedUrl;
    private TextView networkWarningView;
    private PullToRefreshListView listView;
    /**
     * The entries loaded last, or null when loading produced none; onPreloadSuccess and
     * onItemClick both treat null as nothing to show.
     */
    private List<FeedItem> entries;
    /**
     * The list scroll state waiting to be restored. It is set from the saved bundle or
     * onSaveInstanceState and cleared once applied.
     */
    protected Parcelable savedListState;

    private void removeStaleReadMarks() {
        // keep only the read marks of entries that are still in the feed

        Set<String> readMarks = SymeVexCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<>());
        // Kept marks go into a new set, because the set returned by getStringSet must not be
        // modified. For example, marks {a, b, c} with entries holding a and c keep {a, c}.
        Set<String> readMarksCopy = new HashSet<>();
        for (String key : readMarks) {
            boolean inList = false;

            for (FeedItem item : entries) {
                // Entries without a GUID or link cannot carry a read mark, so they are skipped.
                if (item.getGuidOrLink() == null) {
                    continue;
                }
                if (item.getGuidOrLink().equals(key)) {
                    inList = true;
                    break;
                }
            }
            if (inList) {
                readMarksCopy.add(key);
            }
        }
        SymeVexCFApp.getInstance().getPrefs().edit().putStringSet(RssFeedManager.getInstance().feedKey(feedUrl), readMarksCopy).apply();
    }

    @Override
    protected void onPreloadSuccess() {
        // Without an activity the fragment is detached and there is no context to build the
        // adapter with.
        if (getActivity() == null) {
            return;
        }
        if (entries != null) {
            RssFeedManager.getInstance().markFeedRead(feedUrl);
            // The last argument turns on the fixed-width image column only for feeds loaded from a
            // file URL.
            FeedAdapter adapter = new FeedAdapter(getActivity(), R.layout.text_view, entries, UriUtils.isFileScheme(feedUrl.getProtocol()));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(this);
            // The saved position is applied once and then cleared, so later refreshes keep the
            // current position instead of jumping back.
            if (savedListState != null) {
                listView.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
        } else {
            // With no entries the adapter is removed, which lets the list show its empty view, the
            // network warning text.
            listView.setAdapter(null);
            networkWarningView.setText(R.string.rss_no_connection);
        }
        listView.onRefreshComplete();
    }

    @Override
    protected void loadInBackground() {
        try {
            URL oldFeedUrl = feedUrl;
            // The URL is read again here, and a change since the last load is only logged.
            readFeedUrlFromArgs();
            if (oldFeedUrl != null
                    && feedUrl != null
                    && !feedUrl.toString().equals(oldFeedUrl.toString())) {
                AppLogger.info("feed url has changed: before -" + oldFeedUrl.toString() + "- after: -" + feedUrl.toString() + "-");
            }

            AppLogger.info("requesting " + feedUrl.toString());
            entries = RssFeedManager.getInstance().getCached(feedUrl);
            // A fetch is tried only on a cache miss, and only for a local file or when the network
            // is available. Otherwise entries stays null and the list shows the no-connection
            // text.
            if (entries == null
                    && (UriUtils.isFileScheme(feedUrl.getProtocol())
                    || SymeVexCFApp.getInstance().isNetworkAvailable())) {
                AppLogger.info("cache miss");

                entries = RssFeedManager.getInstance().fetchFeed(feedUrl, true);
            }
            if (entries != null) {
                AppLogger.info("result: feed loaded with " + entries.size() + " entries");
                // Pruning runs only after a successful load, so a failed fetch never clears the
                // stored read marks.
                removeStaleReadMarks();
            } else {
                AppLogger.info("result: feed not loaded");
            }
        } catch (InterruptedIOException ex) {
        } catch (InterruptedException iex) {
        } catch (Exception ex) {
            // Interruptions end the load without logging. Any other failure is logged as a network
            // error and leaves entries as last assigned.
            AppLogger.logNetworkError(RssViewerFragment.class, ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key listPos is read back in createContentView.
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listPos", savedListState);
    }

    protected void readFeedUrlFromArgs() {
        if (uri != null) {
            try {
                // A feed parameter wins over index. The index is parsed as a number and looked up
                // in the feed manager's list.
                String feedString = uri.getQueryParameter("feed");
                if (feedString != null) {
                    feedUrl = RssFeedManager.getInstance().toUrl(feedString);

                } else {
                    String indexString = uri.getQueryParameter("index");
                    if (indexString != null && !indexString.isEmpty()) {
                        int index = Integer.parseInt(indexString);
                        feedUrl = RssFeedManager.getInstance().getFeedUrl(index);
                    }
                }
            } catch (Exception ex) {
                // A bad index or URL is logged and leaves feedUrl at its previous value.
                AppLogger.error(RssViewerFragment.class, ex);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (entries == null) {
            return;
        }
        if (position < 0) {
            AppLogger.info("requesting item at bad position " + position + " headers: " + listView.getHeaderViewsCount());
            return;
        }
        FeedItem it = entries.get(position);

        AnalyticsTracker.getInstance().trackRssClick(it.getGuidOrLink());

        // The mark is added to a copy, because the set from getStringSet must not be changed in
        // place. apply writes it without blocking.
        if (it.getGuidOrLink() != null) {
            Set<String> readMarks = new HashSet<>(SymeVexCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<>()));
            readMarks.add(it.getGuidOrLink());

            SymeVexCFApp.getInstance().getPrefs().edit().putStringSet(RssFeedManager.getInstance().feedKey(feedUrl), readMarks).apply();
        }
        // check whether title or description were ellipsized

        FeedAdapter.ViewHolder vh = (FeedAdapter.ViewHolder) view.getTag();
        boolean lineLimited = false;
        if (vh != null) {

            // Only the last laid-out line of each text is checked. A non-zero ellipsis count there
            // means the text was cut short in the list.
            final Layout l = vh.title.getLayout();
            if (l != null && l.getLineCount() > 0) {
                int ellipsisCount = l.getEllipsisCount(l.getLineCount() - 1);
                if (ellipsisCount > 0) {
                    lineLimited = true;
                }
            }

            final Layout l2 = vh.description.getLayout();
            if (l2 != null && l2.getLineCount() > 0) {
                int ellipsisCount = l2.getEllipsisCount(l2.getLineCount() - 1);
                if (ellipsisCount > 0) {
                    lineLimited = true;
                }
            }
        }

        // The link opens directly only when the entry has no description or content and nothing
        // was cut short. Otherwise the full text is shown as a page, so a truncated title can
        // still be read.
        if (TextUtils.isEmpty(it.getDescription())
                && TextUtils.isEmpty(it.getContent())
                && !TextUtils.isEmpty(it.getLink())
                && !lineLimited) {
            // we have a link but no content
            listener.openUri(Uri.parse(it.getLink()));
        } else {
            StorageManager storageManager = StorageManager.INSTANCE;
            // An empty template selects the built-in layout below.
            String template = storageManager.readStoredText("rss_template.html");
            String title = it.getTitle().trim();
            String strPubDate = "";
            if (it.getPubDate() != null) {
                strPubDate = AppUtils.formatDateTimeOptional(it.getPubDate(), true);
            }
            String speakerList = UriUtils.indexUri().toString();
            String readMoreText = SymeVexCFApp.getInstance().getUiCustomConfig().getString("rssReadMore", getString(R.string.rss_read_more));
            String readMore = "";
            // The read-more link is offered only when there is no full content and the link is not
            // the app's index URI.
            if (TextUtils.isEmpty(it.getContent())
                    && !TextUtils.isEmpty(it.getLink())
                    && !it.getLink().equals(speakerList)) {
                readMore = "<A HREF=\"" + it.getLink() + "\">" + readMoreText + "</A>";
            }

            String content = "";
            if (!TextUtils.isEmpty(it.getContent())) {
                content = it.getContent();
            } else {
                content = it.getDescription();
            }

            // use rich html description from rss feed
            String data = "";

            // Built-in layout: the title as a heading, a date paragraph only when a date exists,
            // the content, then the read-more paragraph when set.
            if (TextUtils.isEmpty(template)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<H2>");
                sb.append(title);
                sb.append("</H2>");

                if (!TextUtils.isEmpty(strPubDate)) {
                    sb.append("<P>");
                    sb.append(strPubDate);
                    sb.append("</P>");
                }
                sb.append(content);
                if (!TextUtils.isEmpty(readMore)) {
                    sb.append("<P>");
                    sb.append(readMore);
                    sb.append("</P>");
                }
                data = sb.toString();
            } else {
                String styles = "";
                File webDir = storageManager.getWebDir(false);
                File file = new File(webDir, "css/rss.css");
                // Styles come from css/rss.css in the web directory when that file exists. A read
                // failure is logged and the page goes out without styles.
                if (file.exists()) {
                    try {
                        styles = storageManager.readText(file);
                    } catch (Exception ex) {
                        AppLogger.error(ex);
                    }
                }

                // Each placeholder is replaced wherever it occurs in the template.
                data = template.replace("${STYLES}", styles).
                        replace("${TITLE}", title).
                        replace("${DATE}", strPubDate).
                        replace("${READMORE}", readMore).
                        replace("${CONTENT}", content);
            }
            // The generated page is wrapped with the plain title and feedUrl into a URI and opened
            // through the listener.
            Uri uri = UriUtils.stringDataWithBaseUri(data, it.getPlainTitle(), feedUrl);

            listener.openUri(uri);
        }
    }

    @Override
    public void buildMenu(Menu menu) {

    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rss_viewer, container, false);

        // The URL is read here as well, because the feedKey call for tracking below needs it
        // before any load has run.
        readFeedUrlFromArgs();
        listView = (PullToRefreshListView) view.findViewById(R.id.rss_viewer_list);
        listView.setTextPullToRefresh(getString(R.string.rss_pull_to_refresh));
        listView.setTextRefreshing(getString(R.string.rss_refreshing));
        listView.setTextReleaseToRefresh(getString(R.string.rss_release_to_refresh));
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (feedUrl != null) {

                    AppLogger.info("reloading " + feedUrl.toString());
                    requestDefaultShow();
                    // Removing the cached copy makes the next loadInBackground miss the cache and
                    // fetch again, if the network allows.
                    RssFeedManager.getInstance().removeCached(feedUrl);
                    reloadContent();
                }
            }

        });

        networkWarningView = (TextView) view.findViewById(R.id.fragment_rss_viewer_network_warning);
        // The warning view doubles as the list's empty view, so it shows whenever the adapter is
        // null or empty.
        listView.setEmptyView(networkWarningView);

        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("listPos");
        } else {
            savedListState = null;
        }

        if (!trackingDisabled) {
            AnalyticsTracker.getInstance().trackRssView(RssFeedManager.getInstance().feedKey(feedUrl));
        }
        return view;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Binds feed entries to rss_list_item rows and reuses views through a ViewHolder stored in
     * each row's tag. onItemClick reads the same tag to inspect the text layouts.
     */
    private class FeedAdapter extends ArrayAdapter {

        private class ViewHolder {

            ImageView image;
            TextView title;
            TextView description;
            TextView date;
            View unreadIndicator;

        }
        /**
         * True for feeds loaded from a file URL, in which case each newly inflated row gets a
         * fixed-width image column with no right margin.
         */
        private boolean showImage;

        public FeedAdapter(Context context, int resourceId, List<FeedItem> objects, boolean hasImage) {
            super(context, resourceId, objects);

            this.showImage = hasImage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.rss_list_item, parent, false);
                FontUtils.applyFont(convertView);

                vh = new ViewHolder();

                vh.image = (ImageView) convertView.findViewById(R.id.rss_image);
                if (showImage) {
                    // fixed width for the image column

                    ViewGroup.LayoutParams params = vh.image.getLayoutParams();

                    // Converts 48 density-independent pixels to pixels; at density 2.0 the column
                    // is 96 pixels wide.
                    final float factor = vh.image.getResources().getDisplayMetrics().density;
                    params.width = (int) (48f * factor);

                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                        mlp.rightMargin = 0;
                    }
                }

                vh.title = (TextView) convertView.findViewById(R.id.rss_title);
                vh.description = (TextView) convertView.findViewById(R.id.rss_desc);
                vh.date = (TextView) convertView.findViewById(R.id.rss_date);

                vh.unreadIndicator = convertView.findViewById(R.id.rss_unread);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            FeedItem item = (FeedItem) getItem(position);
            if (item != null) {
                // An image shows only when the entry has an image URL and RSS images are enabled
                // in settings. Otherwise the view is set to gone, so recycled rows stop showing an
                // old image.
                boolean hasImage = item.getImageUrl() != null;
                hasImage = hasImage && AppSettings.isRssImagesEnabled();

                vh.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);

                if (hasImage) {
                    com.bumptech.glide.Glide.with(getContext()).load(item.getImageUrl()).into(vh.image);
                }
                String description = !TextUtils.isEmpty(item.getDescription())
                        ? item.getDescription().trim() : "";
                vh.title.setText(item.getPlainTitle().trim());
                vh.title.setVisibility(TextUtils.isEmpty(item.getPlainTitle())
                        ? View.GONE : View.VISIBLE);
                // 4 lines for the title when there is no description, else 2
                vh.title.setMaxLines(TextUtils.isEmpty(description) ? 4 : 2);
                vh.description.setText(description);
                // 10 lines for the description when there is no title, else 2
                vh.description.setMaxLines(TextUtils.isEmpty(
                        item.getPlainTitle()) ? 10 : 2);
                vh.date.setText(item.getPubDate() != null ? AppUtils.formatDateTimeOptional(item.getPubDate(), true) : "");

                vh.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

                // Read marks are looked up for each row, and an entry whose GUID or link is in the
                // set has its unread marker hidden.
                Set<String> readMarks = SymeVexCFApp.getInstance().getPrefs().getStringSet(RssFeedManager.getInstance().feedKey(feedUrl), new HashSet<>());
                vh.unreadIndicator.setVisibility(readMarks.contains(item.getGuidOrLink()) ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }
}
