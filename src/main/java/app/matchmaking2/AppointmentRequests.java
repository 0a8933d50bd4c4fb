package app.matchmaking2;

import ac.a0_2;
import ac.b0_2;
import ac.v_2;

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
        final UserProfile currentUser = getCurrentUser(context);
        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/confirmAppointment", currentUser.getId())
                    + "&appointment_id=" + appointmentId).b();
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> getAppointments(
        Context context, boolean showProgress, ResultCallback callback, UserProfile user, boolean useCache, boolean parallel
    ) {
        String url = buildRequestUrl(context, "appointment/getAppointments", user.getId());
        return executeRequest(context, url, showProgress, callback, useCache, parallel);
    }

    public static void findFreeSlots(
        Context context, Person userProfile, JSONObject parameters, ResultCallback callback
    ) {
        final UserProfile currentUser = getCurrentUser(context);

        final b0_2 body = b0_2.d(v_2.d( "application/json"),
            parameters.toString());
        AppLogger.info(parameters.toString());
        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/findFreeSlots", currentUser.getId()) + "&other=" + userProfile.getId())
                .f("POST", body)
                .b();

        new CachedRequestTask(context, false, request, callback).execute();
    }

    public static void requestAppointment(
        Context context, Person userProfile, CalendarRange calendarRange, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/sendAppointmentRequest", currentUser.getId())
                    + "&other=" + userProfile.getId() + "&occupancy_id=" + calendarRange.getIndex())
                .b();
        new HttpRequestTask(context, false, request, callback).execute();
    }

    public static void clearUnusedSlots(
        Context context, Person userProfile, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/clearUnusedSlots", currentUser.getId())
                    + "&other=" + userProfile.getId())
                .b();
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
            long duration = endDatetime.getTime() - datetime.getTime();
            parameters.put("duration", duration);
        } catch (JSONException e) {
            AppLogger.error(e);
        }

        final b0_2 body = b0_2.d(v_2.d( "application/json"),
            parameters.toString());

        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/suggestAppointment", currentUser.getId()) + "&other=" + otherUserId)
                .f("POST", body)
                .b();
        return new HttpRequestTask(context, true, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> cancelAppointment(
        Context context, String appointmentId, ResultCallback callback) {
        final UserProfile currentUser = getCurrentUser(context);
        final a0_2 request =
            new RequestBuilder()
                .withAuthHeader(context)
                .j(buildRequestUrl(context, "appointment/cancelAppointment", currentUser.getId())
                    + "&appointment_id=" + appointmentId)
                .b();
        return new HttpRequestTask(context, true, request, callback).execute();
    }
}
