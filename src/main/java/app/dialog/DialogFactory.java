package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * Every builder here ends in createDialog; the other methods only resolve strings or pass a null
 * dismiss listener.
 */
public final class DialogFactory {

	/**
	 * Creates a new simple dialog from string resources.
	 * 
	 * @param context {@link Context}
	 * @param messageId dialog message string resource id
	 * @param titleId dialog title string resource id
	 * @param positiveClick dialog positive click action
	 * @param negativeClick dialog negative click action
	 * @return simple dialog
	 */
	public final static Dialog createSimpleDialogFromResources(Context context, int messageId, int titleId, int positiveButtonId, int negativeButtonId,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
		// Passes a null dismiss listener, so nothing runs when the dialog is dismissed.
		return createDialogFromResources(context, messageId, titleId, positiveButtonId, negativeButtonId, positiveClick, negativeClick, null);
	}

	/**
	 * Creates a new simple dialog from a message and title string.
	 * 
	 * @param context {@link Context}
	 * @param message dialog message string
	 * @param title dialog title string
	 * @param positiveClick dialog positive click action
	 * @param negativeClick dialog negative click action
	 * @return simple dialog
	 */
	public final static Dialog createSimpleDialog(Context context, String message, String title, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
		// Passes a null dismiss listener, so nothing runs when the dialog is dismissed.
		return createDialog(context, message, title, positiveText, negativeText, positiveClick, negativeClick, null);
	}

	/**
	 * Creates a new dialog from an amount of string resources.
	 * 
	 * @param context {@link Context}
	 * @param messageId dialog message string resource id
	 * @param titleId dialog title string resource id
	 * @param positiveClick dialog positive click action
	 * @param negativeClick dialog negative click action
	 * @param dismissListener dialog dismiss action
	 * @return simple dialog
	 */
	public final static Dialog createDialogFromResources(Context context, int messageId, int titleId, int positiveButtonId, int negativeButtonId,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, DialogInterface.OnDismissListener dismissListener) {
		// Strings are resolved through the application instance, not the given context; the
		// context is used only to build the dialog. An unknown resource id throws
		// Resources.NotFoundException.
		return createDialog(context, SymeVexCFApp.getInstance().getString(messageId),
				SymeVexCFApp.getInstance().getString(titleId), 
				SymeVexCFApp.getInstance().getString(positiveButtonId),
				SymeVexCFApp.getInstance().getString(negativeButtonId), 
				positiveClick, negativeClick, dismissListener);
	}

	/**
	 * Creates a new dialog from a message and title string.
	 * 
	 * @param context {@link Context}
	 * @param message dialog message string
	 * @param title dialog title string
	 * @param positiveClick dialog positive click action
	 * @param negativeClick dialog negative click action
	 * @param dismissListener dialog dismiss action
	 * @return simple dialog
	 */
	public final static Dialog createDialog(Context context, String message, String title, String positiveButtonText, String negativeButtonText,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, DialogInterface.OnDismissListener dismissListener) {
		// A button with null or empty text is not shown. A null click listener still lets its
		// button close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setTitle(title)
				.setPositiveButton(positiveButtonText, positiveClick)
				.setNegativeButton(negativeButtonText, negativeClick);
		builder.setOnDismissListener(dismissListener);
		// The dialog is only created, not shown; callers call show() themselves.
		return builder.create();
	}

}
