/*
 * Shows the app's preference screen from R.xml.preferences together with sensor details taken from
 * the launching intent's extras: battery level, device name and firmware revision. onCreate reads
 * the extras, inflates the preferences, then fetches the default SharedPreferences and writes the
 * sensor details into their preferences' summaries. While the activity is resumed it listens for
 * preference changes, and every change refreshes those summaries. The muscle speed setting is also
 * turned into RMS step and window values stored under their own keys, while sensitivity and the
 * listed boolean keys have their value read and written back under the same key. sharedPref is
 * assigned in onCreate, so onResume and onPause rely on that order.
 */
package com.jalvaza.lommelabben.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvaza.lommelabben.R;

import jalvaza.common.drivers.NeckSensorGainMode;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences sharedPref;
	private String KEY_ENABLE_EMG_CHANNEL_0;
	private String KEY_ENABLE_EMG_CHANNEL_1;

	/**
	 * Only a -1 sent in the extras keeps the "NA" summary, because onCreate overwrites this field
	 * and Bundle.getInt gives 0 for a missing key.
	 */
	private int batteryStatus = -1;
	private String deviceName = "";
	private String firmwareRevision = "";

	/**
	 * Fragment that inflates the same preferences XML, marked for API level 11 and above.
	 */
	@TargetApi(11)
	public static class First extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras. The three sensor values are read before
		// inflation so that the summaries can show them right away.
		Bundle extras = getIntent().getExtras();
		batteryStatus = extras.getInt("batteryStatus");
		deviceName = extras.getString("deviceName");
		firmwareRevision = extras.getString("firmwareRevision");
		addPreferencesFromResource(R.xml.preferences);
		// Must follow addPreferencesFromResource, because resetPrefSummaryValues looks the
		// preferences up with findPreference, which needs the inflated hierarchy.
		this.loadInitValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and dropped in onPause, so changes are handled only while the screen is
		// in the foreground.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void loadInitValues() {
		this.loadSharedPreferences();
		KEY_ENABLE_EMG_CHANNEL_0 = this.getResources().getString(
				R.string.pref_enable_emg_channel_0_key);
		KEY_ENABLE_EMG_CHANNEL_1 = this.getResources().getString(
				R.string.pref_enable_emg_channel_1_key);

		this.resetPrefSummaryValues();
	}

	/**
	 * Example: a battery status of 87 shows "87%". Each looked-up key must exist in
	 * R.xml.preferences for its summary to be set.
	 */
	private void resetPrefSummaryValues() {
		Preference connectionPref = findPreference(this.getResources()
				.getString(R.string.pref_sensor_info_battery_status_key));

		if (this.batteryStatus == -1) {
			connectionPref.setSummary("NA");
		} else {
			connectionPref
					.setSummary(Integer.toString(this.batteryStatus) + "%");
		}

		connectionPref = findPreference(this.getResources()
				.getString(R.string.pref_sensor_info_firmware_revision_key));
		connectionPref.setSummary(this.firmwareRevision);

		connectionPref = findPreference(this.getResources()
				.getString(R.string.pref_sensor_info_name_key));
		connectionPref.setSummary(this.deviceName);
	}

	/**
	 * Splits a count of seconds into {hours, minutes, seconds}; for example 3725 gives {1, 2, 5}.
	 */
	private int[] decodeSeconds(int secondsRaw) {
		int[] ret = new int[3];
		ret[0] = (int) Math.floor(secondsRaw / 3600.0);
		int leftAfterHours = secondsRaw - ret[0] * 3600;
		ret[1] = (int) Math.floor(leftAfterHours / 60.0);
		int leftAfterMinutes = leftAfterHours - ret[1] * 60;
		ret[2] = leftAfterMinutes;

		return ret;
	}

	private void loadSharedPreferences() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		SharedPreferences.Editor editor;

		// Runs for every changed key, before the key-specific handling.
		this.resetPrefSummaryValues();

		// Keys are matched ignoring case, and only the first matching branch runs.
		if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_emg_basic_muscle_sensitivity_key))) {
			// The list preference stores its choice as a numeric string; a non-numeric value makes
			// Integer.valueOf throw.
			int selected = Integer.valueOf(sharedPreferences.getString(key, "0"));

            // Choice 0 maps to Gain4, 1 to Gain2 and 2 to Gain1; any other choice keeps the
            // initial Gain1.
            NeckSensorGainMode gain = NeckSensorGainMode.Gain1;
            switch(selected) {
                case 0: gain = NeckSensorGainMode.Gain4;
                    break;
                case 1: gain = NeckSensorGainMode.Gain2;
                    break;
                case 2: gain = NeckSensorGainMode.Gain1;
                    break;
            }


			// Writes the parsed choice back under the same key, so a stored "01" would be saved
			// again as "1".
			editor = sharedPreferences.edit();
			editor.putString(this.getResources().getString(
					R.string.pref_emg_basic_muscle_sensitivity_key), Integer.toString(selected));
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_emg_basic_muscle_speed_key))) {
			int selected = Integer.valueOf(sharedPreferences.getString(key, "0"));

			// Choice 0 gives step 10 and window 25, choice 1 gives 25 and 20, and choice 2 gives
			// 50 and 20. Any other choice leaves both at 0, and that 0 is what gets stored.
			int step = 0, window = 0;
			switch (selected) {
			case 0:
				step = 10;
				window = 25;
				break;
			case 1:
				step = 25;
				window = 20;
				break;
			case 2:
				step = 50;
				window = 20;
				break;
			}

			// Both values are stored as strings under the RMS keys and committed together in one
			// edit.
			editor = sharedPreferences.edit();
			editor.putString(this.getResources().getString(
					R.string.pref_rms_step_key), Integer.toString(step));
			editor.putString(this.getResources().getString(
					R.string.pref_rms_window_key), Integer.toString(window));
			editor.commit();

		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_show_imu_key))) {
			// Each boolean branch reads its value with its own fallback (true here, false for the
			// FFT key) and writes it back unchanged under the same key.
			boolean selected = sharedPreferences.getBoolean(this.getResources()
					.getString(R.string.pref_show_imu_key), true);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_show_imu_key), selected);
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_show_fft_key))) {
			boolean selected = sharedPreferences
					.getBoolean(this.getResources().getString(
							R.string.pref_show_fft_key), false);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_show_fft_key), selected);
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_show_imu_accumulated_key))) {
			boolean selected = sharedPreferences
					.getBoolean(this.getResources().getString(
							R.string.pref_show_imu_accumulated_key), true);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_show_imu_accumulated_key), selected);
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_enable_emg_channel_0_key))) {
			boolean selected = sharedPreferences
					.getBoolean(this.getResources().getString(
							R.string.pref_enable_emg_channel_0_key), true);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_enable_emg_channel_0_key), selected);
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_enable_emg_channel_1_key))) {
			boolean selected = sharedPreferences
					.getBoolean(this.getResources().getString(
							R.string.pref_enable_emg_channel_1_key), true);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_enable_emg_channel_1_key), selected);
			editor.commit();
		} else if (key.equalsIgnoreCase(this.getResources().getString(
				R.string.pref_show_debug_key))) {
			boolean selected = sharedPreferences
					.getBoolean(this.getResources().getString(
							R.string.pref_show_debug_key), true);

			editor = sharedPreferences.edit();
			editor.putBoolean(this.getResources().getString(
					R.string.pref_show_debug_key), selected);
			editor.commit();
		}
	}
}
