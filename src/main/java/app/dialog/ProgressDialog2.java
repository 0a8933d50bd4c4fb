/*
 * A non-cancelable progress dialog whose bar either counts up to a known maximum or runs in
 * indeterminate mode.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.bauma16.R;

public final class ProgressDialog2 extends Dialog {

	ProgressBar progressBar;
	TextView messageView;

	public ProgressDialog2(Context context) {
		super(context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// find ui components
		setTitle(R.string.update_loading_title);
		setContentView(R.layout.dialog_update_progress);
		progressBar = (ProgressBar) findViewById(R.id.dialog_update_progress_bar);
		progressBar.setIndeterminate(false);
		messageView = (TextView) findViewById(R.id.dialog_update_progress_message_text);
		messageView.setText("");

	}	

	/**
	 * Needs onCreate to have run, since the views are looked up there. A max of 0 or less makes
	 * the bar indeterminate with a nominal maximum of 100; in both modes progress restarts at 0.
	 */
	public synchronized void setMessageAndMax(String msg, int max) {
		messageView.setText(msg);
		if (max <= 0) {
			progressBar.setIndeterminate(true);
			progressBar.setMax(100);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
		progressBar.setProgress(0);
		progressBar.invalidate();
	}

	/**
	 * In indeterminate mode, count is ignored and progress rises by one per call. Otherwise count
	 * is the absolute position, for example 5 of a max of 20.
	 */
	public synchronized void updateProgress(int count) {
		if (progressBar.isIndeterminate()) {
			progressBar.setProgress(progressBar.getProgress()+1);
		} else {
			progressBar.setProgress(count);
		}
	}

}
