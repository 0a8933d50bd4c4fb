/*
 * Chat calls to the matchmaking server: listing chat partners, fetching peer or group messages,
 * sending messages and changing group subscriptions. Each URL starts from ApiBase.buildRequestUrl
 * and is extended with Uri.Builder, which encodes the added query values, and each request carries
 * the device Authorization header. Only getChatUsers goes through executeRequest and its cache,
 * while the rest run HttpRequestTask with execute() and return the started task. sendMessage
 * chooses group or peer sending by ChatType, and both paths share sendMessageRequest, differing
 * only in endpoint and id parameter name.
 */
package app.matchmaking2;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;

import app.model4.UserProfile;
import app.util.AppUtils;

import network.HttpRequestTask;
import network.ResultCallback;

public class MessageRequests extends ApiBase {
    public static AsyncTask<String, Void, Object> getChatUsers(
            String confirmedOnly,
            String search,
            Context context, boolean showProgress, ResultCallback callback, UserProfile user, boolean useCache, boolean parallel
    ) {
        // Parsing the built URL and calling buildUpon keeps the me parameter and appends new ones
        // after it; null filters are left out entirely rather than sent empty, and confirmedOnly
        // travels as a string.
        final Uri.Builder builder = Uri.parse(buildRequestUrl(context, "chatusersV2", user.getId())).buildUpon();
        if(confirmedOnly != null)
            builder.appendQueryParameter("confirmed", confirmedOnly);
        if(search != null)
            builder.appendQueryParameter("search", search);
        return executeRequest(context, builder.build().toString(), showProgress, callback, useCache, parallel);
    }

    public static AsyncTask<String, Void, Object> getGroupMessages(
            Context context, boolean showProgress, ResultCallback callback, UserProfile user,
            final String groupId,
            Date sinceDate
    ) {
        final Uri.Builder builder = Uri.parse(buildRequestUrl(context, "groups/messages", user.getId())).buildUpon();
        builder.appendQueryParameter("group_id", groupId);
        // Without sinceDate no created_after filter is sent; with one, the date is formatted in
        // UTC by AppUtils.formatUtcDateTime.
        if(sinceDate != null)
            builder.appendQueryParameter("created_after", AppUtils.formatUtcDateTime(sinceDate));

        final Request request =
                new RequestBuilder()
                    .withAuthHeader(context)
                    .url(builder.build().toString())
                    .get()
                    .build();

        return new HttpRequestTask(context, showProgress, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> getMessages(
        Context context,
        boolean showProgress,
        ResultCallback callback,
        UserProfile user,
        String other,
        Date sinceDate
    ) {

        final Uri.Builder builder = Uri.parse(buildRequestUrl(context, "messagesV2", user.getId())).buildUpon();
        // peer carries the other user's id; apart from endpoint and this parameter name the
        // request matches getGroupMessages.
        builder.appendQueryParameter("peer", other);
        if(sinceDate != null)
            builder.appendQueryParameter("created_after", AppUtils.formatUtcDateTime(sinceDate));

        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                .url(builder.build().toString())
                .get()
                .build();

        return new HttpRequestTask(context, showProgress, request, callback).execute();
    }

    private static AsyncTask<String, Void, Object> sendMessageRequest(
        Context context,
        boolean showProgress,
        ResultCallback callback,
        UserProfile user,
        String uuid, String id,
        String text,
        Date writtenAt,
        String endpoint,
        String idKey
    ) {
        // The uuid, the target id under idKey and the write time in UTC go into the query string,
        // while the message text is the raw POST body with content type text/html.
        final Uri.Builder builder = Uri.parse(buildRequestUrl(context, endpoint, user.getId())).buildUpon();
        builder.appendQueryParameter("uuid", uuid);
        builder.appendQueryParameter(idKey, id);
        builder.appendQueryParameter("written_at", AppUtils.formatUtcDateTime(writtenAt));
        final RequestBody body = RequestBody.create(MediaType.parse("text/html"), text);
        final Request request =
            new RequestBuilder()
                .withAuthHeader(context)
                    .url(builder.build().toString())
                .post(body)
                .build();

        return new HttpRequestTask(context, showProgress, request, callback).execute();
    }

    public static AsyncTask<String, Void, Object> sendMessage(
            Context context,
            boolean showProgress, ResultCallback callback, UserProfile user,
            String uuid,
            String targetId,
            String text,
            Date date,
            ChatType chatType
    ) {
        // Any value other than GROUP, including PRIVATE, takes the peer path.
        switch(chatType) {
            case GROUP:
                return sendGroupMessage(context, showProgress, callback, user, uuid, targetId, text, date);
            default:
                return sendPeerMessage(context, showProgress, callback, user, uuid, targetId, text, date);
        }
    }

    /// Subscribes to / unsubscribes from a particular group given by groupId.
    public static AsyncTask<String, Void, Object> setGroupSubscription(
            Context context, boolean showProgress, ResultCallback callback, UserProfile user,
            String groupId, boolean wish
    ) {
        // wish true calls subscribe and false calls unsubscribe, with the same group_id parameter
        // either way.
        final Uri.Builder builder = Uri.parse(
                buildRequestUrl(context, wish ? "groups/subscribe" : "groups/unsubscribe", user.getId())).buildUpon();
        builder.appendQueryParameter("group_id", groupId);

        final Request request =
                new RequestBuilder()
                        .withAuthHeader(context)
                        .url(builder.build().toString())
                        .post(RequestBody.create(null, new byte[0]))
                        .build();

        return new HttpRequestTask(context, showProgress, request, callback).execute();
    }


    private static AsyncTask<String, Void, Object> sendGroupMessage(
            Context context,
            boolean showProgress, ResultCallback callback, UserProfile user, String uuid, String id,
            String text, Date date
    ) {
        // Group sends use groups/send with the target passed as group_id.
        return sendMessageRequest(context, showProgress, callback, user, uuid, id, text, date, "groups/send", "group_id");
    }

    private static AsyncTask<String, Void, Object> sendPeerMessage(
            Context context,
            boolean showProgress, ResultCallback callback, UserProfile user,
            String uuid,
            String id,
            String text,
            Date date
    ) {
        // Peer sends use messages/send with the target passed as peer, the same parameter name
        // getMessages uses.
        return sendMessageRequest(context, showProgress, callback, user, uuid, id, text, date, "messages/send", "peer");
    }
}
