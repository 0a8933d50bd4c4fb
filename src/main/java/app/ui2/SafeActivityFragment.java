/*
 * Starts activities without letting failures escape. A null intent, or blocked external apps,
 * skips the launch silently, and any exception from the launch is replaced by a long "not
 * supported" toast.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.settings.AppLogger;
import app.util.ContactIntents;

public class SafeActivityFragment extends PermissionResultFragment {

	public void startActivitySafely(Intent intent) {
		try {
			if(intent != null && !ContactIntents.isExternalAppsBlocked()) {
				startActivity(intent);
			}
		} catch(Exception e) {
			// A missing handler activity is an expected outcome, so only other exceptions are
			// logged.
			if(!(e instanceof ActivityNotFoundException)) {
				AppLogger.error(getClass(), e);
			}
			Toast.makeText(getActivity(), getString(R.string.not_supported_feature_text), Toast.LENGTH_LONG).show();
		}
	}

	public void startActivityForResultSafely(Intent intent, int requestCode) {
		try {
			if(intent != null && !ContactIntents.isExternalAppsBlocked()) {
				startActivityForResult(intent, requestCode);
			}
		} catch(Exception e) {
			if(!(e instanceof ActivityNotFoundException)) {
				AppLogger.error(getClass(), e);
			}
			Toast.makeText(getActivity(), getString(R.string.not_supported_feature_text), Toast.LENGTH_LONG).show();
		}
	}
}
