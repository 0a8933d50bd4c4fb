package app.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ExhibitorSync;
import app.favourites.ReminderType;
import de.teldatix.android.eyeguidecf.bauma16.R;
import kankan.wheel.widget.WheelView;

/**
 * The reminder settings dialog stores the chosen reminder type and delay; the delay range
 * follows the type (1-60 minutes, 1-24 hours, 1-7 days, none at the start).
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsDialogTest {

    @Test
    public void chosenTypeAndDelayAreSaved() {
        ReminderSettingsDialog dialog = new ReminderSettingsDialog(RuntimeEnvironment.getApplication());
        dialog.show();
        WheelView type = dialog.findViewById(R.id.dialog_reminder_settings_reminders_type_wheel);
        WheelView delay = dialog.findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel);

        type.setCurrentItem(ReminderType.HOURS_BEFORE.getValue());
        assertEquals(24, delay.getViewAdapter().getItemsCount());
        delay.setCurrentItem(5);
        dialog.findViewById(R.id.dialog_reminder_settings_reminders_save).performClick();
        assertEquals(ReminderType.HOURS_BEFORE, ExhibitorSync.getInstance().getReminderType());
        assertEquals(6, ExhibitorSync.getInstance().getReminderAmount());

        dialog = new ReminderSettingsDialog(RuntimeEnvironment.getApplication());
        dialog.show();
        type = dialog.findViewById(R.id.dialog_reminder_settings_reminders_type_wheel);
        delay = dialog.findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel);
        assertEquals(ReminderType.HOURS_BEFORE.getValue(), type.getCurrentItem());
        assertEquals(5, delay.getCurrentItem());
        type.setCurrentItem(ReminderType.AT_START.getValue());
        assertEquals(View.INVISIBLE, delay.getVisibility());
    }
}
