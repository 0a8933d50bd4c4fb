/*
 * Drives the app under Robolectric to check favourites sync against a local test server, using
 * AppRun to launch it and wait for its main shell. syncAs opens the sync link, confirms the prompt
 * and fills the credentials dialog, and dialog() waits for whichever alert is showing at each
 * step. The first test seeds server data for a user, fails once with a wrong password, then syncs
 * successfully and checks what was sent and taken over. The second test syncs a press account,
 * accepts the restart it offers, and checks the content version installed after relaunch.
 */
package app.favourites;

import static de.teldatix.android.eyeguidecf.AppRun.screen;
import static de.teldatix.android.eyeguidecf.AppRun.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.api.ExhibitorSync;
import app.details.ExhibitorDetailsFragment;
import app.exhibitor.Company;
import app.feed.CacheTarget;
import de.teldatix.android.eyeguidecf.content.ContentSyncManager;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Favourites sync from the app's start: the sync link's prompt and credentials dialog send the
 * favourites to the stand-in sync server (kwebtours_url) and take over the ones stored there for
 * the user; a wrong password gives the code's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesSyncTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Fails the test unless the main shell appears within 60 seconds of launching at the given
     * link.
     */
    private EgcfFragmentActivity startOn(String uri) throws Exception {
        run = AppRun.launch(uri);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        return shell;
    }

    /**
     * A one-element array lets the lambda hand the dialog it found back out; the wait ends only
     * when the latest dialog is an AlertDialog that is actually showing.
     */
    private static AlertDialog dialog() {
        Dialog[] d = new Dialog[1];
        AppRun.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d[0].isShowing(), 10_000);
        return (AlertDialog) d[0];
    }

    /** Opens the sync link, confirms the prompt and sends the credentials. */
    private static void syncAs(EgcfFragmentActivity shell, String user, String password) {
        shell.openUri(Uri.parse("egcf://favoritessync"));
        AlertDialog prompt = dialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without this wait, dialog() could return the prompt again, because it is still the
        // latest dialog right after the click.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != prompt, 5_000);
        AlertDialog credentials = dialog();
        // The first EditText found is taken as the user field and the second as the password
        // field.
        List<EditText> fields = views(credentials.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void syncSendsTheFavouritesAndTakesOverTheUsersOnes() throws Exception {
        EgcfFragmentActivity shell = startOn("egcf://companies?id=F1");
        run.server.addSyncUser("anna", "s3cret");
        // another device of the same user has stored exhibitor F2 and a company appointment at F1
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/sync/other").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("anna:s3cret".getBytes(StandardCharsets.UTF_8)));
        c.getOutputStream().write(("{\"Exhibitors\":[{\"Id\":\"F2\",\"ModifiedDate\":\"2026-01-01T10:00:00\"}],"
                + "\"Events\":[],\"Appointments\":[{\"Id\":\"A1\",\"BelongsToId\":\"F1\",\"Date\":\"2054-12-16 10:30:00\","
                + "\"Subject\":\"Crane demo\",\"Status\":\"confirmed\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.disconnect();

        // Performs a click on the detail title of exhibitor F1, which the later check expects to
        // find among the sent favourites.
        screen(shell, ExhibitorDetailsFragment.class).getView().findViewById(R.id.exhibitor_details_title).performClick();

        // wrong password: the code's own message, nothing taken over
        syncAs(shell, "anna", "wrong");
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.http_incorrect_credentials)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        // After the rejected login, the 4 bit of F2's sync state must still be clear.
        assertEquals(0, ExhibitorSync.getInstance().getState("F2", Company.class) & 4);
        // Closes the dialog left open after the failed attempt so the next syncAs starts from a
        // fresh prompt.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        syncAs(shell, "anna", "s3cret");
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.fav_sync_ok)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        // Index 2 picks the third request to a /sync/ path: after the test's own POST and the
        // wrong-password attempt, this is the successful upload.
        String sent = run.server.received("/sync/").get(2).text();
        assertTrue(sent, sent.contains("\"Exhibitors\":[{\"Id\":\"F1\""));
        // Both the locally marked F1 and the server-only F2 must now carry the 4 bit.
        assertEquals(4, ExhibitorSync.getInstance().getState("F1", Company.class) & 4);
        assertEquals(4, ExhibitorSync.getInstance().getState("F2", Company.class) & 4);
        assertFalse(run.server.received("/sync/").get(2).query.isEmpty());

        // the appointment is stored as the sync stores it and its detail shows its start time
        shell.openUri(Uri.parse("egcf://companyappointment?id=A1"));
        // Passes once any text on screen contains the appointment's start time as stored on the
        // server.
        assertTrue(AppRun.waitFor(() -> String.join("\n", AppRun.texts(shell)).contains("10:30"), 10_000));
    }

    @Test
    public void pressAccountsSyncOffersThePressVersionAndTheRestartInstallsIt() throws Exception {
        EgcfFragmentActivity shell = startOn("egcf://webview/favorites.html");
        run.server.addPressUser("press", "p4ss");
        // Waits until the favourites web screen is showing before starting the sync from it.
        screen(shell, app.ui2.FavoritesWebFragment.class);
        syncAs(shell, "press", "p4ss");

        // the dashboard offers the press version; its OK restarts the app into the update
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shell.getString(
                R.string.press_version_update_text).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog
                .getLatestDialog()).getMessage())), 20_000));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // Polls until the shell has started another activity, keeping the started intent for the
        // checks below.
        assertTrue(AppRun.waitFor(() -> (next[0] = shadowOf(shell).getNextStartedActivity()) != null, 10_000));
        Intent restart = next[0];
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(shell.isFinishing());
        // Replays the restart by building StartActivity from the captured intent, so toShell waits
        // on this new launch.
        run.start = Robolectric.buildActivity(StartActivity.class, restart).setup();
        EgcfFragmentActivity press = run.toShell(60_000);
        assertNotNull("the main shell did not show again", press);

        // the press content version is installed under its plain version name and shows its press kit
        assertEquals(3, ContentSyncManager.getStoredVersion(CacheTarget.DATABASE));
        File data = ContentSyncManager.getStorageDir(CacheTarget.DATABASE);
        // The press content must sit in a directory named "3", with no "3p" directory beside it.
        assertTrue(new File(data, "3").isDirectory() && !new File(data, "3p").exists());
        assertFalse(ExhibitorSync.getInstance().isPressVersion());
        press.openUri(Uri.parse("egcf://info?id=PI3"));
        screen(press, app.details.PressInfoFragment.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(press).contains("Press kit: the fair in figures"), 20_000));
    }
}
