/*
 * Runs a group chat in the ChatFragment web view, taking the group id from the fragment URI's
 * group parameter. startSync asks MatchmakingManager for group history. onGroupResult stores the
 * returned JSON as pending history and flushes it, and parseMessages appends each message and
 * records the latest date for the next sync. Sending queues a group message and shows it at once
 * with a sending status. Subscription is toggled from the menu: a request is sent, and a matching
 * result flips the local flag, redraws the menu and shows a toast.
 */
package app.matchmaking;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.matchmaking2.ApiBase.ChatType;
import app.util.AppUtils;
import app.util.StringUtils;

public class GroupChatFragment
		extends ChatFragment {
	private String groupId;
	/**
	 * Holds 0x2 when not subscribed and 0x4 when subscribed; isSubscribed tests for exactly 0x4.
	 */
	private int subscriptionState;

	public GroupChatFragment() {
		// Not subscribed by default
		this.subscriptionState = 0x2;
	}

	private void toggleSubscription() {
		// Asks for the opposite of the current state without changing the flag; the flag changes
		// only in onChatResult or when parseMessages sees subscribed set.
		boolean subscribe = !isSubscribed();
		MatchmakingManager.getInstance().fetchChatMessages(getContext(), true,
				super.currentUser, groupId, subscribe);
	}

	private void updateSubscriptionState() {
		// 0x2 and 0 both become 0x4, and 0x4 becomes 0x2, so each call flips the state, e.g. 0x2
		// to 0x4 and back. A value with neither bit set, other than 0, stays unchanged.
		if ((this.subscriptionState & 0x2) != 0 ||
				this.subscriptionState == 0x0) {
			this.subscriptionState = 0x4;
		} else if ((this.subscriptionState & 0x4) != 0) {
			this.subscriptionState = 0x2;
		}
	}

	@Override
	public void buildMenu(Menu menu) {
		super.buildMenu(menu);
		MenuItem item = menu.findItem(R.id.default_menu_subscribe);
		// The subscribe item is shown only once a web view exists, with icon and label chosen from
		// the current state.
		if (this.webView != null) {
			int icon = AppUtils.getBookmarkIcon(this.subscriptionState),
					labelId = AppUtils.getSubscriptionLabel(this.subscriptionState);

			item.setIcon(icon);
			item.setTitle(labelId);
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
	}

	@Override
	protected void parseMessages(String result)
			throws JSONException {
		JSONArray arr;
		JSONObject json = null;

		// The messages come either wrapped in an object or as a plain array
		try {
			json = new JSONObject(result);
			// If result is a plain array, the object parse throws and the text is parsed again as
			// an array. A text that parses as neither makes the second parse throw JSONException
			// to the caller.
			arr = json.getJSONArray("messages");
		} catch (JSONException ex) {
			arr = new JSONArray(result);
		}

		if (arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject serverResponse = arr.getJSONObject(i);
				String messageId = serverResponse.getString("id");
				String messageText = serverResponse.getString("message");
				String dateString = serverResponse.getString("created_at");
				String senderId = serverResponse.getString("sender_id");
				String imageUrl = AppUtils.optStringOrNull(serverResponse, "sender_photo");
				String fullName = AppUtils.optStringOrNull(serverResponse, "sender_fullName");
				String status = "";

				// lastMessageDate is overwritten for every message, so it ends as the date of the
				// array's last element; startSync passes it to the next group request.
				lastMessageDate = AppUtils.parseUtcDate(dateString);
				// Only messages whose sender_id equals the current user's id get the sent status;
				// all others get an empty status.
				boolean isMe = this.currentUser.getId()
						.equals(senderId);
				if (isMe) {
					status = getString(R.string.mm_chat_status_sent);
				}
				appendMessageToWebView(messageId,
						StringUtils.escapeHtml(messageText),
						lastMessageDate, status, isMe, senderId,
						fullName, StringUtils.initials(fullName), imageUrl);
			}
		}
		// Synchronize the subscription state...
		if (json != null && json.has("subscribed") && json.getBoolean("subscribed") && !isSubscribed()) {
			// Only a server report of subscribed=true can change a local not-subscribed state;
			// subscribed=false is not synced, and the plain-array format carries no flag.
			updateSubscriptionState();
			refreshMenu();
		}
	}

	@Override
	protected void startSync(boolean fullLoad) {
		// One sync at a time: syncTask is cleared only in onGroupResult, so calls made before that
		// result arrives are ignored.
		if (syncTask == null) {
			syncTask = MatchmakingManager.getInstance().startGroupRequest(getContext(), fullLoad,
					super.currentUser, groupId, lastMessageDate);
		}
	}

	@Override
	public boolean onMessageReceived(String jid, int badge, String groupId) {
		// Returns true only for a message to this group while an activity is attached, after
		// refreshing.
		if (this.groupId != null && this.groupId.equals(groupId) &&
				getActivity() != null) {
			refreshAndNotify();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void sendTextMessage(Uri result) {
		String text = result.getQueryParameter("text");
		// The message is queued under the id that enqueueRequest returns and shown at once with
		// the sending status, before any server reply.
		String messageId = MatchmakingManager.getInstance()
				.enqueueRequest(this.groupId, text,
						new Date(), super.currentUser,
						ChatType.GROUP);

		String statusText = getString(R.string.mm_chat_status_sending);
		addMessage(messageId, StringUtils.escapeHtml(text),
				new Date(), statusText, true, super.currentUser.getId());
	}

	@Override
	public void onChatResult(String jid, String response, int statusCode, String statusText) {
		// Filter errors
		if (handleError(statusCode, statusText)) {
			return;
		}
		// Results for other ids are ignored; groupId must be set by then, because compareTo on a
		// null groupId throws NullPointerException.
		if (this.groupId.compareTo(jid) != 0) {
			return;
		}
		// A response body or status 200 counts as success. The flag is flipped before isSubscribed
		// is read, so the toast reports the new state; duration 1 is Toast.LENGTH_LONG.
		if (response != null || statusCode == 200) {
			updateSubscriptionState();
			refreshMenu();
			if (isSubscribed()) {
				Toast.makeText(SymeVexCFApp.getInstance()
						.getApplicationContext(),
						getString(R.string.subscribe_info), 1).show();
			} else {
				Toast.makeText(SymeVexCFApp.getInstance()
						.getApplicationContext(),
						getString(R.string.unsubscribe_info), 1).show();
			}
		}
	}

	@Override
	public void onGroupResult(String jid, String response, int statusCode, String statusText, ChatType
			type) {
		// Filter errors
		if (!handleError(statusCode, statusText) && response != null &&
				ChatType.GROUP.compareTo(type) == 0) {
			// History is accepted only for GROUP results that have a body and pass handleError.
			this.pendingHistoryJson = response;
			flushPendingHistory();
		}
		// Cleared whatever the outcome, so the next startSync can start a new request.
		syncTask = null;
	}

	@Override
	public boolean onMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.default_menu_subscribe:
				toggleSubscription();
				return true;
		}
		return super.onMenuItem(item);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup group,
									 Bundle savedInstanceState) {
		// Set before the base view is built, so anything the base class calls during creation
		// already sees the group id.
		this.groupId = this.uri.getQueryParameter("group");
		return super.createContentView(inflater, group, savedInstanceState);
	}

	private boolean isSubscribed() {
		return this.subscriptionState == 0x4;
	}
}
