/*
 * Opens the app on the settings link and checks both pages of the settings fragment. On the common
 * page the update-interval spinner writes its choice to the preferences; the favourites page,
 * reached with settingsPage=fav, switches talk reminders on and opens the reminder delay dialog.
 * shown() reads the fragment in left_layout after a short pause, and the launched app is stopped
 * after the test whatever its outcome.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.api.ExhibitorSync;
import app.dialog.ReminderSettingsDialog;
import app.favourites.EntityType;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/** The settings screen from its link: common page (list-update interval) and favourites page (reminders). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Null until launch; stop() only stops an app that was actually launched.
     */
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    private static Fragment shown(EgcfFragmentActivity shell) {
        // A condition that never holds makes waitFor spend its full 300 ms before the fragment in
        // left_layout is read.
        AppRun.waitFor(() -> false, 300);
        return shell.getSupportFragmentManager().findFragmentById(R.id.left_layout);
    }

    @Test
    public void settingsLinkShowsBothPagesAndSavesWhatIsChosen() throws Exception {
        run = AppRun.launch("egcf://settings");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        Fragment settings = shown(shell);
        assertTrue(String.valueOf(settings), settings instanceof SettingsFragment);
        ViewPager pager = settings.getView().findViewById(R.id.fragment_settings_pager);
        assertEquals("common and favourites pages (the shell has a favourites tab)", 2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        Spinner interval = settings.getView().findViewById(R.id.page_settings_common_update_spinner);
        // Spinner position 1 is ON_START, and position 2 stores DAILY under listUpdateInterval.
        assertEquals("ON_START by default", 1, interval.getSelectedItemPosition());
        interval.setSelection(2);
        // Waits up to 2 s for the preference write; the assertion after it repeats the read, so a
        // timeout fails showing the stored value.
        AppRun.waitFor(() -> "DAILY".equals(SymeVexCFApp.getInstance().getStringPrefs("listUpdateInterval")), 2_000);
        assertEquals("DAILY", SymeVexCFApp.getInstance().getStringPrefs("listUpdateInterval"));

        // with a favourite talk the favourites page offers the talk reminders and their delay dialog
        ExhibitorSync.getInstance().addFavorite("V1", EntityType.TALK.getEntityClass(), "Opening keynote", null);
        // Opening the link again replaces the fragment, so fav is a new instance showing page 1.
        shell.openUri(Uri.parse("egcf://settings?settingsPage=fav"));
        Fragment fav = shown(shell);
        assertTrue(fav != settings && fav instanceof SettingsFragment);
        assertEquals(1, ((ViewPager) fav.getView().findViewById(R.id.fragment_settings_pager)).getCurrentItem());
        View toggle = fav.getView().findViewById(R.id.page_settings_favourites_reminders_toggle);
        // Clicked only when reminders are off, since the stored state may already be on and a
        // click would turn them off.
        if (!ExhibitorSync.getInstance().isTalkRemindersOn()) {
            toggle.performClick();
        }
        assertTrue(ExhibitorSync.getInstance().isTalkRemindersOn());
        View delay = fav.getView().findViewById(R.id.page_settings_favourites_reminders_delay_button);
        // The delay button's row is visible once reminders are on.
        assertEquals(View.VISIBLE, ((View) delay.getParent()).getVisibility());
        delay.performClick();
        // Gives the dialog time to show before the latest dialog is read.
        AppRun.waitFor(() -> false, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ReminderSettingsDialog && dialog.isShowing());
    }
}
