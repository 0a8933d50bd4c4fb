/*
 * Builds the market update prompt, taking its message, title and both button labels from string
 * resources through DialogFactory.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.teldatix.android.eyeguidecf.bauma16.R;

public final class MarketUpdateDialogs {

	/**
	 * Creates the non-cancelable market update dialog.
	 * 
	 * @return {@link Dialog}
	 */
	public static Dialog createMarketUpdateDialog(Context context, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener ){
		Dialog diag;
		diag = DialogFactory.createSimpleDialogFromResources(
				context,   
				R.string.market_update_dialog_message, 
				R.string.market_update_dialog_title, 
				R.string.market_update_dialog_yes, 
				R.string.market_update_dialog_no, 
				positiveClickListener,
				negativeClickListener);
		// Not cancelable, so neither the back button nor a tap outside closes it; the user has to
		// answer.
		diag.setCancelable(false);
		return diag;
	}
}
