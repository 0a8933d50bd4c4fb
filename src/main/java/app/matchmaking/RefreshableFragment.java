/*
 * An entity list that registers with MatchmakingManager as an appointment listener while it is
 * started. refresh posts a controller reload to the thread that created the fragment.
 */
package app.matchmaking;

import android.os.Handler;

import app.ui.list.EntityListFragment;

public class RefreshableFragment extends EntityListFragment
		implements Refreshable {
	private Handler handler;

	public RefreshableFragment() {
		this.handler = new Handler();
	}

	@Override
	public void onStart() {
		super.onStart();
		MatchmakingManager.getInstance()
				.addAppointmentListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MatchmakingManager.getInstance()
				.removeAppointmentListener(this);
	}

	private void refreshContent() {
		getController().onReload();
	}

	@Override
	public void refresh() {
		// Posting through the handler lets refresh be called from any thread.
		this.handler.post(() -> {
			RefreshableFragment fragment = RefreshableFragment.this;
			fragment.refreshContent();
		});
	}
}
