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
 * D3 reservation and rating, D7 text and photo notes, D8 downloads and paging through the calling
 * list, each reached from the running app as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    private AppRun run;
    private EgcfFragmentActivity shell;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    private void start(String uri) throws Exception {
        run = AppRun.launch(uri);
        shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
    }

    /** The loaded screen of the class in the shell (its root's first child shows once loaded). */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T screen(Class<T> type) {
        final Fragment[] found = new Fragment[1];
        AppRun.waitFor(() -> {
            for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() instanceof ViewGroup && f.isResumed()
                        && (!(f instanceof DetailFragment) || ((ViewGroup) f.getView()).getChildAt(0).getVisibility() == View.VISIBLE)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 15_000);
        assertNotNull(type.getSimpleName() + " did not show", found[0]);
        return (T) found[0];
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @Test
    public void talkReservationSignsUpShowsItsStatusAndSignsOut() throws Exception {
        start("egcf://talks?id=V2");
        TalkDetailsFragment talk = screen(TalkDetailsFragment.class);
        FairServer server = run.server;
        assertEquals(View.VISIBLE, talk.getView().findViewById(R.id.talk_details_reservation_container).getVisibility());
        // the status check asks the server for this talk and this device
        assertTrue(AppRun.waitFor(() -> !server.received("/event/").isEmpty(), 10_000));
        assertTrue(server.received("/event/").get(0).query.contains("device_token=robolectric-device-1"));

        talk.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        AlertDialog names = dialog();
        ((EditText) names.findViewById(R.id.et_dialog_reservation_first_name)).setText("Grace");
        ((EditText) names.findViewById(R.id.et_dialog_reservation_last_name)).setText("Hopper");
        names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String signOut = shell.getString(R.string.reservation_sign_out_text);
        assertTrue(AppRun.waitFor(() -> signOut.equals(text(talk, R.id.talk_details_reservation_button)), 15_000));
        JSONObject sent = new JSONObject(registerBody(server));
        assertEquals("V2", sent.getString("event_id"));
        assertEquals("Grace", sent.getString("first_name"));

        talk.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        String signUp = shell.getString(R.string.reservation_sign_up_text);
        assertTrue(AppRun.waitFor(() -> signUp.equals(text(talk, R.id.talk_details_reservation_button)), 15_000));
        assertEquals(1, received(server, "unregister"));
    }

    private static String registerBody(FairServer server) {
        for (FairServer.Received r : server.received("/event/")) {
            if (r.path.endsWith("/register")) return r.text();
        }
        throw new AssertionError("nothing registered");
    }

    private static int received(FairServer server, String action) {
        int n = 0;
        for (FairServer.Received r : server.received("/event/")) {
            if (r.path.endsWith("/" + action)) n++;
        }
        return n;
    }

    @Test
    public void aFullyBookedTalkOffersAStatusCheckInsteadOfTheNameDialog() throws Exception {
        run = AppRun.launch(null);
        run.server.setCapacity("V2", 0);
        shell = run.toShell(60_000);
        // the list refresh (or the talk's own check) fills the status cache
        app.api.EventRegistration.refreshStatuses(shell, null, true, false);
        shell.openUri(Uri.parse("egcf://talks?id=V2"));
        TalkDetailsFragment talk = screen(TalkDetailsFragment.class);
        talk.getView().findViewById(R.id.talk_details_reservation_button).performClick();
        String check = shell.getString(R.string.reservation_check_status);
        assertTrue(AppRun.waitFor(() -> check.equals(text(talk, R.id.talk_details_reservation_button)), 15_000));
        assertEquals(0, received(run.server, "register"));
    }

    @Test
    public void talkRatingIsQueuedOnlyAfterHalfTheTalk() throws Exception {
        start(null);
        app.database.SqlDatabase.getInstance().execSqlWithArgs(
                "update VORTRAEGE set BEGINN = ?, ENDE = ? where ID = 'V1'", new String[]{"2020-01-01 10:00", "2020-01-01 11:00"});
        shell.openUri(Uri.parse("egcf://talks?id=V1"));
        TalkDetailsFragment talk = screen(TalkDetailsFragment.class);
        ViewGroup reviews = talk.getView().findViewById(R.id.talk_details_reviews_container);
        // answer the single-choice question, then send
        android.widget.RadioGroup radio = findFirst(reviews, android.widget.RadioGroup.class);
        ((android.widget.RadioButton) radio.getChildAt(0)).setChecked(true);
        android.widget.CheckBox box = findFirst(reviews, android.widget.CheckBox.class);
        box.setChecked(true);
        View send = talk.getView().findViewById(R.id.talk_details_reviews_button);
        send.performClick();
        assertTrue(AppRun.waitFor(() -> !run.server.received("/review/").isEmpty(), 20_000));
        assertTrue(run.server.received("/review/").get(0).text().contains("V1"));
        assertFalse(send.isEnabled());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findFirst(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findFirst(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void textAndPhotoNotesFromTheExhibitorDetail() throws Exception {
        start("egcf://companies?id=F1");
        ExhibitorDetailsFragment detail = screen(ExhibitorDetailsFragment.class);
        // text note: the menu opens the note editor, save stores it and goes back
        detail.onMenuItem(new RoboMenuItem(R.id.default_menu_add_note));
        NoteEditFragment editor = screen(NoteEditFragment.class);
        ((EditText) editor.getView().findViewById(R.id.notes_text_note_edit)).setText("Ask for the TC-500 price");
        editor.onMenuItem(new RoboMenuItem(R.id.default_menu_save_note));
        assertEquals("Ask for the TC-500 price",
                ExhibitorSync.getInstance().getNoteText("F1", app.exhibitor.Company.class));
        ExhibitorDetailsFragment back = screen(ExhibitorDetailsFragment.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Ask for the TC-500 price"), 10_000));

        // photo note: the camera writes the picture, the detail's gallery shows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        back.onMenuItem(new RoboMenuItem(R.id.default_menu_picture_note));
        assertNotNull("camera not started", back.pendingFilePath);
        File photo = new File(back.pendingFilePath);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        back.onActivityResult(99, Activity.RESULT_OK, null);
        assertTrue(AppRun.waitFor(() -> back.gallery.getAdapter() != null && back.gallery.getAdapter().getCount() == 1
                && back.mediaContainer.getVisibility() == View.VISIBLE, 10_000));
        back.gallery.setSelection(0);
        AppRun.waitFor(() -> back.gallery.getSelectedView() != null, 2_000);

        // long press: share hands the picture to a chooser, delete removes it
        back.gallery.onLongPress(null);
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(shell).getNextStartedActivity();
        }
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        back.gallery.onLongPress(null);
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(photo.exists());
        assertEquals(View.GONE, back.gallery.getVisibility());
    }

    @Test
    public void aDownloadIsFetchedOpenedByTypeAndRecorded() throws Exception {
        start("egcf://companies?id=F1");
        ExhibitorDetailsFragment detail = screen(ExhibitorDetailsFragment.class);
        ViewGroup downloads = detail.thumbnailContainer;
        assertTrue(AppRun.waitFor(() -> downloads.getChildCount() == 1, 10_000));
        View row = downloads.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.component_detail_btn)).getText().toString()
                .startsWith("Acme product brochure ("));
        row.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] view = new Intent[1];
        assertTrue(AppRun.waitFor(() -> {
            Intent next = shadowOf(shell).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        }, 15_000));
        assertEquals("application/pdf", view[0].getType());
        assertEquals(1, run.server.received("/files/acme_brochure.pdf").size());
        assertEquals(1, DownloadsDatabase.getInstance().countDownloads());
        assertTrue(((TextView) row.findViewById(R.id.component_detail_btn)).getText().toString()
                .endsWith(shell.getString(R.string.downloaded) + ")"));
    }

    @Test
    public void pagingMovesThroughTheCallingList() throws Exception {
        start("egcf://companies");
        final ListView[] list = new ListView[1];
        assertTrue(AppRun.waitFor(() -> {
            list[0] = findList(shell.getWindow().getDecorView());
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 2;
        }, 15_000));
        int first = -1;
        for (int i = 0; i < list[0].getAdapter().getCount() && first < 0; i++) {
            if (list[0].getAdapter().getItem(i) instanceof app.exhibitor.Company) first = i;
        }
        String firstName = ((app.exhibitor.Company) list[0].getAdapter().getItem(first)).getTitle();
        list[0].performItemClick(list[0].getChildAt(first), first, first);
        ExhibitorDetailsFragment detail = screen(ExhibitorDetailsFragment.class);
        assertEquals(firstName, text(detail, R.id.exhibitor_details_title));
        detail.onMenuItem(new RoboMenuItem(R.id.default_menu_paging_down));
        assertTrue(AppRun.waitFor(() -> {
            ExhibitorDetailsFragment next = screen(ExhibitorDetailsFragment.class);
            return next != detail && !firstName.equals(text(next, R.id.exhibitor_details_title));
        }, 15_000));
        ExhibitorDetailsFragment second = screen(ExhibitorDetailsFragment.class);
        second.onMenuItem(new RoboMenuItem(R.id.default_menu_paging_up));
        assertTrue(AppRun.waitFor(() -> firstName.equals(
                text(screen(ExhibitorDetailsFragment.class), R.id.exhibitor_details_title)), 15_000));
    }

    static ListView findList(View v) {
        if (v instanceof ListView && v.getVisibility() == View.VISIBLE) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
