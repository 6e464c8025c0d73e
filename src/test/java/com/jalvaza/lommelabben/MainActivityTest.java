package com.jalvaza.lommelabben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.jalvaza.applib.database.SavedDataDbHelper;
import com.jalvaza.applib.drivers.NeckSensorAppDevice;
import com.jalvaza.applib.files.SensorFileLogger;
import com.jalvaza.lommelabben.ui.CameraFragment;
import com.jalvaza.lommelabben.ui.EmgFftEmbeddedGraph;
import com.jalvaza.lommelabben.ui.EmgRmsBar;
import com.jalvaza.lommelabben.ui.ImuEmbeddedGraph;
import com.jalvaza.stubs.AppHost;
import com.jalvaza.stubs.NeckSensorStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;

/** The app's jobs, played as taps on MainActivity with the sensor stand-in paired. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTest {

    /**
     * Upper bound in seconds given to every host.runUntil wait in this class; a condition still
     * false by then fails its assertion.
     */
    private static final double LIMIT_S = 20;

    /** A recorder that refuses start and stop out of turn, as a device's does. */
    @Implements(MediaRecorder.class)
    public static class StrictRecorder extends ShadowMediaRecorder {
        /**
         * Checks the shadow's state before delegating, so a start outside the prepared state
         * throws IllegalStateException instead of reaching the base shadow.
         */
        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED)
                throw new IllegalStateException("start in state " + getState());
            super.start();
        }

        /**
         * Likewise a stop is passed on only while recording, so stopping a recorder that never
         * started throws.
         */
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING)
                throw new IllegalStateException("stop in state " + getState());
            super.stop();
        }
    }

    /** A strict recorder that fails to prepare. */
    @Implements(MediaRecorder.class)
    public static class UnpreparableRecorder extends StrictRecorder {
        /**
         * Every prepare throws, so the recorder never reaches STATE_PREPARED and the inherited
         * start would throw as well; the test using this shadow expects no capture and no saved
         * row.
         */
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("prepare failed");
        }
    }
    private AppHost host;
    private MainActivity activity;

    @After
    public void stop() {
        if (host != null)
            host.stop();
    }

    /**
     * Sets each given string-resource key to true in the default preferences and commits before
     * AppHost.start, so the activity sees them at launch; keys not listed keep whatever value they
     * had.
     */
    private void start(int... booleanPrefsOn) {
        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int key : booleanPrefsOn)
            prefs.putBoolean(RuntimeEnvironment.getApplication().getString(key), true);
        prefs.commit();
        host = AppHost.start();
        activity = host.activity();
    }

    /**
     * Robolectric's latest dialog counts only while it is still showing, so a dismissed dialog
     * yields null, which the tests assert after cancel or save.
     */
    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the stand-in's row in the paired-device dialog and waits for the streamed RMS bars. */
    private NeckSensorAppDevice connect() {
        // A dialog must be showing here, and its first ListView is taken as the device list.
        ListView list = find(openDialog().getWindow().getDecorView(), ListView.class).get(0);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (NeckSensorStandIn.NAME.equals(list.getItemAtPosition(i)))
                row = i;
        // performItemClick needs the row's view, built here from the adapter, plus its position
        // and id, so the list's item listener runs as on a real tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        assertTrue("connected", host.runUntil(() -> activity.getDevice() != null, LIMIT_S));
        // Both titles must read like "RMS: 12 RMS: 7", plain numbers with no unit, before connect
        // returns, so each caller starts with data flowing.
        assertTrue("bars show RMS", host.runUntil(() -> barTitles().matches("RMS: \\d+ RMS: \\d+"), LIMIT_S));
        return activity.getDevice();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private CameraFragment camera() {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Joins the two titles with one space, e.g. "RMS: 40 % RMS: 35 %"; barsShowPercent splits them
     * apart again before the second "RMS".
     */
    private String barTitles() {
        return ((XYPlot) screen().findViewById(R.id.emg_rms_bar_plot)).getTitle() + " "
                + ((XYPlot) screen().findViewById(R.id.emg_rms_bar_plot_2)).getTitle();
    }

    /** Taps a view of the open dialog, or else of the screen. */
    private void tap(int id) {
        // A showing dialog takes the tap instead of the screen, so the id is looked up only in the
        // dialog; host.idle then runs the work the click posted.
        Dialog dialog = openDialog();
        (dialog != null ? dialog.getWindow().getDecorView() : screen()).findViewById(id).performClick();
        host.idle();
    }

    /** The largest magnitude in a series (the stream may drop its first point meanwhile). */
    private static double peak(XYSeries s) {
        // Starts at size - 2 to leave one index of margin: if the first point is removed mid-loop,
        // each index still read stays below the new size; null y counts as 0 and a series of fewer
        // than two points yields 0.
        double peak = 0;
        for (int i = s.size() - 2; i >= 0; i--) {
            Number y = s.getY(i);
            peak = Math.max(peak, y == null ? 0 : Math.abs(y.doubleValue()));
        }
        return peak;
    }

    /** Whether every plot shows a series holding a value other than 0 (the plots start with zeros). */
    private static boolean plotted(List<XYPlot> plots) {
        for (XYPlot plot : plots) {
            boolean data = false;
            for (XYSeries s : plot.getSeriesSet())
                data |= peak(s) > 0;
            if (!data)
                return false;
        }
        // An empty list yields false, so a lookup that found no plots cannot pass.
        return !plots.isEmpty();
    }

    /**
     * Whether both bars show percent of MVC. (A bar whose MVC is exactly 100 shows no unit, see
     * EmgRmsBar.setRmsDataValue.)
     */
    private boolean barsShowPercent(NeckSensorAppDevice device) {
        // The lookahead splits on the space before "RMS", e.g. "RMS: 40 % RMS: 35 %" becomes "RMS:
        // 40 %" and "RMS: 35 %"; each then must carry " %", optional only where that channel's MVC
        // is 100.
        String[] titles = barTitles().split(" (?=RMS)");
        int[] mvc = {device.getMvcA(), device.getMvcB()};
        for (int c = 0; c < 2; c++)
            if (!titles[c].matches(mvc[c] == 100 ? "RMS: \\d+( %)?" : "RMS: \\d+ %"))
                return false;
        return true;
    }

    /**
     * The first series carrying the title, or null when none does.
     */
    private static XYSeries series(XYPlot plot, String title) {
        for (XYSeries s : plot.getSeriesSet())
            if (s.getTitle().equals(title))
                return s;
        return null;
    }

    /**
     * Depth-first with each view before its children, so plots come back in layout order; a view
     * that is not a group contributes only itself.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Rows of the saved recordings: rawdata0, rawdata1, imudata, startdate, enddate. */
    private List<String[]> savedRows() {
        List<String[]> rows = new ArrayList<>();
        // Helper and cursor close through try-with-resources even if a read fails; column indexes
        // 0 to 4 follow the SELECT order.
        try (SavedDataDbHelper db = new SavedDataDbHelper(activity); Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT rawdata0, rawdata1, imudata, startdate, enddate FROM entry", null)) {
            while (c.moveToNext())
                rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
        }
        return rows;
    }

    /** Waits until the app's file writes (AsyncTasks on the serial executor) are done. */
    private void waitForFileWrites(String[] row) {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker sets done only
        // after every AsyncTask queued before it; the wait also needs the row's three paths to
        // exist as files.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        assertTrue("files written", host.runUntil(() -> done.get()
                && new File(row[0]).isFile() && new File(row[1]).isFile() && new File(row[2]).isFile(), LIMIT_S));
    }

    @Test
    public void cancelLeavesUnconnectedThenMenuConnectFeedsCameraScreenAndSettings() {
        // FFT and debug are turned on before launch so the FFT plots and the debug text checked
        // below are shown.
        start(R.string.pref_show_fft_key, R.string.pref_show_debug_key);
        tap(R.id.dialog_cancel_connect);
        // One more second after the cancel, then the dialog must be gone, with no device and no
        // command sent to the sensor.
        host.run(1);
        assertNull(openDialog());
        assertNull(activity.getDevice());
        assertTrue(host.sensor.commandsSeen().isEmpty());

        // The menu's connect item opens the device dialog again for connect to use.
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        host.idle();
        NeckSensorAppDevice device = connect();
        assertEquals(NeckSensorStandIn.NAME, device.getInfoDeviceName());
        List<String> commands = host.sensor.commandsSeen();
        // Each of these seven commands must appear somewhere in the log; their order and any extra
        // commands are not checked.
        for (String c : new String[] {"ADC SET DATA A on", "ADC SET DATA B on", "ADC SET DATA_RMS A on",
                "ADC SET DATA_RMS B on", "IMU SET QUATERNION on", "ADC SET GAIN A 3", "ADC SET GAIN B 3"})
            assertTrue(c + " in " + commands, commands.contains(c));

        // The embedded FFT graphs get spectra and their median line, the IMU graph its angles.
        List<XYPlot> fft = Arrays.asList((XYPlot) screen().findViewById(R.id.emg_fft_plot1),
                (XYPlot) screen().findViewById(R.id.emg_fft_plot2));
        assertTrue("FFT", host.runUntil(() -> plotted(fft), LIMIT_S));
        for (XYPlot plot : fft)
            assertEquals(2, series(plot, "Median").size());
        XYPlot imu = (XYPlot) screen().findViewById(R.id.imu_plot_camera);
        assertTrue("IMU", host.runUntil(() -> plotted(Collections.singletonList(imu)), LIMIT_S));

        // The debug setting shows the packet counters; battery and firmware arrive.
        TextView debug = (TextView) screen().findViewById(R.id.debug_text);
        // ADC, IMU and battery counters must be nonzero while the RMS counter may be 0; (?s) lets
        // .* match across lines.
        assertTrue(debug.getText().toString(), host.runUntil(() -> debug.getText().toString()
                .matches("(?s).*ADC [1-9]\\d*, RMS \\d+, IMU [1-9]\\d*, battery [1-9]\\d*.*"), LIMIT_S));
        assertTrue(host.runUntil(() -> device.getInfoBattStatus() > 0 && device.getInfoFirmwareRevision() != null, LIMIT_S));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings screen is started for a result with the sensor info as extras; the default
        // -2 differs from -1, so a missing battery extra fails.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(device.getInfoBattStatus(), settings.getIntExtra("batteryStatus", -2));
        assertEquals(NeckSensorStandIn.NAME, settings.getStringExtra("deviceName"));
        assertEquals(device.getInfoFirmwareRevision(), settings.getStringExtra("firmwareRevision"));
    }

    @Test
    public void muscleSpeedAndSensitivityReachTheSensorOnConnectAndOnReturnFromSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Step 50 and window 20 are stored before launch; the command size expected below is their
        // product, 50 × 20 = 1000.
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_rms_step_key), "50")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_rms_window_key), "20").commit();
        start();
        connect();
        assertTrue(host.sensor.commandsSeen().containsAll(Arrays.asList(
                "ADC SET DATA_RMS A step 50 size 1000", "ADC SET DATA_RMS B step 50 size 1000")));

        // Speed 1 and sensitivity 1 chosen in the settings while connected.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only step and sensitivity change while the window stays 20, so the size becomes 25 × 20
        // = 500; sensitivity 1 is expected to send gain 2 where connect sent gain 3.
        prefs.edit().putString(activity.getString(R.string.pref_rms_step_key), "25")
                .putString(activity.getString(R.string.pref_emg_basic_muscle_sensitivity_key), "1").commit();
        // The result code is RESULT_CANCELED, yet the new commands must arrive, so the resend does
        // not depend on RESULT_OK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        List<String> expected = Arrays.asList("ADC SET DATA_RMS A step 25 size 500",
                "ADC SET DATA_RMS B step 25 size 500", "ADC SET GAIN A 2", "ADC SET GAIN B 2");
        assertTrue(host.runUntil(() -> host.sensor.commandsSeen().containsAll(expected), LIMIT_S));
    }

    @Test
    public void calibrationDialogSetsMvcAndARecordingSavesItsFilesAndRow() {
        start();
        NeckSensorAppDevice device = connect();
        shadowOf(activity).clickMenuItem(R.id.action_calibrate);
        host.idle();
        // The calibration plot is looked up in the open dialog, not on the screen.
        XYPlot calibrationPlot = (XYPlot) openDialog().findViewById(R.id.emg_rms_dialog_plot);
        // Save once both channels' plots show a contraction (the stand-in's come every 8 and 11 s).
        assertTrue("calibration plot", host.runUntil(() -> {
            for (XYSeries s : calibrationPlot.getSeriesSet())
                if (peak(s) < 20)
                    return false;
            return true;
        }, LIMIT_S));
        tap(R.id.button_save_calibration);
        assertNull(openDialog());
        // Saving closes the dialog and leaves a positive MVC on both channels.
        assertTrue(device.getMvcA() > 0 && device.getMvcB() > 0);
        assertTrue(barTitles(), host.runUntil(() -> barsShowPercent(device), LIMIT_S));

        // Wall-clock time around the two taps bounds the recording's length from above.
        long pressed = System.nanoTime();
        tap(R.id.button_capture);
        host.run(4);
        tap(R.id.button_capture);
        double pressedSeconds = (System.nanoTime() - pressed) / 1e9;
        assertFalse(camera().isCapturing());
        List<String[]> rows = savedRows();
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        waitForFileWrites(row);
        // The video starts 1.25 s after the press; the files hold the samples of the video's span.
        double seconds = (Long.parseLong(row[4]) - Long.parseLong(row[3])) / 1000.0;
        assertTrue(seconds + " of " + pressedSeconds, seconds > pressedSeconds - 2 && seconds <= pressedSeconds);
        SensorFileLogger reader = new SensorFileLogger();
        int[] types = {SensorFileLogger.DATA_TYPE_EMG_RAW_0, SensorFileLogger.DATA_TYPE_EMG_RAW_1, SensorFileLogger.DATA_TYPE_IMU_QUAT};
        // data[1][0] must hold each file's MVC, 0 for the IMU file; rates are samples per second,
        // 1000 per EMG channel and 50 for the IMU.
        int[] mvc = {device.getMvcA(), device.getMvcB(), 0};
        int[] rate = {1000, 1000, 50};
        for (int f = 0; f < 3; f++) {
            double[][] data = reader.readData(types[f], row[f]);
            // data[0] is read as the time axis: n is its last index and its last value the file's
            // span in seconds.
            int n = data[0].length - 1;
            double span = data[0][n];
            assertEquals(row[f], mvc[f], data[1][0], 0);
            // Each file's span must lie within 0.5 s of the span stored in the row.
            assertTrue(row[f] + ": " + span + " s of " + seconds, Math.abs(span - seconds) < 0.5);
            // The sample count must be within 10 % of span × rate, e.g. 4 s at 1000 per second
            // allows 3600 to 4400.
            assertTrue(row[f] + ": " + n + " samples", Math.abs(n - span * rate[f]) < 0.1 * span * rate[f]);
        }
    }

    @Test
    public void calibrationOnTheBarsSetsTheirMaximaAsMvc() {
        // A 3 s calibration time lets the bar calibration end well within LIMIT_S.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.pref_calibration_time_key), 3).commit();
        start();
        NeckSensorAppDevice device = connect();
        shadowOf(activity).clickMenuItem(R.id.action_calibrate_bars);
        host.idle();
        // While calibrating the bars show their RMS; the largest becomes the MVC.
        // (The title shown at the tap is older than the calibration: it does not count.)
        XYPlot bar = (XYPlot) screen().findViewById(R.id.emg_rms_bar_plot);
        // seen holds the title at the tap; values count only once the title has changed from it,
        // after which seen stays null.
        String[] seen = {bar.getTitle()};
        double[] largest = {0};
        assertTrue(host.runUntil(() -> {
            // Only titles without " %" are counted, raw RMS values shown while calibrating; the
            // largest is kept.
            Matcher m = Pattern.compile("RMS: (\\d+)( %)?").matcher(bar.getTitle());
            if (seen[0] != null && !seen[0].equals(bar.getTitle()))
                seen[0] = null;
            if (seen[0] == null && m.matches() && m.group(2) == null)
                largest[0] = Math.max(largest[0], Double.parseDouble(m.group(1)));
            // Polls until channel A's MVC is set, which marks the end of calibration.
            return device.getMvcA() > 0;
        }, LIMIT_S));
        assertTrue(largest[0] > 0);
        // The MVC may be at most 1 below the largest title seen, e.g. largest 57 accepts an MVC of
        // 56 or more.
        assertTrue(device.getMvcA() + " from " + largest[0], device.getMvcA() >= largest[0] - 1);
        // The camera screen must log the same MVC values the device holds.
        assertEquals(device.getMvcA(), (int) camera().getLoggedMvcA());
        assertEquals(device.getMvcB(), (int) camera().getLoggedMvcB());
        assertTrue(device.getMvcB() > 0);
        assertTrue(barTitles(), host.runUntil(() -> barsShowPercent(device), LIMIT_S));
    }

    @Test
    public void librarySectionsPlotTheStream() {
        start();
        connect();
        // Navigation items 2 through 6 each put a fragment in the container, and every XYPlot in
        // its view must show nonzero data.
        for (int section = 2; section <= 6; section++) {
            activity.getActionBar().setSelectedNavigationItem(section);
            host.idle();
            // The plots are collected once per section, so runUntil polls those same views.
            List<XYPlot> plots = find(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView(), XYPlot.class);
            assertTrue("section " + section, host.runUntil(() -> plotted(plots), LIMIT_S));
        }
    }

    @Test
    public void lostConnectionStopsAndSavesTheRecording() {
        start();
        connect();
        tap(R.id.button_capture);
        // 2.5 s is past the 1.25 s video start, so capture runs before the sensor stops.
        host.run(2.5);
        assertTrue(camera().isCapturing());
        host.sensor.stop();
        // The app and the camera screen hear connectionLost and handle it on the UI thread.
        assertTrue("connection lost", host.runUntil(() -> activity.getDevice() == null && !camera().isCapturing(), LIMIT_S));
        List<String[]> rows = savedRows();
        assertEquals(1, rows.size());
        waitForFileWrites(rows.get(0));
        // More than 500 time points: the roughly 1.25 s recorded at 1000 per second gives about
        // 1250.
        assertTrue(new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_EMG_RAW_0, rows.get(0)[0])[0].length > 500);
    }

    @Test
    @Config(shadows = StrictRecorder.class)
    public void leavingTheScreenStopsAndSavesAShortRecording() {
        start();
        connect();
        tap(R.id.button_capture);
        // Two seconds is past the 1.25 s video start, so the recorder is running.
        host.run(2);
        assertTrue(camera().isCapturing());
        // Pausing and resuming through the controller must end the capture at once, without
        // idling, and save one row; StrictRecorder throws if stop comes out of turn.
        host.controller.pause().resume();
        assertFalse(camera().isCapturing());
        assertEquals(1, savedRows().size());
    }

    @Test
    @Config(shadows = StrictRecorder.class)
    public void aConnectionLostBeforeTheVideoStartsStartsNoRecorder() {
        start();
        connect();
        tap(R.id.button_capture);
        // The sensor stops right after the tap, before the 1.25 s video start, so no recorder may
        // start and nothing may be saved.
        host.sensor.stop();
        assertTrue("connection lost", host.runUntil(() -> activity.getDevice() == null && !camera().isCapturing(), LIMIT_S));
        // Two seconds runs past the time the video would have started.
        host.run(2);
        assertFalse(camera().isCapturing());
        assertTrue(savedRows().isEmpty());
    }

    @Test
    @Config(shadows = UnpreparableRecorder.class)
    public void aRecorderThatCannotPrepareRecordsNothing() {
        start();
        connect();
        tap(R.id.button_capture);
        // By now prepare has thrown, and capture must be off with no row saved.
        host.run(2);
        assertFalse(camera().isCapturing());
        assertTrue(savedRows().isEmpty());
    }

    @Test
    public void barsTakeTheirMaximumAndGraphsResetToFreshSeries() {
        Context context = RuntimeEnvironment.getApplication();
        XYPlot plot = new XYPlot(context, "bar");
        EmgRmsBar bar = new EmgRmsBar(plot, 0);
        bar.initPlot();
        // A bar maximum of 200 must become the plot's computed Y maximum.
        bar.setBarMaxRange(200);
        plot.calculateMinMaxVals();
        assertEquals(200, plot.getCalculatedMaxY().doubleValue(), 0);

        ImuEmbeddedGraph imu = new ImuEmbeddedGraph(context, "imu");
        imu.addData(10, 20, 30);
        // reset keeps the graphs' series but empties them: three for the IMU graph, two for the
        // FFT graph.
        imu.reset();
        assertEquals(3, imu.getSeriesSet().size());
        for (XYSeries s : imu.getSeriesSet())
            assertEquals(0, s.size());
        EmgFftEmbeddedGraph fft = new EmgFftEmbeddedGraph(context, "fft");
        fft.reset();
        assertEquals(2, fft.getSeriesSet().size());
        for (XYSeries s : fft.getSeriesSet())
            assertEquals(0, s.size());
    }
}
