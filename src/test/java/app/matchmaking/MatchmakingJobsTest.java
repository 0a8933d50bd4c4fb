/*
 * Drives the launched app and its matchmaking server through profile registration, the home page's
 * states, the registration wizard, private and group chat, an incoming call push, appointments and
 * the person list. The test acts on the app by opening links through the shell's openUri, by
 * tapping page links through the web view's client and by pressing dialog buttons. A second device
 * is imitated with plain HTTP calls to the same server's API, sent with its own device header. The
 * app updates its pages with javascript: calls, so a custom WebView shadow records every URL and
 * script in one shared list. Tests clear that list before a step and then await a substring of the
 * scripts it produces.
 */
package app.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.matchmaking2.ApiBase;
import app.model4.UserProfile;
import app.util.UriUtils;
import call.CallActivity;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

/**
 * Matchmaking from the running app against the stand-in matchmaking server: the profile editor registers the device's
 * user, the networking home follows its state and finishes the registration with the wizard, chat and appointments go
 * to and come from a second device registered on the same server, an incoming call push rings and opens the call page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchmakingJobsTest.RecordingWebView.class)
public class MatchmakingJobsTest {
    /**
     * Keeps every URL and javascript: call a web view gets (Robolectric keeps only the last), and tells the web
     * view's client that a page finished loading, as a device's web view does.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all web views and tests, so every access is synchronized on the
         * list itself. Tests clear it so that scripts from earlier steps cannot satisfy a later
         * wait.
         */
        static final List<String> LOADED = new ArrayList<>();
        /**
         * The WebView being shadowed, handed to onPageFinished as a device's web view would pass
         * itself.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            record(url);
            super.loadUrl(url, headers);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (LOADED) {
                LOADED.add(script);
            }
            super.evaluateJavascript(script, callback);
        }

        private void record(String url) {
            synchronized (LOADED) {
                LOADED.add(url);
            }
            WebViewClient client = getWebViewClient();
            // javascript: URLs are not page loads, so only other URLs report a finished page. The
            // call is posted to the main looper instead of being made inline, so it runs after
            // loadUrl has returned, as it does on a device.
            if (client != null && !url.startsWith("javascript:")) {
                new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, url));
            }
        }
    }

    private static final String DEVICE = "robolectric-device-1";
    private AppRun run;
    private EgcfFragmentActivity shell;

    @After
    public void stop() {
        // run stays null if start() failed before the launch, so there is nothing to stop.
        if (run != null) run.stop();
    }

    // ------------------------------------------------------------ helpers

    private void start() throws Exception {
        // a fresh install: the user an earlier test of this class cached in ApiBase (a static, kept in the JVM) is gone
        ReflectionHelpers.setStaticField(ApiBase.class, "currentUser", null);
        run = AppRun.launch(null);
        shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
    }

    /** Opens the link in the shell and waits for a new screen of the class. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(String uri, Class<T> screen) {
        // The screen shown before the link is kept, so the wait below needs a new instance and not
        // just the screen of that class already showing.
        Fragment before = shown();
        shell.openUri(Uri.parse(uri));
        AppRun.waitFor(() -> screen.isInstance(shown()) && shown() != before && shown().getView() != null, 10_000);
        // The result of waitFor is ignored. If the wait timed out, this assertion reports the link
        // and the screen that was reached.
        assertTrue(uri + " -> " + shown(), screen.isInstance(shown()));
        return (T) shown();
    }

    /** The screen the shell shows (its left pane). */
    private Fragment shown() {
        try {
            // leftFragment is private to the activity and is read by reflection. If the field is
            // renamed, every helper that uses shown() fails with an AssertionError.
            java.lang.reflect.Field f = EgcfFragmentActivity.class.getDeclaredField("leftFragment");
            f.setAccessible(true);
            return (Fragment) f.get(shell);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A plain substring match over everything recorded, both URLs and scripts. A short part such
     * as a first name matches any longer script that contains it.
     */
    private static boolean js(String part) {
        synchronized (RecordingWebView.LOADED) {
            for (String url : RecordingWebView.LOADED) {
                if (url.contains(part)) return true;
            }
        }
        return false;
    }

    private static void awaitJs(String part) {
        AppRun.waitFor(() -> js(part), 10_000);
        // The failure message lists everything recorded, so a missing script can be compared with
        // what the page actually got.
        assertTrue(part + " not in " + RecordingWebView.LOADED, js(part));
    }

    /** Taps a link of the fragment's page. */
    private static void tap(Fragment page, String link) {
        WebView web = AppRun.views(page.getView(), WebView.class, new ArrayList<>()).get(0);
        // The client has to return true, which means the app handled the link itself and the web
        // view did not load it.
        assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
    }

    /** Clicks the list's rows in turn until the screen of the class shows. */
    private void clickRowsUntil(Fragment list, Class<? extends Fragment> screen) {
        AdapterView<?> rows = rows(list.getView());
        // Stops after the first click that shows the screen, or after the last row. Each click
        // waits up to 2 s for the screen. A view with no AdapterView inside clicks nothing.
        for (int i = 0; rows != null && i < rows.getCount() && !screen.isInstance(shown()); i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
            AppRun.waitFor(() -> screen.isInstance(shown()) && shown().getView() != null, 2000);
        }
    }

    /**
     * A depth-first search that returns the first AdapterView in child order, or null.
     */
    private static AdapterView<?> rows(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> w = rows(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The showing dialog that holds the text (start prompts may show meanwhile), or null. */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in ShadowDialog's list, so isShowing is checked. The match is
            // a substring of the joined texts of the dialog.
            if (d.isShowing() && texts(d).contains(text)) return d;
        }
        return null;
    }

    private static void dismiss(Dialog d) {
        assertNotNull("no such dialog", d);
        d.dismiss();
    }

    /**
     * The newest dialog still showing, leaving out progress dialogs of background requests and the exact-alarm
     * prompt the start shows at a varying time.
     */
    private static Dialog dialog() {
        // The alarm prompt is recognised by its text, since the start shows it at no fixed moment.
        String alarmPrompt = RuntimeEnvironment.getApplication().getString(R.string.permission_desc_alarms);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the end of the shown list, so the most recently shown dialog that qualifies
        // wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof android.app.ProgressDialog) && !texts(d).contains(alarmPrompt)) return d;
        }
        return null;
    }

    /** Waits for the showing dialog with the message and returns it. */
    private Dialog awaitDialog(int message) {
        String text = string(message);
        AppRun.waitFor(() -> dialogWith(text) != null, 10_000);
        List<String> shown = new ArrayList<>();
        // A summary of every dialog, with its showing flag, used only for the failure message.
        for (Dialog d : ShadowDialog.getShownDialogs()) shown.add(d.isShowing() + " " + texts(d));
        assertNotNull(text + " not among " + shown + " over " + shown(), dialogWith(text));
        return dialogWith(text);
    }

    private static String texts(Dialog d) {
        List<String> out = new ArrayList<>();
        // The texts are gathered from the decor view and joined by List.toString, giving for
        // example "[Title, Message, OK]". Callers then match substrings of that string.
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, List<String> out) {
        // An invisible view hides its whole subtree, so hidden texts never match.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void press(int which) {
        press(dialog(), which);
    }

    private static void press(Dialog d, int which) {
        assertNotNull("no dialog", d);
        // App dialogs come as either the AndroidX or the platform AlertDialog. Any other dialog
        // type fails the cast.
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        // A condition that never holds makes waitFor idle for 200 ms, which lets the click's
        // effects run before the caller goes on.
        AppRun.waitFor(() -> false, 200);
    }

    private String string(int id) {
        return shell.getString(id);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The profile editor registers this device's user; the server then confirms the e-mail address. */
    private UserProfile registerAndConfirm() throws Exception {
        ProfileEditFragment edit = open("egcf://matchmaking/edit", ProfileEditFragment.class);
        View root = edit.getView();
        // Filled the way a user would, with first name, last name and address, before saving.
        type(root, R.id.qr_code_first_name, "Ann");
        type(root, R.id.qr_code_last_name, "Lee");
        type(root, R.id.qr_code_email, "ann@example.org");
        root.findViewById(R.id.qr_code_save).performClick();
        // Waits until the server holds exactly one user and a dialog is showing. The positive
        // button is pressed only if the dialog did appear.
        AppRun.waitFor(() -> run.matchmaking.getUserIds().size() == 1 && dialog() != null, 10_000);
        if (dialog() != null) press(DialogInterface.BUTTON_POSITIVE);
        UserProfile me = ApiBase.getCurrentUser(shell);
        // The server marks the user confirmed. The profile held by the app is then changed to
        // offer video chat and cached again, so later screens see that profile.
        run.matchmaking.confirmUser(me.getId());
        me.hasVideoChat = true;
        app.matchmaking2.UserApi.cacheUserProfile(me);
        return me;
    }

    /** A second device talking to the server directly. */
    private String http(String method, String endpoint, String contentType, String body) throws Exception {
        return http("dev-bob", method, endpoint, contentType, body);
    }

    private String http(String device, String method, String endpoint, String contentType, String body) throws Exception {
        // Every call goes to the app's configured matchmaking API URL plus the endpoint. The
        // Authorization value "Device <id>" tells the server which device is calling.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiBase.getMatchmakingUrl() + endpoint).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Device " + device);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test, with the endpoint as the message, before the
        // body is read.
        assertEquals(endpoint, 200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // Copies the response until read reports the end of the stream, then decodes it as
            // UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private String registerBob() throws Exception {
        return registerBob("Bob Stone");
    }

    /** Bob, shown under the full name given. */
    private String registerBob(String fullName) throws Exception {
        // vCard lines end in CRLF. N holds family and given names, while FN holds the display name
        // passed in, which lets a test register a name that starts with a space.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Stone;Bob;;;\r\nFN:" + fullName + "\r\nEMAIL:bob@example.org\r\nEND:VCARD\r\n";
        StringBuilder form = new StringBuilder();
        Map<String, String> parts = new HashMap<>();
        parts.put("device", "dev-bob");
        parts.put("platform", "android");
        parts.put("autoConfirm", "1");
        // The themes are a JSON object whose arrays list the chosen values. The same MM11 value is
        // checked later among a registered user's themes.
        parts.put("themes", "{\"MM1\":[\"MM11\"]}");
        parts.put("vcf", vcf);
        // Each part is framed by the boundary b0 declared in the Content-Type. The order of the
        // parts, which HashMap leaves open, does not matter to a form.
        for (Map.Entry<String, String> p : parts.entrySet()) {
            form.append("--b0\r\nContent-Disposition: form-data; name=\"").append(p.getKey()).append("\"\r\n\r\n")
                    .append(p.getValue()).append("\r\n");
        }
        form.append("--b0--\r\n");
        // The closing boundary ends with two dashes. The server answers with JSON whose id is the
        // new user's id.
        return new JSONObject(http("POST", "register", "multipart/form-data; boundary=b0", form.toString())).getString("id");
    }

    // ------------------------------------------------------------ profile editor and home page

    @Test
    public void profileEditorChecksAndRegistersAndTheHomePageFollowsTheState() throws Exception {
        start();
        // required fields are checked before anything is sent
        ProfileEditFragment edit = open("egcf://matchmaking/edit", ProfileEditFragment.class);
        View root = edit.getView();
        // The first name is left empty, so the name check fails first.
        type(root, R.id.qr_code_last_name, "Lee");
        type(root, R.id.qr_code_email, "ann@example.org");
        root.findViewById(R.id.qr_code_save).performClick();
        dismiss(awaitDialog(R.string.mm_name_invalid));
        type(root, R.id.qr_code_first_name, "Ann");
        // The first name is now set, but the address has no dot after the @, so the e-mail check
        // fails.
        type(root, R.id.qr_code_email, "ann@example");
        root.findViewById(R.id.qr_code_save).performClick();
        dismiss(awaitDialog(R.string.mm_email_invalid));
        // Neither refused attempt reached the server.
        assertTrue(run.matchmaking.getUserIds().isEmpty());

        // ... then the vCard goes up and the new user waits for the confirmation mail
        type(root, R.id.qr_code_email, " ann@example.org ");
        type(root, R.id.qr_code_company, "Acme Cranes GmbH");
        root.findViewById(R.id.qr_code_save).performClick();
        press(awaitDialog(R.string.mm_email_confirmation), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, run.matchmaking.getUserIds().size());
        String id = run.matchmaking.getUserIds().get(0);
        assertEquals(id, ApiBase.getCurrentUser(shell).getId());

        // the home page shows "waiting for confirmation", the mail can be sent again
        RecordingWebView.LOADED.clear();
        MatchmakingFragment home = open("egcf://webview/matchmaking.html", MatchmakingFragment.class);
        awaitJs("setMMState(1)");
        awaitJs("Ann");
        tap(home, "egcf://matchmaking/resend");
        // The server counts resends per user, and the tap must lead to exactly one.
        AppRun.waitFor(() -> run.matchmaking.getResendCount(id) == 1, 10_000);
        assertEquals(1, run.matchmaking.getResendCount(id));

        // once the mail link is followed, "retry" turns the page to the active state with greeting and QR code
        run.matchmaking.confirmUser(id);
        RecordingWebView.LOADED.clear();
        // After the server confirmed the user, retry reloads the state, and the page must switch
        // to state 2.
        tap(home, "egcf://matchmaking/retry");
        awaitJs("setMMState(2)");
        awaitJs("setMMGreeting(");
        awaitJs("setMMQRCode(\"iVBOR");
        // The profile reloaded after confirmation reports video chat.
        assertTrue(ApiBase.getCurrentUser(shell).hasVideoChat);

        // share sends the configured profile URL
        tap(home, "egcf://matchmaking/share");
        press(awaitDialog(R.string.mm_share), DialogInterface.BUTTON_POSITIVE);
        // Share starts a chooser that wraps an ACTION_SEND intent. Its text must start with the
        // profile URL configured for the fair.
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:8766/samplefair26/profile/"));

        // the confirmed user's home page asks to finish the registration: the wizard's answers go up with it
        open("egcf://webview/matchmaking.html", MatchmakingFragment.class);
        press(awaitDialog(R.string.mm_registration_finish_message), DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> shell.getSupportFragmentManager().findFragmentByTag("mm_wizard_dialog") != null, 5000);
        app.wizard.WizardDialog wizard = (app.wizard.WizardDialog) shell.getSupportFragmentManager().findFragmentByTag("mm_wizard_dialog");
        Dialog pages = wizard.getDialog();
        // At most 10 pages. On each page the first answer is picked, then Next is pressed if it is
        // visible, otherwise Finish. The loop ends once the dialog closes.
        for (int page = 0; page < 10 && pages.isShowing(); page++) {
            android.widget.ListView list = pages.findViewById(R.id.dialog_mm_wizard_list);
            list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_mm_wizard_text).performClick();
            View next = pages.findViewById(R.id.dialog_mm_wizard_next);
            (next.getVisibility() == View.VISIBLE ? next : pages.findViewById(R.id.dialog_mm_wizard_finish)).performClick();
            AppRun.waitFor(() -> false, 100);
        }
        // Completion is polled through the server's user endpoint, and an error counts as not done
        // yet.
        AppRun.waitFor(() -> {
            try {
                return new JSONObject(http("robolectric-device-1", "GET", "user?me=" + id, null, null))
                        .getJSONObject("user").getBoolean("registration_completed");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        JSONObject registered = new JSONObject(http("robolectric-device-1", "GET", "user?me=" + id, null, null)).getJSONObject("user");
        assertTrue(registered.toString(), registered.getBoolean("registration_completed"));
        assertTrue(registered.toString(), registered.getJSONObject("themes").toString().contains("MM11"));

        // delete asks first, then the server drops the user and the session ends
        edit = open("egcf://matchmaking/edit", ProfileEditFragment.class);
        // The editor is filled again from the stored profile.
        assertEquals("Ann", ((EditText) edit.getView().findViewById(R.id.qr_code_first_name)).getText().toString());
        edit.getView().findViewById(R.id.delete_user).performClick();
        press(awaitDialog(R.string.delete_matchmaking_profile_message), DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> run.matchmaking.getUserIds().isEmpty(), 10_000);
        assertTrue(run.matchmaking.getUserIds().isEmpty());
        // The current user is cleared locally a little after the server drops the user, hence the
        // separate wait.
        AppRun.waitFor(() -> ApiBase.getCurrentUser(shell) == null, 5000);
        assertNull(ApiBase.getCurrentUser(shell));
    }

    // ------------------------------------------------------------ chat

    @Test
    public void privateChatSendsAndReceivesThroughTheServer() throws Exception {
        start();
        UserProfile ann = registerAndConfirm();
        String bob = registerBob();
        // The second device sends a contact request to the app's user, with a first message.
        http("POST", "contact?me=" + bob + "&contact=" + ann.getId(), "application/x-www-form-urlencoded", "message=Hi%20Ann");

        RecordingWebView.LOADED.clear();
        // Opening the chat must show the request message and the confirmation prompt on the page.
        ChatFragment chat = open(UriUtils.chatUri(bob, "Bob Stone", null, null).toString(), ChatFragment.class);
        awaitJs("Hi Ann");
        awaitJs("addConfirmation(");
        // Ann accepts (the page's accept link is the server's contact page)
        String contactUrl = ApiBase.getMatchmakingUrl().replace("api/", "contact/" + ann.getId() + "-" + bob);
        HttpURLConnection accept = (HttpURLConnection) new URL(contactUrl).openConnection();
        assertEquals(200, accept.getResponseCode());

        // The chat/send link carries the URL-encoded message in text. The server is then polled
        // from the peer's side until the message arrives.
        tap(chat, "egcf-link://chat/send?text=Hello%20Bob");
        AppRun.waitFor(() -> {
            try {
                return http("GET", "messagesV2?me=" + bob + "&peer=" + ann.getId(), null, null).contains("Hello Bob");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        assertTrue(http("GET", "messagesV2?me=" + bob + "&peer=" + ann.getId(), null, null).contains("Hello Bob"));

        // Bob answers (the server gives times in seconds: a second later); the push makes the open chat fetch it
        Thread.sleep(1100);
        // The sender supplies uuid and written_at. The message id in the reply is what the push
        // below refers to.
        String sent = new JSONObject(http("POST", "messages/send?me=" + bob + "&peer=" + ann.getId() + "&uuid=b1&written_at=2026-01-01T00:00:00Z",
                "text/html", "Fine, thanks")).getString("id");
        Map<String, String> push = new HashMap<>();
        push.put("sender_id", bob);
        push.put("id", sent);
        push.put("badge", "1");
        push.put("title", "Bob Stone");
        push.put("message", "Fine, thanks");
        // The push data goes straight to MatchmakingManager with sender, message id and badge, as
        // it would from a received push.
        MatchmakingManager.getInstance().onPushMessage(push);
        awaitJs("Fine, thanks");

        // group chat: subscribe from the menu, see another member's message, send one
        RecordingWebView.LOADED.clear();
        // The group message is on the server before the group chat opens, so the page must get it
        // from the fetch made on opening.
        http("POST", "groups/send?me=" + bob + "&group_id=g1&uuid=b2&written_at=2026-01-01T00:00:00Z", "text/html", "Welcome all");
        // The group id given as chatUri's fourth argument makes the link open the group chat
        // screen.
        GroupChatFragment group = open(UriUtils.chatUri("g1", "Fair group", null, "g1").toString(), GroupChatFragment.class);
        awaitJs("Welcome all");
        tap(group, "egcf-link://chat/send?text=Hi%20group");
        AppRun.waitFor(() -> {
            try {
                return http("GET", "groups/messages?me=" + bob + "&group_id=g1", null, null).contains("Hi group");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        assertTrue(http("GET", "groups/messages?me=" + bob + "&group_id=g1", null, null).contains("Hi group"));
    }

    @Test
    public void groupChatShowsTheMessageOfAMemberWhoseNameBeginsWithASpace() throws Exception {
        start();
        registerAndConfirm();
        // The display name starts with a space.
        String bob = registerBob(" Bob Stone");
        http("POST", "groups/send?me=" + bob + "&group_id=g1&uuid=b2&written_at=2026-01-01T00:00:00Z", "text/html", "Welcome all");

        RecordingWebView.LOADED.clear();
        open(UriUtils.chatUri("g1", "Fair group", null, "g1").toString(), GroupChatFragment.class);
        awaitJs("Welcome all");
        // The scripts must carry 'BS', the first letters of the two name words, so the leading
        // space does not shift which letters are taken.
        assertTrue(RecordingWebView.LOADED.toString(), js("'BS'"));
    }

    // ------------------------------------------------------------ incoming call

    @Test
    public void incomingCallPushRingsAndItsLinkOpensTheCallPage() throws Exception {
        start();
        // The call page's link. Below it is URL-encoded into the url parameter of the push's
        // videoincomingcall link.
        String page = UriUtils.buildPlainChatUri("7", "8", "Bob Stone", "BS", null).toString();
        // the push of an incoming call starts the ringing service with the call link
        ReceiverService push = new ReceiverService();
        // The receiver service is created directly, so its base context is attached by reflection
        // before it can start a service.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, push, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        Bundle data = new Bundle();
        data.putString("title", "Bob Stone");
        data.putString("message", "Incoming video call");
        data.putString("url", "egcf://videoincomingcall?url=" + Uri.encode(page));
        // The expiration is a millisecond timestamp one minute ahead of now.
        data.putString("expiration", Long.toString(System.currentTimeMillis() + 60_000));
        push.onMessageReceived(new RemoteMessage(data));
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallActivity.class.getName(), ring.getComponent().getClassName());
        // The recorded intent is replayed into a built and started CallActivity, which posts the
        // foreground notification checked below.
        CallActivity service = Robolectric.buildService(CallActivity.class, ring).create().startCommand(0, 1).get();
        Notification call = shadowOf(service).getLastForegroundNotification();
        assertEquals("EGCF_INCOMING_CALLS", call.getChannelId());

        // on the locked phone its tap opens the call page in the call screen, shown over the lock screen; the screen
        // hands the page the device id and ends the ringing
        shadowOf((KeyguardManager) shell.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        RecordingWebView.LOADED.clear();
        // The link saved in the notification's content intent is opened through the shell, as its
        // tap would open it.
        open(shadowOf(call.contentIntent).getSavedIntent().getData().toString(), WebCallFragment.class);
        assertTrue(shadowOf(shell).getShowWhenLocked());
        awaitJs(page);
        awaitJs("setDeviceId('robolectric-device-1')");
        // Opening the call page stopped the ringing service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CallActivity.class.getName(), stopped.getComponent().getClassName());
    }

    // ------------------------------------------------------------ appointments

    @Test
    public void appointmentsAreAcceptedCancelledRejectedAndRequested() throws Exception {
        start();
        UserProfile ann = registerAndConfirm();
        String bob = registerBob();
        // The second device asks for free slots shared with the app's user and requests the first
        // one. The id returned identifies the appointment on the server.
        JSONArray slots = new JSONArray(http("POST", "appointment/findFreeSlots?me=" + bob + "&other=" + ann.getId(),
                "application/json", "{}"));
        String appointmentId = new JSONObject(http("GET", "appointment/sendAppointmentRequest?me=" + bob + "&other=" + ann.getId()
                + "&occupancy_id=" + slots.getJSONObject(0).getInt("id"), null, null)).getString("id");

        // refreshMatches reloads the app's appointments, and exactly one is expected.
        MatchmakingManager.getInstance().refreshMatches();
        AppRun.waitFor(() -> MatchmakingManager.getInstance().appointments.size() == 1, 10_000);
        Fragment list = open("egcf://matchmaking/appointments", RefreshableFragment.class);
        AppRun.waitFor(() -> AppRun.texts(shell).contains("Meeting"), 10_000);
        // The rows are tried in turn because the appointment's row need not come first.
        clickRowsUntil(list, AppointmentFragment.class);
        assertTrue(String.valueOf(shown()), shown() instanceof AppointmentFragment);
        View detail = shown().getView();
        View acceptButton = detail.findViewById(R.id.talk_details_appointment_accept);
        assertEquals(View.VISIBLE, acceptButton.getVisibility());
        acceptButton.performClick();
        AppRun.waitFor(() -> dialog() != null, 2000);
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting sets block_state 3 on the server. Cancelling and rejecting later both lead to
        // 4.
        AppRun.waitFor(() -> {
            try {
                return http("GET", "appointment/getAppointments?me=" + bob, null, null).contains("\"block_state\":3");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        JSONObject mine = new JSONObject(http("GET", "appointment/getAppointments?me=" + bob, null, null));
        assertEquals(appointmentId, mine.getJSONArray("appointments").getJSONObject(0).getString("id"));
        assertEquals(3, mine.getJSONArray("appointments").getJSONObject(0).getInt("block_state"));

        // the confirmed appointment can be cancelled from its detail
        AppRun.waitFor(() -> appointment(appointmentId) != null
                && appointment(appointmentId).getStatus() == app.model4.Appointment.Status.MAStatusConfirmed, 10_000);
        // appointmentUri takes the app's own id of the appointment, not the server id used to find
        // it.
        View confirmed = open(UriUtils.appointmentUri(appointment(appointmentId).getId()).toString(), AppointmentFragment.class).getView();
        confirmed.findViewById(R.id.talk_details_appointment_cancel).performClick();
        press(awaitDialog(R.string.mm_cancel_dialog_text), DialogInterface.BUTTON_POSITIVE);
        awaitBlockState(bob, appointmentId, 4);

        // a new request is rejected
        slots = new JSONArray(http("POST", "appointment/findFreeSlots?me=" + bob + "&other=" + ann.getId(), "application/json", "{}"));
        String second = new JSONObject(http("GET", "appointment/sendAppointmentRequest?me=" + bob + "&other=" + ann.getId()
                + "&occupancy_id=" + slots.getJSONObject(0).getInt("id"), null, null)).getString("id");
        MatchmakingManager.getInstance().refreshMatches();
        AppRun.waitFor(() -> appointment(second) != null, 10_000);
        View requested = open(UriUtils.appointmentUri(appointment(second).getId()).toString(), AppointmentFragment.class).getView();
        requested.findViewById(R.id.talk_details_appointment_reject).performClick();
        press(awaitDialog(R.string.mm_reject_dialog_text), DialogInterface.BUTTON_POSITIVE);
        awaitBlockState(bob, second, 4);

        // Ann asks Bob for an appointment with the request form (its times preset within the meeting area's hours)
        View form = open(UriUtils.appointmentRequestUri(bob).toString(), AppointmentRequestFragment.class).getView();
        type(form, R.id.fragment_appointment_request_title, "Crane demo");
        type(form, R.id.fragment_appointment_request_location, "Hall B");
        type(form, R.id.fragment_appointment_request_description, "The new tower crane");
        form.findViewById(R.id.fragment_appointment_request_button).performClick();
        press(awaitDialog(R.string.mm_appointment_request_successfully_sent), DialogInterface.BUTTON_POSITIVE);
        // The request is already on the server once the success dialog has been pressed, so no
        // polling is needed.
        assertTrue(http("GET", "appointment/getAppointments?me=" + bob, null, null).contains("Crane demo"));
    }

    /** The app's appointment with the server's id, or null. */
    private static app.model4.Appointment appointment(String id) {
        // Iterates a copy of the manager's list, so changes made to the list during the loop do
        // not disturb the iteration.
        for (app.model4.Appointment a : new ArrayList<>(MatchmakingManager.getInstance().appointments)) {
            if (id.equals(a.getAppointmentId())) return a;
        }
        return null;
    }

    private void awaitBlockState(String user, String appointmentId, int state) throws Exception {
        // Holds the last server JSON seen for the appointment, for the failure message.
        String seen = null;
        // Polls every 100 ms for up to 10 s and returns as soon as the appointment with that id
        // reaches the state.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; AppRun.waitFor(() -> false, 100)) {
            JSONArray all = new JSONObject(http("GET", "appointment/getAppointments?me=" + user, null, null)).getJSONArray("appointments");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(appointmentId)) seen = all.getJSONObject(i).toString();
                if (all.getJSONObject(i).getString("id").equals(appointmentId) && all.getJSONObject(i).getInt("block_state") == state) return;
            }
        }
        throw new AssertionError("appointment " + appointmentId + " never reached state " + state + ": " + seen);
    }

    // ------------------------------------------------------------ person list and person detail

    @Test
    public void loggedOutUserSeesTheCachedPeopleInTheOpenPersonList() throws Exception {
        start();
        open("egcf://matchmaking/list", PersonListFragment.class);
        // No user is registered, so the names can only come from people cached with the content.
        AppRun.waitFor(() -> AppRun.texts(shell).contains("Ada Lovelace"), 10_000);
        assertTrue(AppRun.texts(shell).toString(), AppRun.texts(shell).contains("Ada Lovelace"));
        assertTrue(String.valueOf(shown()), shown() instanceof PersonListFragment);
    }

    @Test
    public void personListLeadsToTheDetailThatSendsAContactRequest() throws Exception {
        start();
        UserProfile ann = registerAndConfirm();
        String bob = registerBob();

        Fragment list = open("egcf://matchmaking/list", PersonListFragment.class);
        // The newly registered second user has to appear in the list before its row can be
        // clicked.
        AppRun.waitFor(() -> AppRun.texts(shell).contains("Bob Stone"), 10_000);
        assertTrue(AppRun.texts(shell).toString(), AppRun.texts(shell).contains("Bob Stone"));
        clickRowsUntil(list, MatchmakingPersonDetailFragment.class);
        assertTrue(String.valueOf(shown()), shown() instanceof MatchmakingPersonDetailFragment);
        View detail = shown().getView();

        type(detail, R.id.contact_request_text_input, "Shall we meet?");
        detail.findViewById(R.id.contact_request_button).performClick();
        // Sending asks for confirmation first, and the positive button sends the request.
        AppRun.waitFor(() -> dialog() != null, 2000);
        press(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(() -> {
            try {
                // The server's chat user list for the peer counts exactly one pending contact
                // request.
                return new JSONObject(http("GET", "chatusersV2?me=" + bob, null, null)).getInt("contact_requests") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        // The request's text arrives at the peer as a message from the app's user.
        assertTrue(http("GET", "messagesV2?me=" + bob + "&peer=" + ann.getId(), null, null).contains("Shall we meet?"));
    }
}
