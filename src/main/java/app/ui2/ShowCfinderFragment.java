/*
 * Hall plan screen whose UI refresh requests show 16 when the uri has a non-empty showcfinder
 * parameter.
 */
package app.ui2;

import android.text.TextUtils;

public class ShowCfinderFragment extends HallPlanFragment  {

	@Override
	protected void refreshUi() {
		if (!TextUtils.isEmpty(uri.getQueryParameter("showcfinder"))) {
			requestShowId(16);
		}
	}

}
