package app.feed;

import android.os.AsyncTask;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AppUtils;
import app.util.FeedParser;
import app.util.PlistParser;
import app.util.UriUtils;

import tasks.RssCountTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Caches parsed remote feeds by URL string and keeps per-feed new-item counts in preferences. The
 * counts use "rss_req_" and "rss_req_cnt" keys.
 */
public final class RssFeedManager {	
	private final Map<String, List<FeedParser.FeedItem>> itemsByUrl = new HashMap<String, List<FeedParser.FeedItem>>();
	private final Collection<CountListener> listeners = new ArrayList<CountListener>();
	private static RssFeedManager instance;
	private List<Long> rssCounts;
	private RssCountTask fetchTask;
	private final Map<String, FeedLoadState> loadStates = new HashMap<String, FeedLoadState>();

	private class FeedLoadState {
		public boolean loaded;
	}

	private RssFeedManager() {
	}

	/**
	 * gefundener RSS-Link mit leerem Counter muss sofort auf 0 gesetzt werden
	 */
	private synchronized void clearRssCount(URL _feedUrl){
		if(_feedUrl != null) {
			if(rssCounts!=null && rssCounts.size() > 0) {
				try{
					String feedString = _feedUrl.toString();
					int feedC=-1;
					// Same list object, changed in place and then handed to the listeners again.
					List<Long> tmpCnts = rssCounts;
					int countS = tmpCnts.size();
					for (int i = 0; i < countS; i++) {
						URL f = getFeedUrl(i);
						if(f!=null && feedString.compareTo(f.toString()) ==0){
							feedC=i;
							break;
						}
					}
					if(feedC>=0) {
						tmpCnts.set(feedC,0L);
					}
					updateCounts(tmpCnts);
				}
				catch(Exception e){
					AppLogger.error("clearRssCount error: ",e);
				}
			}else{
				// No counts yet, so all of them are fetched.
				refreshCounts();
			}
		}
	}

	/*
	 * +======================================================================================+
	 * | Helpers
	 * +======================================================================================+
	 */

	private byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        return output.toByteArray();
    }

	public static RssFeedManager getInstance() {
		if (instance == null) {
			instance = new RssFeedManager();
		}
		return instance;
	}

	private synchronized void updateCounts(List<Long> _rssCounts) {
		rssCounts = _rssCounts;

		if (listeners.size() > 0) {
            for (CountListener listener : listeners) {
                listener.onCountsChanged(rssCounts);
            }
		}
	}

	public void refreshCounts() {
		// Detaches the previous task so its late result cannot overwrite newer counts.
		if (fetchTask != null) {
            fetchTask.setCallback(null);
        }
		final RssFeedManager instance = this;
		fetchTask = new RssCountTask();
		fetchTask.setCallback(data -> instance.updateCounts(data));
		fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public URL toUrl(String feedLink){
		try {
			// The "http" prefix also matches https. Anything else is treated as a local path.
			// Returns null on a malformed URL.
			if(feedLink.startsWith("http")){
				return new URL(feedLink);
			}else{
				return new URL(UriUtils.localFileUri(feedLink).toString());
			}
		} catch (MalformedURLException e) {
			AppLogger.error(RssFeedManager.class, e);
		}
		return null;		
	}
	
	public URL getFeedUrl(int i) {
		PlistParser plpa = SymeVexCFApp.getInstance().getUiCustomConfig();
		Object[] feeds = (Object[]) plpa.get("rssFeeds");
		if (feeds != null && i >= 0 && i < feeds.length) {
			return toUrl((String) feeds[i]);
		}
	
		return null;
	}

	
	public int getFeedCount() {
		PlistParser plpa = SymeVexCFApp.getInstance().getUiCustomConfig();
		if(plpa != null){
			Object[] rssFeeds = (Object[]) plpa.get("rssFeeds");
			return rssFeeds!=null?rssFeeds.length:0;
		}
		return 0;
	}

	/**
	 * File URLs are keyed by relative path and others by the full URL.
	 */
	public String feedKey(URL url) {
		if (UriUtils.isFileScheme(url.getProtocol()))
			return UriUtils.relativePath(url);
		return url.toString();
	}

	/**
	 * Only the first caller for a URL loads it. Concurrent callers get null, or wait for that load
	 * when waitIfLoading is set and then reuse its cache.
	 */
	public List<FeedParser.FeedItem> fetchFeed(URL url, boolean waitIfLoading) throws IOException, InterruptedException, XmlPullParserException {
		FeedLoadState loadState;
		String key = url.toString();
		boolean wasLoading = false;
		synchronized (loadStates) {
			loadState = loadStates.get(key);
			if (loadState == null) {
				loadState = new FeedLoadState();
				loadStates.put(key, loadState);
			} else {
				wasLoading = true;
			}
		}
		try {
			boolean bFile = UriUtils.isFileScheme(url.getProtocol());

			byte[] xml;

			if (wasLoading) {
				if (!waitIfLoading)
					return null;
				synchronized (loadState) {
					// The loaded flag is set under this lock, so a waiter arriving after the load
					// finished does not block.
					if (!loadState.loaded) loadState.wait();
				}
				// File feeds are never cached, so a waiter on a file URL loads it again.
				List<FeedParser.FeedItem> itemsCache = getCached(url);
				if (itemsCache != null)
					return itemsCache;
			}

			URLConnection connection = url.openConnection();
			InputStream inputstream = connection.getInputStream();

			xml = readAll(inputstream);

			FeedParser parser = new FeedParser();
			List<FeedParser.FeedItem> items;
			try {
				items = parser.parse(new ByteArrayInputStream(xml));
			} catch (Exception e) {
				// a response served from another host is reported as a connection error
				if (!url.getHost().equals(connection.getURL().getHost())) {
					throw new ConnectException("rethrowing as ConnectException: " + e.toString());
				} else {
					throw e;
				}
			}

			// local rss file:///
			if (bFile) {
				// collect only active items
				long now = new Date().getTime();
				List<FeedParser.FeedItem> tmp_items = new ArrayList<FeedParser.FeedItem>();
				for (FeedParser.FeedItem item : items) {
					if (item.getPubDate() == null) {
						// Undated local items get the install time, which makes them visible.
						item.setPubDate(AppUtils.formatHttpDate(AppSettings.getInstallTime()));
					}
					if(item.getPubDate() != null && item.getPubDate().getTime() <= now) {
						tmp_items.add(item);
					} else {
						if(item.getPubDate() == null){
							AppLogger.error("rss item without pub date");
						}
					}
				}

				items = tmp_items;
				// tmp_items and items are the same list. Inbox items due by now are added before
				// sorting.
				tmp_items.addAll(Inbox.getItemsSince(now));

				// Newest first.
				Collections.sort(items, new Comparator<FeedParser.FeedItem>() {
					@Override
					public int compare(FeedParser.FeedItem a, FeedParser.FeedItem b) {
						return -a.getPubDate().compareTo(b.getPubDate());
					}
				});
			}

			// The time of the last request
			String prefKey = "rss_req_" + feedKey(url);
			String lastRequestString = SymeVexCFApp.getInstance().getStringPrefsDefault(prefKey, null);

			long counter = 0;
			if (lastRequestString == null) {
				// Never read: every item counts as new.
				counter = items.size();
			} else {
				// Count feed items that are new since last request
				long lastRequest = AppUtils.parseCompactDate(lastRequestString);
				for (FeedParser.FeedItem item : items) {
					Date pubDate = item.getPubDate();
					if (pubDate != null) {
						// The round trip truncates the pub date to the compact format's precision,
						// matching the stored last-request time.
						long pubDateMillis = AppUtils.parseCompactDate(AppUtils.formatCompactDateTime(pubDate));
						if (pubDateMillis > lastRequest)
							counter++;
					}
				}
			}

			if (!bFile) {
				itemsByUrl.put(url.toString(), items);
			}
			SymeVexCFApp.getInstance().getPrefs().edit().putLong("rss_req_cnt" + feedKey(url), counter).apply();
			return items;
		} finally {
			// Only the loading caller clears the state and wakes waiters, also when the load
			// throws.
			if (!wasLoading) {
				synchronized (loadStates) {
					loadStates.remove(key);
					synchronized (loadState) {
						loadState.notifyAll();
						loadState.loaded = true;
					}
				}
			}
		}
	}

	public long getNewCount(int i) throws Exception {
		final URL url = getFeedUrl(i);

		if (url == null)
			throw new Exception("Feed URL for index(" + Integer.toString(i) + ") does not exists!");

		// check if we need to refresh the data or can simply use cached data
		List<FeedParser.FeedItem> items = getCached(url);
		// Refetch when the cache is empty or its first item is over an hour old. The count is read
		// from preferences either way, even when fetch returns null because a load is running.
		if(items == null || items.isEmpty() || AppUtils.isOlderThan(items.get(0).getFetchedAt(), TimeUnit.HOURS.toMillis(1))){
			this.fetch(url);
		}

		return SymeVexCFApp.getInstance().getPrefs().getLong("rss_req_cnt" + feedKey(url), 0);
	}

	public void markFeedRead(URL url) {
		String nowString = AppUtils.formatNow();

		// "Now" becomes the last-request time, so only later items count as new.
		SymeVexCFApp.getInstance().putStringPref("rss_req_" + feedKey(url), nowString);
		SymeVexCFApp.getInstance().getPrefs().edit().putLong("rss_req_cnt" + feedKey(url), 0).apply();		
		clearRssCount(url);
	}
	
	public void addListener(CountListener listener) {
		listeners.add(listener);
	}

	public void removeCached(URL url) {
		itemsByUrl.remove(url.toString());
	}

	public List<FeedParser.FeedItem> getCached(URL url) {
		return itemsByUrl.get(url.toString());
	}

	public void removeListener(CountListener listener) {
		listeners.remove(listener);
	}

	public List<FeedParser.FeedItem> fetch(URL url) throws IOException, InterruptedException, XmlPullParserException {
		return fetchFeed(url, false);
	}
}
