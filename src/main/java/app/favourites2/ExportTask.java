/*
 * Runs a file export off the main thread behind a horizontal progress dialog and hands the outcome
 * to a subclass. onPreExecute shows the dialog, then doInBackground calls the subclass's
 * createFile with the task itself as IndexChangeListener. Those listener callbacks become progress
 * and message updates on the dialog. An exception from createFile is returned as the result
 * instead of being thrown, so onPostExecute always dismisses the dialog first. It then either logs
 * and toasts the failure or passes the File, which may be null, to onFileReady.
 */
package app.favourites2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.api.IndexChangeListener;

import app.settings.AppLogger;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class ExportTask extends AsyncTask<Void, Object, Object> implements IndexChangeListener {

	private final ProgressDialog progressDialog;
	private final WeakReference<Context> contextRef;
	/**
	 * Running total for onIndexAdded; onIndexMoved resets it to zero.
	 */
	private int progress;

	public ExportTask(final Context context) {
		this.contextRef = new WeakReference<Context>(context);
		this.progressDialog = new ProgressDialog(context);
		this.progress = 0;
	}

	@Override
	public void onIndexAdded(int value) {
		// Progress here is cumulative: after onIndexMoved(10), two onIndexAdded(3) calls publish 3
		// and then 6 against a maximum of 10.
		publishProgress(progress+= value);
	}
	@Override
	public void onIndexMoved(int value) {
		// Starts a new count and makes value the dialog's maximum, so later onIndexAdded totals
		// are measured against it.
		progress = 0;
		progressDialog.setProgress(0);
		progressDialog.setMax(value);
	}

	@Override
	protected void onPostExecute(Object result) {
		// try to close dialog
		progressDialog.dismiss();
		
		if (result instanceof Exception) {
			AppLogger.error("Data export failed", (Exception) result);
			Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.favourites_export_zip_failed), Toast.LENGTH_SHORT).show();
		} else if (result instanceof File) {
			onFileReady((File) result);
		} else if (result == null) {
			onFileReady(null);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog.setIcon(R.drawable.ic_launcher);

		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);

		// One update may carry both kinds of value; Integers set the bar position and Strings
		// replace the message, applied in order.
		for (Object value : values) {
			if (value instanceof Integer) {
				progressDialog.setProgress((Integer) value);
			} else if (value instanceof String) {
				progressDialog.setMessage((String) value);
			}
		}
	}

	public void setMessage(final String message) {
		progressDialog.setMessage(message);
	}

	@Override
	public void onIndexRemoved(int value) {
		// Unlike onIndexAdded, this publishes value as an absolute position and leaves the running
		// progress field unchanged.
		publishProgress(value);
	}
	@Override
	public void onIndexChanged(int resID) {
		// Resolves the string resource id to text through the held context before publishing it as
		// the dialog message.
		publishProgress(contextRef.get().getString(resID));
	}

	@Override
	protected Object doInBackground(Void... params) {
		Object result;

		try {
			result = createFile(this);
		} catch (Exception e) {
			result = e;
		}

		return result;
	}


	abstract void onFileReady(final File result);

	abstract File createFile(final IndexChangeListener listener);
}
