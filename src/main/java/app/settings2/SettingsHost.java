/*
 * Receives actions that settings pages request, identified by an int code.
 */
package app.settings2;

import android.view.View;

interface SettingsHost {

	public void onPageAction(final View page, final int action);
}
