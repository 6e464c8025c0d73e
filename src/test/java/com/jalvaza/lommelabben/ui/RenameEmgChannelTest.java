/*
 * Renaming an EMG channel on the camera screen, connected to the sensor stand-in: long-press the
 * channel's RMS bar, type a name, OK.
 */
package com.jalvaza.lommelabben.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.androidplot.xy.XYPlot;
import com.jalvaza.lommelabben.MainActivity;
import com.jalvaza.lommelabben.R;
import com.jalvaza.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class RenameEmgChannelTest {

    private AppHost host;

    /**
     * Each test gets its own AppHost, stopped in tearDown.
     */
    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void longPressingABarRenamesItsChannelInTheBarTitle() {
        MainActivity activity = host.activity();
        ListView sensors = ShadowDialog.getLatestDialog().findViewById(R.id.list_view1);
        sensors.performItemClick(sensors.getAdapter().getView(0, null, sensors), 0, sensors.getItemIdAtPosition(0));
        XYPlot barA = activity.findViewById(R.id.emg_rms_bar_plot);
        XYPlot barB = activity.findViewById(R.id.emg_rms_bar_plot_2);
        // Waits up to 30 s for channel A's title to start with "RMS: ", with no channel name in
        // front yet.
        assertTrue("streaming", host.runUntil(() -> barA.getTitle() != null && barA.getTitle().startsWith("RMS: "), 30));

        // The long click opens the rename dialog; host.idle lets it show before it is fetched.
        barA.performLongClick();
        host.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_rename_channel_title), shadowOf(alert).getTitle().toString());
        EditText name = AppHost.find(alert.getWindow().getDecorView(), EditText.class);
        // The field starts with channel A's default name, Ch0.
        assertEquals("Ch0", name.getText().toString());
        name.setText("Neck left");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // After OK the name prefixes A's title; B's title keeps no name and still starts with
        // "RMS: ".
        assertTrue(barA.getTitle(), host.runUntil(() -> barA.getTitle().startsWith("Neck left RMS: "), 30));
        assertTrue(barB.getTitle(), barB.getTitle().startsWith("RMS: "));
    }
}
