/*
 * Keeps a locally stored inbox of notifications as a JSON array of string maps, saved under the
 * suffixed key "inbox". addToInbox loads the whole list, appends one item, writes the whole list
 * back and then asks the feed manager to refresh its counts. getItemsSince loads the same stored
 * list and turns each entry into a feed item, keeping only those dated at or before the given
 * time. buildItem defines the single map layout shared by new items, reloaded items and the saved
 * JSON.
 */
package app.feed;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;
import app.util.AppUtils;
import app.util.FeedParser;
import app.util.KeyValueEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Inbox {
	/**
	 * These serve both as map keys and as JSON field names, so a saved item reloads with the same
	 * layout.
	 */
	private static String titleKey, senderKey, textKey, contentKey, urlKey, idKey, dateKey;
	static {
		titleKey= "title";
		senderKey = "sender";
		textKey = "txt";
		contentKey = "content";
		urlKey = "url";
		idKey = "id";
		dateKey = "date";
	}

	/**
	 * Items of type chat or video are dropped without being stored. The stored id is
	 * "type:actionId", for example "beacon:42". The action id comes from the extras if one is
	 * given, and otherwise from a random UUID.
	 */
	public static void addToInbox(String title, String sender, String description, Uri url, KeyValueEntry[] extra, String type, int timeout) {
		if (!"chat".equals(type) && !"video".equals(type)){
			// An empty sender takes the type as its name, except for push_remote.
			if (TextUtils.isEmpty(sender) && !TextUtils.isEmpty(type)){
				if (!"push_remote".equals(type)){
					sender = type;
				}
			}
			String actionId = null;
			String content = null;

			if (extra != null) {
				// If several id keys are present, the last one in the array wins.
				for (KeyValueEntry item: extra) {
					switch (item.getKey()){
						case "beaconActionId":
						case "geofenceActionId":
						case "PUSH_RECEIVER_EXTRA__ACTION_ID":
						case "EXTRA_TIMED_NOTIFICATION_ID":
							actionId = item.getValue();
							break;
						case "PUSH_RECEIVER_EXTRA__CONTENT":
							content = item.getValue();
							break;
					}
				}
			}
			if (actionId == null) actionId = UUID.randomUUID().toString();
			try {
				// A null type is only logged, so the id then begins with "null:".
				if (type == null){
					Exception e = new Exception("type is null");
					e.fillInStackTrace();
					AppLogger.error(e);
				}
			} catch (Exception e) {}
			actionId = type + ":" + actionId;
			List<Map<String, String>> inbox = loadInbox();
			// When nothing is stored yet, or the stored data failed to parse, the saved list holds
			// only this new item.
			if (inbox == null) inbox = new ArrayList<Map<String, String>>();
			Date pubDate = new Date();
			// The date is shifted by timeout seconds, so a timeout of 60 dates the item one minute
			// ahead.
			pubDate.setTime(pubDate.getTime() + TimeUnit.SECONDS.toMillis((long) timeout));
			String dateString = AppUtils.formatMinute(pubDate);
			inbox.add(buildItem(title,
					sender,
					description,
					content,
					url != null ? url.toString() : null,
					actionId,
					dateString)
			);
			Inbox.saveInbox(inbox);
			// Counts are refreshed only after the save has finished.
			RssFeedManager.getInstance().refreshCounts();
		}
	}

	/**
	 * Returns null when nothing is stored, or when any entry lacks txt, id or date, because
	 * getString throws for those and the whole load is abandoned. Missing optional fields come
	 * back as empty strings from optString, not as null.
	 */
	private static List<Map<String, String>> loadInbox(){
		List<Map<String, String>> inbox = null;
		String inboxString = SymeVexCFApp.getInstance().getStringSuffixed("inbox");
		if (inboxString != null){
			try {
				inbox = new ArrayList<Map<String, String>>();
				JSONArray json = (JSONArray) new JSONTokener(inboxString).nextValue();
				for (int i = 0 ; i < json.length() ; i++) {
					JSONObject item = json.getJSONObject(i);
					Map<String, String> inboxItem = buildItem(
							item.optString(titleKey),
							item.optString(senderKey),
							item.getString(textKey),
							item.optString(contentKey),
							item.optString(urlKey),
							item.getString(idKey),
							item.getString(dateKey));
					inbox.add(inboxItem);
				}
			} catch (JSONException e) {
				AppLogger.error(e);
				inbox = null;
			}
		}
		return inbox;
	}

	/**
	 * Null title, sender, content and url are left out of the map. Text, id and date are always
	 * put, even when null.
	 */
	private static Map<String, String> buildItem(String title, String sender, String txt, String content, String url, String itemid, String date){
		Map<String, String> item = new HashMap<String, String>();
		if (title != null) item.put(titleKey, title);
		if (sender != null) item.put(senderKey, sender);
		if (content != null) item.put(contentKey, content);
		item.put(textKey, txt);
		if (url != null) item.put(urlKey, url);
		item.put(idKey, itemid);
		item.put(dateKey, date);
		return item;
	}

	/**
	 * Returns the items whose date is at or before lastCheck. An item dated exactly at lastCheck
	 * is included.
	 */
	public static List<FeedParser.FeedItem> getItemsSince(long lastCheck){
		List<FeedParser.FeedItem> items = new ArrayList<FeedParser.FeedItem>();
		// A null result from loading gives an empty list.
		List<Map<String, String>> inbox = Inbox.loadInbox();
		if (inbox != null) {
			for (Map<String, String> item : inbox) {
				try {
					String title = item.get(titleKey);
					String description = item.get(textKey);
					String type = null;
					// An empty or missing title is replaced by the text, which also covers the ""
					// that optString yields on reload.
					if (TextUtils.isEmpty(title)) {
						title = description;
						description = null;
					}
					FeedParser.FeedItem feedItem = new FeedParser.FeedItem(
							title,
							item.get(senderKey),
							description,
							item.get(urlKey),
							item.get(contentKey),
							AppUtils.formatHttpDate(AppUtils.parseDefaultDate(item.get(dateKey))),
							item.get(idKey),
							type
					);
					// Items whose date did not parse are logged and skipped, and the remaining
					// items are still processed.
					if (feedItem.getPubDate() == null) {
						AppLogger.error("inbox item without date: " + title + " guid: " + feedItem.getGuidOrLink());
					} else {
						if (feedItem.getPubDate().getTime() <= lastCheck)
							items.add(feedItem);
					}
				} catch (Exception e) {
					AppLogger.error(e);
				}
			}
		}
		return items;
	}

	/**
	 * Replaces the whole stored value, so it must be given the complete list.
	 */
	private static void saveInbox(List<Map<String, String>> inbox){
		JSONArray json = new JSONArray();
		for (Map<String, String> item: inbox) {
			json.put(new JSONObject(item));
		}
		SymeVexCFApp.getInstance().putSuffixedString("inbox", json.toString());
	}
}
