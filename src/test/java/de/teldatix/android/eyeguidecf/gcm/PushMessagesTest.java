/*
 * Robolectric test that feeds FCM-shaped messages straight into ReceiverService.onMessageReceived
 * and checks where each one ends up: a notification in the shadow NotificationManager, a broadcast
 * intent, a started service, or nothing. setUp starts the local server, installs the bundled
 * content and attaches the app as the service's base context, and all of this must happen before
 * the first receive. A second test checks that onNewToken leads to a registration request at that
 * server that carries the token and the device settings. stop shuts the server down after every
 * test.
 */
package de.teldatix.android.eyeguidecf.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.content.ContentUpdateTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.FairServer;

/**
 * Push messages handed to ReceiverService as FCM delivers them, and the token registration at the stand-in push
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Started fresh in setUp and stopped in stop; the token test reads the requests it has
     * recorded.
     */
    private FairServer server;
    private ReceiverService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        ContentUpdateTest.installBundledContent();
        app = SymeVexCFApp.getInstance();
        // as the system hands the service its context (ServiceController cannot reflect over FirebaseMessagingService
        // here: play-services-cloud-messaging is not on the test classpath)
        service = new ReceiverService();
        // attachBaseContext is protected on ContextWrapper, so it is called through reflection; a
        // ContextWrapper without a base context fails on getSystemService and preference calls.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Arguments alternate key and value, e.g. ("type", "chat", "message", "Hello") gives a bundle
     * with type=chat and message=Hello; an odd count throws at the last key.
     */
    private void receive(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // The condition is never true, so waitFor runs out its whole timeout, which gives work the
        // service starts time to post its notification or intent before the asserts run.
        AppRun.waitFor(() -> false, 100);
    }

    /**
     * Returns every notification posted so far, so the counts below add up across the receives of
     * one test.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void eachMessageTypeEndsWhereTheAppExpectsIt() {
        // A chat message posts no notification.
        receive("type", "chat", "message", "Hello", "sender_id", "u1");
        assertEquals(0, notifications().size());

        // Appointment and request messages each post one notification, giving 2.
        receive("type", "appointment", "message", "Meeting moved", "title", "Matchmaking");
        receive("type", "request", "message", "New contact request");
        assertEquals(2, notifications().size());

        receive("type", "confirm", "peer_id", "p7");
        // The last broadcast is taken because earlier receives may also have broadcast.
        Intent confirm = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM", confirm.getAction());
        assertEquals("p7", confirm.getStringExtra("peer_id"));
        // Still 2, so a confirm message only broadcasts and posts no notification.
        assertEquals(2, notifications().size());

        // No type but a url: the match is by content text, since the order of notifications is not
        // assumed.
        receive("title", "News", "message", "Hall B opens", "url", "http://127.0.0.1:8765/files/news.html", "id", "n1");
        Notification news = null;
        for (Notification n : notifications()) {
            // String.valueOf because the content text is a CharSequence that may be null.
            if ("Hall B opens".equals(String.valueOf(shadowOf(n).getContentText()))) {
                news = n;
            }
        }
        assertNotNull(news);
        assertNotNull(news.contentIntent);

        // The expiration is one minute ahead, so the call is still live: a service is started and
        // a third notification is posted.
        receive("message", "Call from booth 12", "url", "egcf://videoincomingcall?room=r1",
                "expiration", Long.toString(System.currentTimeMillis() + 60_000));
        Intent call = shadowOf(app).getNextStartedService();
        assertNotNull(call);
        assertEquals("videoincomingcall", call.getData().getHost());
        assertEquals("Call from booth 12", call.getStringExtra("message"));
        assertEquals(3, notifications().size());

        // An expiration of 1000 ms after the epoch is long past, so no service is started and the
        // count stays at 3.
        receive("message", "Missed call", "url", "egcf://videoincomingcall?room=r2", "expiration", "1000");
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(3, notifications().size());

        // With push notifications turned off, even a plain message posts nothing.
        SymeVexCFApp.getInstance().putBooleanPref("pushNotificationsEnabled", false);
        receive("message", "Silent");
        assertEquals(3, notifications().size());
    }

    @Test
    public void newTokenIsRegisteredAtTheConfiguredPushServer() {
        // The space in the token checks form encoding, which turns it into "+".
        service.onNewToken("tok 1");
        // Registration runs in the background, so the test waits up to 20000 for the request to
        // arrive.
        assertTrue(AppRun.waitFor(() -> !server.received("/push/register").isEmpty(), 20_000));
        String query = server.received("/push/register").get(0).query;
        assertTrue(query, query.contains("token=tok+1"));
        assertTrue(query, query.contains("platform=android"));
        assertTrue(query, query.contains("mode=production"));
        // uid is sent empty and is not the last parameter.
        assertTrue(query, query.contains("uid=&"));
        assertTrue(query, query.contains("lang=en"));
    }
}
