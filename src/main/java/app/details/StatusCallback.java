/*
 * Receives the reply to the status check made when the talk loads. Errors and error statuses are
 * only logged, with no dialog. A reply that parses as a non-empty JSON array sets the fragment's
 * registered flag from its first object, redraws the text and shows the reservation area.
 */
package app.details;

import android.text.TextUtils;

import app.settings.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StatusCallback extends TalkDetailsFragment.ReservationCallback {

    final TalkDetailsFragment outer;

    @Override
    public void onStatus(int status, String error) {
        if (!TextUtils.isEmpty(error))
            AppLogger.error(error);
    }

    @Override
    public void onSuccess(String str) {
        AppLogger.info(str);
        try {
            JSONArray array = new JSONArray(str);
            if (array.length() > 0) {
                JSONObject object = array.getJSONObject(0);
                // optString gives an empty string for a missing key, so only the exact text true
                // counts as registered. An empty array leaves everything untouched.
                String registered = object.optString("registered");
                outer.registered = registered.equals("true");
                outer.updateReservationText();
                outer.setReservationVisible(true);
            }
        } catch (JSONException e) {
            AppLogger.error(e);
        }
    }

    StatusCallback(TalkDetailsFragment fragment) {
        fragment.super();
        outer = fragment;
    }

    @Override
    public void onError(Exception e) {
        AppLogger.logNetworkError(TalkDetailsFragment.class, e);
    }
}
