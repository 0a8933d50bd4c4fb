/*
 * Builds yes/no confirmation dialogs on top of DialogFactory, with the button labels taken from
 * app string resources.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public final class ConfirmDialogs {

	/**
	 * Creates a non-cancelable yes/no dialog without title.
	 * 
	 * @return {@link Dialog}
	 */
	public static Dialog createConfirmDialog(Context context, String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener ){
		Dialog diag;
		diag = DialogFactory.createSimpleDialog(
				context,   
				message, 
				"", 
				SymeVexCFApp.getInstance().getString(R.string.yes_text),
				SymeVexCFApp.getInstance().getString(R.string.no_text),
				positiveClickListener,
				negativeClickListener);
		// The back button and taps outside do not close the dialog, so the user has to pick yes or
		// no.
		diag.setCancelable(false);
		return diag;
	}
}
