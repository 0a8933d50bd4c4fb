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
 * From the running app: paging through the calling list on a detail screen, text and photo notes
 * (note editor, gallery with share / delete) and downloads (fetched from FairServer, opened by type,
 * recorded in the downloads DB). One start (the app keeps its statics between tests of a class).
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
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @Test
    public void pagingNotesAndDownloadsOfDetailScreens() throws Exception {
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
        ExhibitorDetailsFragment second = screen(ExhibitorDetailsFragment.class, detail);
        second.onMenuItem(new RoboMenuItem(R.id.default_menu_paging_up));
        assertTrue(AppRun.waitFor(() -> firstName.equals(
                text(screen(ExhibitorDetailsFragment.class, second), R.id.exhibitor_details_title)), 15_000));

        ExhibitorDetailsFragment paged = screen(ExhibitorDetailsFragment.class);
        shell.openUri(Uri.parse("egcf://companies?id=F1"));
        ExhibitorDetailsFragment withNotes = screen(ExhibitorDetailsFragment.class, paged);
        assertEquals("Acme Cranes GmbH", text(withNotes, R.id.exhibitor_details_title));
        // text note: the menu opens the note editor, save stores it and goes back
        withNotes.onMenuItem(new RoboMenuItem(R.id.default_menu_add_note));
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
        longPress(back.gallery);
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(shell).getNextStartedActivity();
        }
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        longPress(back.gallery);
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(photo.exists());
        assertTrue(back.gallery.getVisibility() == View.GONE || back.gallery.getAdapter().getCount() == 0);

        // the company's download
        ViewGroup downloads = back.thumbnailContainer;
        assertTrue(AppRun.waitFor(() -> downloads.getChildCount() == 1, 10_000));
        View row = downloads.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.component_detail_btn)).getText().toString()
                .startsWith("Acme product brochure ("));
        // the "don't ask again" answer of the confirmation (Robolectric's showDialog drops the dialog's arguments)
        de.teldatix.android.eyeguidecf.SymeVexCFApp.getInstance().putStringPref("downloadResource", "true");
        row.performClick();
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

    /** A long press on the gallery's selected picture (the touch lands beside the pictures: Gallery leaves the menu to its subclass). */
    private static void longPress(de.teldatix.android.eyeguidecf.views.SymeVexCFGallery gallery) {
        android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, -100, -100, 0);
        gallery.onDown(touch);
        gallery.onLongPress(touch);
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
