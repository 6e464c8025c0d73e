/*
 * Opens the calibration time preference's number picker dialog in SettingsActivity and checks that
 * the stored default of 240 s opens as hours, minutes and seconds and that a choice is stored back
 * as total seconds.
 */
package com.jalvaza.lommelabben.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalvaza.lommelabben.R;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerPreferenceTimeTest {

    @Test
    public void dialogStoresHoursMinutesAndSecondsAsSeconds() {
        SettingsActivity activity = SettingsActivityTest.start(77);
        String key = activity.getString(R.string.pref_calibration_time_key);
        NumberPickerPreferenceTime pref = (NumberPickerPreferenceTime) activity.findPreference(key);
        // Tap its row in the settings list.
        PreferenceScreen screen = activity.getPreferenceScreen();
        int row = 0;
        // Walks the root adapter until the preference's row is found; onItemClick with that
        // position opens the dialog as a tap would.
        while (screen.getRootAdapter().getItem(row) != pref)
            row++;
        screen.onItemClick(null, null, row, 0);

        AlertDialog dialog = (AlertDialog) pref.getDialog();
        NumberPicker[] pickers = {dialog.findViewById(R.id.numberpicker1),
                dialog.findViewById(R.id.numberpicker2), dialog.findViewById(R.id.numberpicker3)};
        // The XML default of 240 s opens as 0 h 4 min 0 s.
        assertEquals("0 4 0", pickers[0].getValue() + " " + pickers[1].getValue() + " " + pickers[2].getValue());
        pickers[0].setValue(1);
        pickers[1].setValue(2);
        pickers[2].setValue(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted before the stored value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // 1 h 2 min 5 s is 1 × 3600 + 2 × 60 + 5 = 3725 s.
        assertEquals(3725, PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, -1));
    }
}
