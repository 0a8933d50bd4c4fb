/*
 * Builds the general settings page from a layout and ties each row's control to a stored setting:
 * push notifications, analytics, beacon scanning and the list update interval. Each control is
 * first set from the stored value and only then gets its listener, and every listener writes
 * changes straight back. Rows whose feature is unavailable are hidden.
 */
package app.settings2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.base.BaseActivity;

import beacon.BeaconManager;

import app.database2.EventLogger;
import app.database2.UpdateInterval;

import app.settings.AppSettings;

import app.util.AnalyticsTracker;
import app.util.PushHelper;

final class CommonSettingsView extends TableLayout implements SettingsPage {

	SettingsHost host;

	public CommonSettingsView(final Context context) {
		super(context);
		buildViews();
	}

	private void buildViews() {
		inflate(getContext(), R.layout.page_settings_common, this);

		final TableRow push = (TableRow) findViewById(R.id.page_settings_common_push_row);
		final CompoundButton pushSwitch = (CompoundButton) push.findViewById(R.id.page_settings_common_push_switch);
		pushSwitch.setChecked(AppSettings.isPushNotificationsEnabled());

		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Turning the switch on also re-checks push registration, while turning it off
				// only stores the flag.
				AppSettings.setPushNotificationsEnabled(isChecked);

				if (isChecked) {
					PushHelper.verifyRegistration();
				}
			}
		});

		// The row stays hidden unless isAlwaysAllowed is true, though its switch and listener are
		// set up either way.
		push.setVisibility(AppSettings.isAlwaysAllowed() ? View.VISIBLE : View.GONE);

		final TableRow google = (TableRow) findViewById(R.id.page_settings_common_ga_row);
		// The row shows when a tracking id or Matomo is configured; otherwise it is hidden and its
		// switch is never wired.
		if (AnalyticsTracker.getInstance().hasTrackingId() || AnalyticsTracker.getInstance().isMatomoConfigured()) {
			final CompoundButton googleSwitch = (CompoundButton) google.findViewById(R.id.page_settings_common_ga_switch);
			// The preference defaults to false, so analytics stays off until enabled here; a
			// change also switches EventLogger.
			googleSwitch.setChecked(SymeVexCFApp.getInstance().getBooleanSafe("googleAnalyticsEnabled", Boolean.FALSE));

			googleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					SymeVexCFApp.getInstance().putBooleanPref("googleAnalyticsEnabled", isChecked);
					EventLogger.setEnabled(isChecked);
				}
			});
		} else {
			google.setVisibility(View.GONE);
		}

		final TableRow beacon = (TableRow) findViewById(R.id.page_settings_common_beacon_row);
		// The row needs both the beacon flag and a non-null beacon config, so a missing config
		// hides it even when beacons are enabled.
		if (SymeVexCFApp.getInstance().isBeaconEnabled() && SymeVexCFApp.getInstance().getBeaconConfig() != null) {
			final CompoundButton beaconSwitch = (CompoundButton) beacon.findViewById(R.id.page_settings_common_beacon_switch);
			beaconSwitch.setChecked(AppSettings.isBleServiceEnabled());

			beaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					AppSettings.setBleServiceEnabled(isChecked);

					// Turning on starts the permission flow through the hosting activity, so the
					// view must be created with a BaseActivity context or this cast fails; turning
					// off stops the beacon service at once.
					if (isChecked) {
						((BaseActivity) getContext()).startPermissionFlow(BeaconManager.isEventSoon());
					} else {
						SymeVexCFApp.getInstance().stopBeaconService();
					}
				}
			});
		} else {
			beacon.setVisibility(View.GONE);
		}

		final Spinner interval = (Spinner) findViewById(R.id.page_settings_common_update_spinner);
		final ArrayAdapter<CharSequence> updateSpinnerAdapter = ArrayAdapter.createFromResource(getContext(),
				R.array.updateIntervalLables, android.R.layout.simple_spinner_item);
		updateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		interval.setAdapter(updateSpinnerAdapter);
		// Defaults to ON_START when nothing is stored; a stored string that is not an
		// UpdateInterval constant name makes valueOf throw.
		final String updateInterval = SymeVexCFApp.getInstance().getStringPrefsDefault("listUpdateInterval", UpdateInterval.ON_START.name());
		// Labels come from the same array the spinner shows and are set before label() is read, so
		// getPosition can find the stored interval's entry.
		UpdateInterval.setLabels(getResources().getStringArray(R.array.updateIntervalLables));
		interval.setSelection(updateSpinnerAdapter.getPosition(UpdateInterval.valueOf(updateInterval).label()));
		interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner position is used as the enum ordinal, so the label array must list
				// intervals in declaration order: position 0 stores values()[0] by name.
				final UpdateInterval newInterval = UpdateInterval.values()[position];
				SymeVexCFApp.getInstance().putStringPref("listUpdateInterval", newInterval.name());
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	public void setHost(final SettingsHost host) {
		this.host = host;
	}
}
