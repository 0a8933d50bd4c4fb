/*
 * Lets the user pick, on two wheels, a reminder type and how many units before the event to be
 * reminded, and saves the choice through ExhibitorSync. onCreate reads the stored type and amount,
 * sizes the delay wheel from the type and wires the listeners. Changing the type resizes or hides
 * the delay wheel, and changing the delay switches the type labels between singular and plural
 * forms. Save stores the type and the delay index plus one; cancel discards both.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.api.ExhibitorSync;
import app.favourites.ReminderType;

import de.teldatix.android.eyeguidecf.bauma16.R;

import kankan.wheel.widget.WheelView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Displays notification settings page.
 */
public final class ReminderSettingsDialog extends Dialog {

	WheelView typeWheel;
	WheelView delayWheel;
	ReminderDelayAdapter delayAdapter;

	public ReminderSettingsDialog(Context context) {
		super(context);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Delay values start at 1, so wheel index i stands for amount i+1; a non-positive max yields a
	 * single 0 entry.
	 */
	NumericWheelAdapter createDelayAdapter(int maxDelay) {
		if (maxDelay <= 0) {
			return new NumericWheelAdapter(getContext(), 0, 0);
		} else {
			return new NumericWheelAdapter(getContext(), 1, maxDelay);
		}
	}

	/**
	 * Halts any scroll still running on both wheels; it is called before the dialog closes and
	 * again in onStop.
	 */
	void stopWheels() {
		delayWheel.stopScrolling();
		typeWheel.stopScrolling();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.notification_settings_remind_in);
		setContentView(R.layout.dialog_reminder_settings);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setCancelable(true);
		final ReminderType initType = ExhibitorSync.getInstance().getReminderType();
		// Maximum amount for the stored type, for example 24 for HOURS_BEFORE; 0 means the type
		// takes no amount.
		final int initMax = getDelayMinutes(initType);
		final int initVal = ExhibitorSync.getInstance().getReminderAmount();

		typeWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_type_wheel);

		delayAdapter = new ReminderDelayAdapter(getContext());
		// The type wheel shows this adapter's singular or plural labels, and the current delay
		// decides which form is used.
		typeWheel.setViewAdapter(delayAdapter);
		typeWheel.setCurrentItem(initType.getValue());

		delayWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel);
		delayWheel.setViewAdapter(createDelayAdapter(initMax));

		if (initMax <= 0) {
			delayWheel.setVisibility(View.INVISIBLE);
		} else {
			// Selects the stored amount only when it fits the wheel. For example, an amount of 3
			// with a 24-hour range gives index 2 and plural labels; a larger amount leaves the
			// wheel on its default item.
			if (initVal <= delayWheel.getViewAdapter().getItemsCount()) {
				delayWheel.setCurrentItem(initVal-1);
				delayAdapter.setSingular(initVal == 1);
			}
		}

		typeWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				final ReminderType type = ReminderType.fromOrdinal(newValue);
				int newMax = getDelayMinutes(type);
				if (newMax <= 0) {
					delayWheel.setVisibility(View.INVISIBLE);
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 0));
				} else {
					delayWheel.setVisibility(View.VISIBLE);
					int itemYPos = delayWheel.getCurrentItem();
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1, newMax));
					// Keeps the selected index when it fits the new range and clamps it otherwise.
					// For example, index 45 (46 minutes) becomes index 6 (7 days) when switching
					// to DAYS_BEFORE.
					delayWheel.setCurrentItem(itemYPos > newMax-1 ? newMax-1 : itemYPos);
				}
			}
		});

		delayWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Only crossing index 0, which is amount 1, changes the label form; moving between
				// larger amounts leaves it unchanged.
				if (oldValue == 0 && newValue > 0) {
					delayAdapter.setSingular(false);
				} else if (oldValue > 0 && newValue == 0) {
					delayAdapter.setSingular(true);
				}
			}
		});

		findViewById(R.id.dialog_reminder_settings_reminders_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopWheels();
				ReminderSettingsDialog.this.cancel();
			}
		});
		findViewById(R.id.dialog_reminder_settings_reminders_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopWheels();
				// The amount saved is the delay index plus one, matching the adapter's start value
				// of 1.
				ExhibitorSync.getInstance().setReminderPrefs(ReminderType.fromOrdinal(typeWheel.getCurrentItem()), delayWheel.getCurrentItem()+1);
				ReminderSettingsDialog.this.dismiss();
			}			
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		stopWheels();
	}

	/**
	 * Largest selectable amount per type; any other type gets 0, which hides the delay wheel.
	 */
	int getDelayMinutes(final ReminderType type) {
		switch(type) {
		case MINUTES_BEFORE:
			return 60;
		case HOURS_BEFORE:
			return 24;
		case DAYS_BEFORE:
			return 7;
		default:
			return 0;
		}
	}

	private final class ReminderDelayAdapter extends AbstractWheelTextAdapter {

		String[] singularLabels;
		String[] pluralLabels;
		boolean singular;

		public ReminderDelayAdapter(Context context) {
			super(context);

			singularLabels = context.getResources().getStringArray(R.array.reminder_delays_singular);
			pluralLabels = context.getResources().getStringArray(R.array.reminder_delays_plural);

			// Both arrays label the same items, so unequal lengths fail here at construction
			// rather than later while scrolling.
			if (singularLabels.length != pluralLabels.length) {
				throw new RuntimeException("Invalid resource definition - arrays must be same length.");
			}

			singular = true;
		}

		public void setSingular(boolean singular) {
			// Notifies the wheel only on a real change, so repeated calls with the same value
			// trigger no redraw.
			if (singular != this.singular) {
				this.singular = singular;
				notifyDataChangedEvent();
			}
		}

		@Override
		public int getItemsCount() {
			return singularLabels.length;
		}


		@Override
		protected CharSequence getItemText(int index) {
			return singular ? singularLabels[index] : pluralLabels[index];
		}

	}
}
