/*
 * Launches SettingsActivity with the sensor info extras that MainActivity sends and checks how it
 * shows them as summaries and which RMS step and window a muscle speed choice stores.
 */
package com.jalvaza.lommelabben.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalvaza.lommelabben.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Package-private so NumberPickerPreferenceTimeTest can reuse it; setup runs the activity
     * through its lifecycle up to visible.
     */
    static SettingsActivity start(int battery) {
        Intent intent = new Intent().putExtra("batteryStatus", battery)
                .putExtra("deviceName", "Neck 7").putExtra("firmwareRevision", "Major: 1 Minor: 2 Debug: 3");
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String summary(SettingsActivity activity, int key) {
        return activity.findPreference(activity.getString(key)).getSummary().toString();
    }

    @Test
    public void sensorInfoIsShownAsSummaries() {
        SettingsActivity activity = start(77);
        // A known battery level gets a % sign appended.
        assertEquals("77%", summary(activity, R.string.pref_sensor_info_battery_status_key));
        assertEquals("Major: 1 Minor: 2 Debug: 3", summary(activity, R.string.pref_sensor_info_firmware_revision_key));
        assertEquals("Neck 7", summary(activity, R.string.pref_sensor_info_name_key));
        // -1 is the unknown battery level
        assertEquals("NA", summary(start(-1), R.string.pref_sensor_info_battery_status_key));
    }

    @Test
    public void muscleSpeedChoiceStoresRmsStepAndWindow() {
        SettingsActivity activity = start(77);
        ((ListPreference) activity.findPreference(activity.getString(R.string.pref_emg_basic_muscle_speed_key)))
                .setValue("1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Step 25 with window 20 gives MainActivityTest's command size 25 × 20 = 500.
        assertEquals("25", prefs.getString(activity.getString(R.string.pref_rms_step_key), null));
        assertEquals("20", prefs.getString(activity.getString(R.string.pref_rms_window_key), null));
    }
}
