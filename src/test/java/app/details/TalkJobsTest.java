/*
 * Runs the whole app through AppRun against a FairServer and drives a talk's reservation and
 * rating as a user would. The test moves one talk into the past, opens another talk and follows
 * sign-up, sign-out and the fully booked state through the reservation button's text, checking the
 * requests the server received. It then rates the past talk and waits for the review request.
 * Waits poll with timeouts because the app sends its requests off the main thread, and each later
 * screen is looked up as a different fragment from the one shown before it.
 */
package app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.api.DownloadsDatabase;
import app.api.ExhibitorSync;
import app.ui2.NoteEditFragment;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import standin.FairServer;

/**
 * From the running app: the reservation box of a talk with seats signs up, shows the status and signs
 * out against the event API (FairServer holds the seats); a rating is queued through ReviewQueue once
 * half the talk is over. One start (the app keeps its statics between tests of a class).
 */
@RunWith(RobolectricTestRunner.class)
public class TalkJobsTest {
    private AppRun run;
    private EgcfFragmentActivity shell;

    @After
    public void stop() {
        // run is null when start failed before launch returned, so nothing is stopped then.
        if (run != null) {
            run.stop();
        }
    }

    private void start(String uri) throws Exception {
        run = AppRun.launch(uri);
        // Waits up to 60 seconds for the main shell; a null result fails at once with a clear
        // message.
        shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
    }

    /** The loaded screen of the class in the shell. */
    private <T extends Fragment> T screen(Class<T> type) {
        return AppRun.screen(shell, type);
    }

    /** As screen(type), but another one than the given (the one the shell showed before). */
    private <T extends Fragment> T screen(Class<T> type, Fragment before) {
        return AppRun.screen(shell, type, before);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, so it must be called right after the click that
        // opens it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @Test
    public void reservationAndRatingOfTalks() throws Exception {
        start(null);
        FairServer server = run.server;
        // V1 gets a start and end time in the past, so its rating section later in the test
        // accepts answers.
        app.database.SqlDatabase.getInstance().execSqlWithArgs(
                "update VORTRAEGE set BEGINN = ?, ENDE = ? where ID = 'V1'", new String[]{"2020-01-01 10:00", "2020-01-01 11:00"});
        shell.openUri(Uri.parse("egcf://talks?id=V2"));
        TalkDetailsFragment talk = screen(TalkDetailsFragment.class);
        assertEquals(View.VISIBLE, talk.getView().findViewById(R.id.talk_details_reservation_container).getVisibility());
        // the status check asks the server for this talk and this device
        assertTrue(AppRun.waitFor(() -> !server.received("/event/").isEmpty(), 10_000));
        assertTrue(server.received("/event/").get(0).query.contains("device_token=robolectric-device-1"));

        // The first tap asks for names in a dialog; only the positive button sends the
        // registration.
        talk.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        AlertDialog names = dialog();
        ((EditText) names.findViewById(R.id.et_dialog_reservation_first_name)).setText("Grace");
        ((EditText) names.findViewById(R.id.et_dialog_reservation_last_name)).setText("Hopper");
        names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String signOut = shell.getString(R.string.reservation_sign_out_text);
        // The button switching to the sign-out text is the sign that the server accepted the
        // registration.
        assertTrue(AppRun.waitFor(() -> signOut.equals(text(talk, R.id.talk_details_reservation_button)), 15_000));
        // The body of the first register request is JSON carrying the talk ID and the names typed
        // in.
        JSONObject sent = new JSONObject(registerBody(server));
        assertEquals("V2", sent.getString("event_id"));
        assertEquals("Grace", sent.getString("first_name"));

        // Tapping while signed up signs out without a dialog, and the text goes back to sign-up;
        // exactly one unregister request must arrive.
        talk.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        String signUp = shell.getString(R.string.reservation_sign_up_text);
        assertTrue(AppRun.waitFor(() -> signUp.equals(text(talk, R.id.talk_details_reservation_button)), 15_000));
        assertEquals(1, received(server, "unregister"));

        // the last seat goes to someone else: the talk is fully booked
        server.setCapacity("V2", 0);
        // the list refresh (or the talk's own check) fills the status cache
        app.api.EventRegistration.refreshStatuses(shell, null, true, false);
        assertTrue(AppRun.waitFor(() -> app.api.EventRegistration.getStatus("V2") != null, 10_000));
        shell.openUri(Uri.parse("egcf://talks?id=V2"));
        // Passing the earlier fragment makes the lookup wait for the newly opened screen rather
        // than return the old one.
        TalkDetailsFragment booked = screen(TalkDetailsFragment.class, talk);
        String check = shell.getString(R.string.reservation_check_status);
        assertTrue(AppRun.waitFor(() -> check.equals(text(booked, R.id.talk_details_reservation_button)), 15_000));
        // a tap reloads the statuses instead of asking for names
        int before = run.server.received("/event/").size();
        // On a booked talk a tap only reloads statuses: a new /event/ request arrives, the text
        // stays and the register count stays at one.
        booked.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        assertTrue(AppRun.waitFor(() -> run.server.received("/event/").size() > before, 10_000));
        assertEquals(check, text(booked, R.id.talk_details_reservation_button));
        assertEquals(1, received(run.server, "register"));

        // rating of a talk that is over (moved to the past above)
        shell.openUri(Uri.parse("egcf://talks?id=V1"));
        TalkDetailsFragment rated = screen(TalkDetailsFragment.class, booked);
        ViewGroup reviews = rated.getView().findViewById(R.id.talk_details_reviews_container);
        // answer the single-choice question, then send
        android.widget.RadioGroup radio = AppRun.views(reviews, android.widget.RadioGroup.class, new ArrayList<>()).get(0);
        ((android.widget.RadioButton) radio.getChildAt(0)).setChecked(true);
        android.widget.CheckBox box = AppRun.views(reviews, android.widget.CheckBox.class, new ArrayList<>()).get(0);
        box.setChecked(true);
        View send = rated.getView().findViewById(R.id.talk_details_reviews_button);
        send.performClick();
        // The review is sent asynchronously, so the test waits up to 20 seconds for a /review/
        // request naming V1, then expects the send button disabled.
        assertTrue(AppRun.waitFor(() -> !run.server.received("/review/").isEmpty(), 20_000));
        assertTrue(run.server.received("/review/").get(0).text().contains("V1"));
        assertFalse(send.isEnabled());
    }

    /**
     * Returns the body of the first request whose path ends in /register, and fails the test if
     * none was sent.
     */
    private static String registerBody(FairServer server) {
        for (FairServer.Received r : server.received("/event/")) {
            if (r.path.endsWith("/register")) return r.text();
        }
        throw new AssertionError("nothing registered");
    }

    private static int received(FairServer server, String action) {
        int n = 0;
        for (FairServer.Received r : server.received("/event/")) {
            // The leading slash keeps the actions apart: counting "register" matches
            // ".../register" but not ".../unregister", since that path ends with "/unregister".
            if (r.path.endsWith("/" + action)) n++;
        }
        return n;
    }
}
