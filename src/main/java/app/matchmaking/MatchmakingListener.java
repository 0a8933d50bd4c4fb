package app.matchmaking;

import java.util.Collection;

import app.matchmaking2.ApiBase;

/**
 * Listener interface for matchmaking.
 */
public interface MatchmakingListener {

    /**
     * Called when the badge counts for unread messages, contact requests and appointment requests change.
     */
    void onBadgeCounts(int numberUnread, int numberNotifications, int numberOpenRequests);

    /**
     * Called when the app gets notified about a new message from [chatPartner]
     */
    void onUnreadMessages(String chatPartner, int unreadMessages);


    /**
     * Called when the server processed a request for new messages.
     *
     * @param chatPartner The video chat user with whom the app has an ongoing conversation
     * @param json        Response json
     * @param status      HTTP status in case of negative responses. Should be 0 for successful calls
     * @param error       Optional error message
     */
    void onChatResult(String chatPartner, String json, int status, String error);

    /**
     * Called when the server processed a request for new messages.
     *
     * @param chatGroup    The group ID or user ID of the chat
     * @param json         Response json
     * @param status       HTTP status in case of negative responses. Should be 0 for successful calls
     * @param error        Optional error message
     * @param type         Private or group chat
     */
    void onGroupResult(String chatGroup, String json, int status, String error, ApiBase.ChatType type);


    /**
     * New contact requests
     */
    void onNewContact();

    /**
     * Called when a contact is ignored / deleted
     */
    void onContactIgnored();

    /**
     * Called when a new chat message has been received.
     *
     * @return true, if this listener shows the message itself, so no system notification is needed
     */
    boolean onMessageReceived(String id, int badgeCount, String groupId);

    /**
     * Called with the IDs of messages that have been read.
     */
    void onReadReceipts(Collection<String> messageIds);

    /**
     * Called when a queued appointment request has been processed by the server.
     *
     * @param requestId     Internal ID that the application chose when the request was queued
     * @param appointmentid ID of the generated appointment, null, if the request was not successful
     * @param error        Optional error message. Null, if the request was successful
     */
    void onAppointmentChanged (String requestId, String appointmentid, String error);
}
