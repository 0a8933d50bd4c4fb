/*
 * A list of conversation partners that receives MatchmakingManager events while it is started; it
 * registers in onStart and removes itself in onStop. Message and unread events update per-user
 * counts in the MessageSearch controller. New-contact and ignored-contact events post a controller
 * reload through a Handler. The appointment, read-receipt, chat, group and badge callbacks do
 * nothing, and the menu stays empty.
 */
package app.matchmaking;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import app.matchmaking2.ApiBase.ChatType;
import app.search2.MessageSearch;
import app.util.UriUtils;

public class ConversationFragment extends PersonListFragment
									implements MatchmakingListener {
	private Handler handler;

	public ConversationFragment() {
		// Handler() binds to the looper of the thread that builds the fragment, so posted reloads
		// run on that thread.
		this.handler = new Handler();
		super.skipTextWatch = true;
	}

	@Override
	public void dismissInput() {
		super.dismissInput();
		filterPreview.setVisibility(View.GONE);
	}

	@Override
	public void onNewContact() {
		// The reload happens only when the controller is not limited to confirmed contacts.
		// Posting it moves the work onto the handler's thread, whichever thread delivered this
		// callback.
		boolean confirmedOnly = ((MessageSearch) getController())
				.isConfirmedOnly();
		if (!confirmedOnly) {
			handler.post(() -> {
				ConversationFragment fragment = ConversationFragment.this;
				fragment.reloadList();
			});
		}
	}

	@Override
	public int getLayoutId() {
		return -1;
	}

	@Override
	public void onStart() {
		// While stopped, the fragment is not registered and so gets no callbacks.
		MatchmakingManager.getInstance()
				.addListener(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		MatchmakingManager.getInstance()
				.removeListener(this);
		super.onStop();
	}

	@Override
	public void buildMenu(Menu menu) {
		return;
	}

	@Override
	protected void onFilterDismissed() {
		// With no listener set, dismissing the filter does nothing; otherwise it opens the list
		// URI.
		if (super.listener != null) {
			super.listener.openUri(
					UriUtils.listUri());
		}
	}

	@Override
	public boolean onMessageReceived(String
											 userId, int msgCount, String groupId) {
		// A non-null groupId marks a group message, which does not change counts here. The method
		// returns false in every case, unlike GroupChatFragment, which returns true when it
		// refreshes its open group.
		if (userId != null && groupId == null) {
			((MessageSearch) getController())
					.updateCount(userId, msgCount);
		}
		return false;
	}

	@Override
	public void onAppointmentChanged(String appointmentId,
									 String deleted, String created) {
		return;
	}

	@Override
	public void onUnreadMessages(String userId, int badge) {
		if (userId != null) {
			((MessageSearch) getController())
					.updateCount(userId, badge);
		}
	}

	@Override
	public void onReadReceipts(Collection<String> ids) {
		return;
	}

	@Override
	public void onContactIgnored() {
		handler.post(() -> {
			ConversationFragment fragment = ConversationFragment.this;
			fragment.reloadMessages();
		});
	}

	@Override
	public void onChatResult(String user, String s, int statusCode, String s2) {
		return;
	}

	@Override
	public void onGroupResult(String user, String s1, int statusCode, String s3, ChatType chatType) {
		return;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup group,
									 Bundle savedInstanceState) throws Exception {
		View view = super.createContentView(inflater, group, savedInstanceState);
		// onRefresh runs only when hasContactRequests reports false.
		if (!((MessageSearch) getController()).hasContactRequests())
			getController().onRefresh();
		return view;
	}

	@Override
	public void onBadgeCounts(int unreadMessages, int
			contactRequests, int talks) {
		return;
	}

	private void reloadMessages() {
		// reloadMessages and reloadList both end in the same controller reload.
		getController().onReload();
	}

	private void reloadList() {
		getController().onReload();
	}
}
