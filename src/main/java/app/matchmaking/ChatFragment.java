/*
 * Shows a one-to-one matchmaking chat in a web view and updates it by injecting JavaScript calls
 * such as loadMessage, changeStatus and changeMessageId. History is requested through
 * MatchmakingManager when the fragment starts. The reply arrives in onGroupResult and waits in
 * pendingHistoryJson until the page has finished loading, so messages are only injected into a
 * loaded page. Links with the app scheme that are clicked in the page are intercepted to send text
 * or confirm appointments, and each path ends in a local echo or a new sync. Manager callbacks
 * that touch the web view are posted through a main-looper handler.
 */
package app.matchmaking;

import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.matchmaking2.ApiBase;
import app.matchmaking2.AppointmentRequests;
import app.model4.Person;
import app.model4.UserProfile;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.ui2.WebFragment;
import app.util.AppUtils;
import app.util.MatchmakingUtils;
import app.util.StringUtils;
import app.util.UriUtils;
import network.ResultCallback;

public class ChatFragment extends WebFragment implements MatchmakingListener {

    /**
     * Read from the fragment's uri query in createContentView and used both to request history and
     * to filter incoming messages.
     */
    private String receiverId;
    private String receiverInitials;
    private String receiverAvatar;
    /**
     * Date of the last message parsed, which is the last entry of the last history reply; it is
     * passed to every later startPrivateRequest.
     */
    Date lastMessageDate;
    /**
     * Null when nobody is logged in; onResume then navigates back and onStart skips the sync.
     */
    UserProfile currentUser;
    /**
     * Set only in onPageFinished; until then flushPendingHistory leaves the history queued.
     */
    private boolean pageLoaded;
    /**
     * Raw history JSON waiting for the page; cleared after one parse attempt, whether it succeeds
     * or fails.
     */
    String pendingHistoryJson;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one sync runs at a time: a non-null value makes startSync a no-op, and onGroupResult
     * and onStop reset it.
     */
    AsyncTask<?,?,?> syncTask;

    /**
     * Handles the Confirm link built in parseMessages; any status reply or exception counts as a
     * failure, and success resyncs at once so the confirmation message shows up.
     */
    private void confirmRequest(Uri uri) {
        String appointmentId = uri.getQueryParameter("id");

        AppointmentRequests.confirmAppointment(getContext(), appointmentId, new ResultCallback() {
            @Override
            public void onError(Exception e) {
                MatchmakingUtils.showNetworkError(getContext());
            }

            @Override
            public void onStatus(int statusCode, String response) {
                MatchmakingUtils.showNetworkError(getContext());
            }

            @Override
            public void onSuccess(String response) {
                startSync(true);
            }
        });

    }

    @Override
    protected boolean shouldShowOpenInBrowser() {
        return false;
    }

    @Override
    protected boolean shouldShowFeedback() {
        return false;
    }

    @Override
    protected boolean shouldShowAddToFavorites() {
        return false;
    }

    /**
     * Consumes app-scheme links whose host matches the chat key or the video-call key and lets
     * every other URL load normally.
     */
    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        if (UriUtils.isAppScheme(uri.getScheme())) {
            String host = uri.getHost();
            // The path is the action name; for the Confirm link built in parseMessages, "/confirm"
            // becomes "confirm" after the slash is stripped. Unknown actions still return true, so
            // the web view never tries to load them.
            if (host != null && host.equalsIgnoreCase(SymeVexCFApp.getInstance().chatKey)) {
                String key = uri.getPath();
                if (key != null) {
                    if (key.startsWith("/")) {
                        key = key.substring(1);
                    }

                    switch (key) {
                        case "send":
                            sendTextMessage(uri);
                            break;
                        case "confirm":
                            confirmRequest(uri);
                            break;
                    }
                    return true;
                }
            } else if (SymeVexCFApp.getInstance().videoCallKey.equalsIgnoreCase(host)) {
                if (AppSettings.isNeverEnabledCheck()) {
                    listener.openUri(UriUtils.buildPlainChatUri(currentUser.getId(), receiverId, title, receiverInitials, receiverAvatar));
                }
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onPageFinished(WebView view) {
        // Set before flushPendingHistory so that history which arrived before the page was ready
        // is parsed now.
        pageLoaded = true;
        super.onPageFinished(view);
        flushPendingHistory();
        // The push hint is shown on every page load while push is off; the positive button opens
        // the common settings page and the negative one only dismisses the dialog.
        if (!AppSettings.isPushNotificationsEnabled()) {
            if (getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.mm_chat_allow_push_hint);
                builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.openUri(UriUtils.settingsPageUri("common"));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        if (currentUser == null) {
            MatchmakingUtils.showErrorResource(getContext(), R.string.mm_error_not_logged_in);
            listener.navigateBack();
        }
    }

    @Override
    public void onStart() {
        // The listener is registered before the sync starts so that the history result reaches
        // this fragment.
        MatchmakingManager.getInstance().addListener(this);

        if (currentUser != null) {
            startSync(true);
        }


        super.onStart();
    }

    @Override
    public void onStop() {
        // Cancelling and clearing the task lets the next onStart begin a fresh sync.
        MatchmakingManager.getInstance().removeListener(this);

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        super.onStop();
    }

    /**
     * Renders every message of a history reply through addMessage, then offers accept and ignore
     * actions if the contact is not yet confirmed. A null "user" aborts before any message is
     * shown.
     */
    protected void parseMessages(String respJson) throws JSONException {
        JSONObject resp = new JSONObject(respJson);
        if (resp.isNull("user")) {
            MatchmakingUtils.showErrorResource(getContext(), R.string.mm_error_user_not_found);
            return;
        }
        JSONArray messages = resp.getJSONArray("messages");
        JSONObject user = resp.getJSONObject("user");

        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            String id = msg.getString("id");
            String content = msg.getString("message");
            String date = msg.getString("created_at");
            String senderId = msg.getString("sender_id");
            String read = msg.getString("read");
            String sent = msg.getString("sent");
            String type = msg.getString("type");

            String status;

            // Read takes priority over sent: read "1" with sent "1" gives read, read "0" with sent
            // "1" gives delivered, and both "0" gives sent.
            if ("1".equals(read)) {
                status = getString(R.string.mm_chat_status_read);
            } else if ("1".equals(sent)) {
                status = getString(R.string.mm_chat_status_delivered);
            } else {
                status = getString(R.string.mm_chat_status_sent);
            }

            boolean outgoing = currentUser.getId().equals(senderId);

            // For appointments the message body is itself JSON holding from (epoch millis),
            // block_state, room, table_no and id. Block state 2 is a request shown with its local
            // date-time and escaped room and table, and 3 is a confirmation.
            if (type.equals("appointment")) {
                JSONObject appointment = new JSONObject(content);
                long fromTime = appointment.getLong("from");

                java.util.Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromTime);

                DateFormat displayFormat = SimpleDateFormat.getDateTimeInstance();

                if (outgoing) {
                    int blockState = appointment.getInt("block_state");
                    if (blockState == 2) {
                        content = getString(R.string.mm_appointment_request_sent)
                                + "<br/>" + displayFormat.format(calendar.getTime());

                        content += "<br/>" + getString(R.string.mm_room_table_format,
                                StringUtils.escapeHtml(appointment.getString("room")),
                                StringUtils.escapeHtml(appointment.getString("table_no")));
                    } else if (blockState == 3) {
                        content = getString(R.string.mm_appointment_confirmation_sent);
                    }
                } else {

                    int blockState = appointment.getInt("block_state");

                    if (blockState == 2) {
                        content = getString(R.string.mm_appointment_request_received)
                                + "<br/>" + displayFormat.format(calendar.getTime());

                        content += "<br/>" + getString(R.string.mm_room_table_format,
                                StringUtils.escapeHtml(appointment.getString("room")),
                                StringUtils.escapeHtml(appointment.getString("table_no")));

                        // Only the receiving side gets the link; shouldOverrideUrl sends it to
                        // confirmRequest with the URI-encoded appointment id.
                        content += "<br/><a href=\"egcf-link://chat/confirm?id=" + Uri.encode(appointment.getString("id")) + "\">Confirm</a>";
                    } else if (blockState == 3) {
                        content = getString(R.string.mm_appointment_confirmation_received);
                    }
                }
            } else {
                // An empty first message stands for a contact request and gets an italic
                // placeholder. All other text is HTML-escaped because the page renders content as
                // markup.
                if (i == 0 && TextUtils.isEmpty(content)) {
                    content = "<i>" + getString(R.string.mm_contact_request) + "</i>";
                } else {
                    content = StringUtils.escapeHtml(content);
                }
            }

            // Overwritten for each message, so after the loop it holds the date of the array's
            // last entry.
            lastMessageDate = AppUtils.parseUtcDate(date);

            addMessage(id, content, lastMessageDate, status, outgoing, senderId);
        }

        String contactRequestUrl = null;
        if (user != null) {
            Person person = Person.fromJson(user);
            if (!person.matchConfirmed) {
                contactRequestUrl = person.getContactUrl();
            }
        }

        // The ignore URL is derived from the contact URL, so ".../contact/42" becomes
        // ".../ignore/42"; all four arguments are JS-quoted before injection.
        if (!TextUtils.isEmpty(contactRequestUrl)) {
            String jsCode = String.format("javascript: addConfirmation(%s, %s, %s, %s);",
                    StringUtils.quoteJs(contactRequestUrl),
                    StringUtils.quoteJs(getString(R.string.mm_accept_request)),
                    StringUtils.quoteJs(contactRequestUrl.replace("/contact/", "/ignore/")),
                    StringUtils.quoteJs(getString(R.string.mm_ignore_request))
            );

            webView.loadUrl(jsCode);
        }
    }

    /**
     * The now flag is passed through to the manager, and nothing happens while a sync is still
     * outstanding.
     */
    protected void startSync(boolean now) {
        if (syncTask == null) {
            syncTask = MatchmakingManager.getInstance()
                    .startPrivateRequest(getContext(), now, currentUser, receiverId, lastMessageDate);
        }
    }

    /**
     * Returns true when the error has been handled, so the caller skips the result. A 403 resets
     * the confirmation and goes home, any non-null error text shows a toast and navigates back,
     * and a null error with any other code is ignored.
     */
    protected boolean handleError(int statusCode, String response) {
        if (statusCode == 403) {
            MatchmakingUtils.resetAndNotifyConfirmationLost();
            listener.openUri(listener.getHomeUri());
            return true;
        } else if (response != null) {
            Toast.makeText(SymeVexCFApp.getInstance(),
                    R.string.exhibitor_details_appointment_request_failed,
                    Toast.LENGTH_SHORT).show();

            listener.navigateBack();
            return true;
        }
        return false;
    }


    /**
     * On a parse failure the payload and the exception are logged, and the JSON is still dropped
     * so the same bad payload is not parsed again.
     */
    protected void flushPendingHistory() {
        if (pageLoaded && pendingHistoryJson != null) {
            try {
                parseMessages(pendingHistoryJson);
            } catch (Exception e) {
                AppLogger.info(pendingHistoryJson);
                AppLogger.error(e);
            }
            pendingHistoryJson = null;
        }
    }


    /**
     * Only PRIVATE chat-type results are rendered here. syncTask is cleared on every outcome so
     * the next startSync can run.
     */
    @Override
    public void onGroupResult(String groupId, String result, int statusCode, String error, ApiBase.ChatType chatType) {
        if (!handleError(statusCode, error)) {

            if (result != null) {
                if (ApiBase.ChatType.PRIVATE.compareTo(chatType) == 0) {
                    pendingHistoryJson = result;
                    flushPendingHistory();
                }
            }
        }

        syncTask = null;
    }

    @Override
    public void onChatResult(String chatKey, String result, int statusCode, String error) {

    }

    /**
     * Returns true only for messages from this chat's receiver while the view exists; the refresh
     * itself is posted to the main thread.
     */
    @Override
    public boolean onMessageReceived(String contactId, int active, String text) {
        if (contactId.equals(getReceiverId())) {
            if (getView() != null) {
                refreshAndNotify();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNewContact() {

    }

    @Override
    public void onContactIgnored() {

    }

    @Override
    public void onUnreadMessages(String contactId, int count) {

    }

    /**
     * A non-null result is shown as an error message. Otherwise the page swaps the message's old
     * id for the new one and marks it sent, and both scripts are logged.
     */
    @Override
    public void onAppointmentChanged(String oldId, String newId, String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    if (result != null) {
                        MatchmakingUtils.showErrorMessage(getContext(), result);
                    } else if (oldId != null && newId != null) {
                        String jsCode = String.format("javascript: changeMessageId(%s, %s);",
                                StringUtils.quoteJs(oldId),
                                StringUtils.quoteJs(newId)
                        );
                        webView.loadUrl(jsCode);
                        AppLogger.info(jsCode);

                        jsCode = String.format("javascript: changeStatus(%s, %s);",
                                StringUtils.quoteJs(newId),
                                StringUtils.quoteJs(getString(R.string.mm_chat_status_sent)));

                        webView.loadUrl(jsCode);
                        AppLogger.info(jsCode);
                    }
                }
            }
        });
    }

    @Override
    public void onBadgeCounts(int contacts, int appointments, int unreadChats) {

    }


    /**
     * Posts a non-immediate sync, which is skipped while one is running or the view is gone. The
     * sound plays in either case.
     */
    protected void refreshAndNotify() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    startSync(false);
                }
                playNotificationSound();
            }
        });
    }

    private String getReceiverId() {
        return receiverId;
    }

    /**
     * All receipts go into one javascript: URL, so for ids a and b the page runs changeStatus for
     * a, then for b, each set to the read label. An empty collection loads just the bare prefix.
     */
    @Override
    public void onReadReceipts(final Collection<String> messageIds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    String jsCode = "javascript: ";

                    for (String messageId : messageIds) {
                        jsCode += String.format("changeStatus(%s, %s);",
                                StringUtils.quoteJs(messageId),
                                StringUtils.quoteJs(getString(R.string.mm_chat_status_read))
                        );
                    }

                    webView.loadUrl(jsCode);
                    AppLogger.info(jsCode);

                }
            }
        });
    }


    /**
     * Uses the receiver's initials and avatar for every message, outgoing ones too, and never
     * passes a local id.
     */
    protected void addMessage(final String messageId,
                              final String content,
                              final Date date,
                              final String status,
                              final boolean outgoing, final String senderId) {

        appendMessageToWebView(messageId, content, date, status, outgoing, senderId, null,
                receiverInitials, receiverAvatar);
    }

    /**
     * Null initials, avatar and localId become empty strings before quoting. The status is sent
     * only for outgoing messages, and incoming ones get an empty string.
     */
    protected void appendMessageToWebView(final String messageId,
                                          final String content,
                                          final Date date,
                                          final String status,
                                          final boolean outgoing,
                                          final String senderId,
                                          final String localId,
                                          final String initials,
                                          final String userAvatar) {

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String jsCode = String.format("javascript: loadMessage(%s, %s, %s, %s, %s, %s, %s, %s, %s);",
                StringUtils.quoteJs(messageId),
                StringUtils.quoteJs(initials == null ? "" : initials),
                StringUtils.quoteJs(userAvatar == null ? "" : userAvatar),
                StringUtils.quoteJs(content),
                StringUtils.quoteJs(AppUtils.formatIsoDateTime(date)),
                StringUtils.quoteJs(outgoing ? status : ""),
                StringUtils.quoteJs(outgoing ? "outgoing" : "incoming"),
                StringUtils.quoteJs(senderId),
                StringUtils.quoteJs(localId == null ? "" : localId));

        webView.loadUrl(jsCode);
    }

    /**
     * Plays the default notification sound with notification usage. Any failure, such as a missing
     * ringtone, is logged and not rethrown.
     */
    protected void playNotificationSound() {

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(SymeVexCFApp.getInstance(), notification);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            r.setAudioAttributes(audioAttributes);
            r.play();
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * Shows the message at once with the sending status and escaped text, using the local id the
     * manager returns for the queued request.
     */
    protected void sendTextMessage(Uri uri) {
        String text = uri.getQueryParameter("text");

        String msgLocalId = MatchmakingManager.getInstance().enqueuePrivateRequest(receiverId, text, new Date(), currentUser);

        addMessage(msgLocalId, StringUtils.escapeHtml(text), new Date(),
                getString(R.string.mm_chat_status_sending), true, currentUser.getId());
    }

    /**
     * Reads the receiver parameters and the current user before the view is built; these fields
     * must be set before onStart and onResume, which run after view creation.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        receiverId = uri.getQueryParameter("receiver");

        receiverInitials = uri.getQueryParameter("initials");
        receiverAvatar = uri.getQueryParameter("avatar");

        currentUser = ApiBase.getCurrentUser(getContext());

        return super.createContentView(inflater, container, savedInstanceState);
    }
}
