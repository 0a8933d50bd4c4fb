/*
 * Time picker dialog whose positive button asks the picker to validate its input before reporting
 * the time. The constructor gets the picker by reading the framework's private mTimePicker field
 * through reflection. show replaces the positive button's click handling, and onClick passes the
 * picker's hour and minute to the stored listener. The listener is kept in this class so that
 * setTimeSetListener can swap it after construction.
 */
package app.ui.components;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import app.settings.AppLogger;

import java.lang.reflect.Field;

public class ValidatingTimePickerDialog extends TimePickerDialog {
    private OnTimeSetListener timeSetListener;
    private TimePicker timePicker;

    public ValidatingTimePickerDialog(Context context,
                                      int theme, int hour, int minute, boolean is24HourView) {
        // Passes a null listener, so the positive button reports nothing until setTimeSetListener
        // supplies one.
        this(context, theme, null, hour, minute, is24HourView);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other button values match no case and do nothing.
        switch (which) {
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
                if (timeSetListener != null) {
                    timeSetListener.onTimeSet(timePicker,
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());
                }
                break;
        }
    }

    @Override
    public void show() {
        // getButton returns a button only once the dialog is shown, so super.show must run first.
        // Setting the button's own listener bypasses the dialog's built-in button handling, and
        // nothing here dismisses the dialog.
        super.show();
        Button b = getButton(BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When validateInput returns false, the click is ignored and no time is reported.
                if(timePicker.validateInput()) {
                    ValidatingTimePickerDialog.this.onClick(ValidatingTimePickerDialog.this, BUTTON_POSITIVE);
                    timePicker.clearFocus();
                }
            }
        });
    }

    public ValidatingTimePickerDialog(Context context,
                                      int theme, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        super(context, theme, listener, hour, minute, is24HourView);
        this.timeSetListener=listener;
        // If the field lookup or access fails, timePicker stays null and only the exception
        // message is logged at debug level.
        try {
            Field mTimePickerField =Class
                    .forName("android.app.TimePickerDialog")
                    .getDeclaredField("mTimePicker");
            mTimePickerField.setAccessible(true);

            Object o_timePicker=mTimePickerField.get(this);
            if (o_timePicker instanceof TimePicker) {
                this.timePicker = (TimePicker) o_timePicker;
            }

        } catch (Exception e) {
            AppLogger.debug(e.getMessage());
        }
    }

    public void setTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.timeSetListener=onTimeSetListener;
    }
}
