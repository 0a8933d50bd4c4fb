/*
 * Appointment calls to the matchmaking server, each built on ApiBase. The current user's id
 * becomes the me parameter, the other party or appointment is appended as extra query text, and
 * the request carries the device header. Listing and free-slot searches go through cached tasks,
 * while confirm, request, suggest, cancel and slot clearing use HttpRequestTask. Every method
 * except getAppointments reads getCurrentUser first, so a stored profile must exist before they
 * are called, and results arrive through the ResultCallback.
 */
package app.matchmaking2;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.model4.CalendarRange;
import app.model4.Person;
import app.model4.UserProfile;
import app.settings.AppLogger;
import app.util.AppUtils;

import network.CachedRequestTask;
import network.HttpRequestTask;
import network.ResultCallback;

public class AppointmentRequests extends ApiBase {
    public static AsyncTask<String, Void, Object> confirmAppointment(
        Context context, String appointmentId, ResultCallback callback) {
        // No method is set on the builder, so OkHttp sends a GET; appointmentId is appended
        // unencoded after the me parameter.
        final UserProfile currentUser = getCurrentUser(context);
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/confirmAppointment", currentUser.getId())
                    + "&appointment_id=" + appointmentId).build();
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> getAppointments(
        Context context, boolean showProgress, ResultCallback callback, UserProfile user, boolean useCache, boolean parallel
    ) {
        // Unlike the other methods, uses the passed user rather than the stored profile, and
        // leaves caching and executor choice to the caller through executeRequest.
        String url = buildRequestUrl(context, "appointment/getAppointments", user.getId());
        return executeRequest(context, url, showProgress, callback, useCache, parallel);
    }

    public static void findFreeSlots(
        Context context, Person userProfile, JSONObject parameters, ResultCallback callback
    ) {
        final UserProfile currentUser = getCurrentUser(context);

        // The parameters object is sent unchanged as a JSON POST body and also logged at info
        // level, with the other user's id in the other query parameter.
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"),
            parameters.toString());
        AppLogger.info(parameters.toString());
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/findFreeSlots", currentUser.getId()) + "&other=" + userProfile.getId())
                .method("POST", body)
                .build();

        // Uses the CachedRequestTask constructor without a useCache flag and returns nothing, so
        // the caller sees the outcome only through the callback.
        new CachedRequestTask(context, false, request, callback).execute();
    }

    public static void requestAppointment(
        Context context, Person userProfile, CalendarRange calendarRange, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/sendAppointmentRequest", currentUser.getId())
                    + "&other=" + userProfile.getId() + "&occupancy_id=" + calendarRange.getIndex())
                .build();
        new HttpRequestTask(context, false, request, callback).execute();
    }

    public static void clearUnusedSlots(
        Context context, Person userProfile, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/clearUnusedSlots", currentUser.getId())
                    + "&other=" + userProfile.getId())
                .build();
        // Fire-and-forget GET with no returned task; the callback is the only result path.
        new HttpRequestTask(context, false, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> suggestAppointment(
        Context context, String otherUserId, String name, String room, String description, Date datetime, Date endDatetime, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", name);
            parameters.put("room", room);
            parameters.put("description", description);
            parameters.put("date", AppUtils.formatIsoDateTime(datetime));
            // Duration is end minus start in milliseconds, e.g. 10:00 to 10:30 gives 1800000, and
            // an end before the start gives a negative value; the start itself goes out through
            // AppUtils.formatIsoDateTime.
            long duration = endDatetime.getTime() - datetime.getTime();
            parameters.put("duration", duration);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever fields
            // were put before it.
            AppLogger.error(e);
        }

        final RequestBody body = RequestBody.create(MediaType.parse("application/json"),
            parameters.toString());

        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/suggestAppointment", currentUser.getId()) + "&other=" + otherUserId)
                .method("POST", body)
                .build();
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> cancelAppointment(
        Context context, String appointmentId, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        // Same shape as confirmAppointment, with the appointment id appended unencoded to the
        // cancelAppointment URL.
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(buildRequestUrl(context, "appointment/cancelAppointment", currentUser.getId())
                    + "&appointment_id=" + appointmentId)
                .build();
        return new HttpRequestTask(context, true, request, callback).execute();
    }
}
