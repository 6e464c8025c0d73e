/*
 * Fragment form of the preference screen. It inflates R.xml.preferences, fetches the default
 * SharedPreferences from its activity, and sets the two EMG channel preferences' default values
 * from what is stored for them. onResume paints the fragment's view white, and the change callback
 * does nothing.
 */
package com.jalvaza.lommelabben.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvaza.lommelabben.R;

public class SettingsFragment extends PreferenceFragment implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences sharedPref;
	private String KEY_ENABLE_EMG_CHANNEL_0;
	private String KEY_ENABLE_EMG_CHANNEL_1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		this.loadInitValues();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView returns the view created for this fragment, which exists by the time onResume
		// runs.
		this.getView().setBackgroundColor(Color.WHITE);
	}

	private void loadInitValues() {
		this.loadSharedPreferences();
		KEY_ENABLE_EMG_CHANNEL_0 = this.getString(R.string.pref_enable_emg_channel_0_key);
		KEY_ENABLE_EMG_CHANNEL_1 = this.getString(R.string.pref_enable_emg_channel_1_key);
		Preference connectionPref;
		// emg
		connectionPref = findPreference(KEY_ENABLE_EMG_CHANNEL_0);
		// Channel 0 falls back to true when nothing is stored, while channel 1 falls back to
		// false.
		boolean checked = sharedPref.getBoolean(KEY_ENABLE_EMG_CHANNEL_0,
				true);
		connectionPref.setDefaultValue(checked);

		connectionPref = findPreference(KEY_ENABLE_EMG_CHANNEL_1);
		checked = sharedPref.getBoolean(KEY_ENABLE_EMG_CHANNEL_1, false);
		connectionPref.setDefaultValue(checked);

	}

	private void loadSharedPreferences() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
	}
}
