/*
 * Asks the user whether to sync favourites. On OK it closes itself and opens FavSyncPasswordDialog
 * through the activity's support fragment manager under the tag "passworddialog". The message
 * comes from the "favouriteSyncText" entry of the UI custom config; when that entry is null or
 * empty, a string resource is formatted with the host of the app's base URL instead.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.AppConstants;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class FavSyncPromptDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String syncMessageText = SymeVexCFApp.getInstance().getUiCustomConfig().getString("favouriteSyncText");

		builder.setCancelable(false)
				.setNegativeButton(R.string.cancel_text,new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FavSyncPasswordDialog.newInstance().show(FavSyncPromptDialog.this.getActivity().getSupportFragmentManager(), "passworddialog");
					}
				});

		// The host parsed from the base URL is the only argument passed to the resource's format
		// string.
		if (TextUtils.isEmpty(syncMessageText)) {
			Uri uri = Uri.parse(AppConstants.baseUrl);
			String messageText = SymeVexCFApp.getInstance()
					.getString(R.string.fav_download_message);
			builder.setMessage(String.format(messageText, uri.getHost()));
		} else {
			builder.setMessage(syncMessageText);
		}

		return builder.create();
	}

	public static FavSyncPromptDialog newInstance() {
		return new FavSyncPromptDialog();
	}
}
