/*
 * The saved-recordings section of MainActivity, driven as a person would: list, loading a
 * recording, percent view, export, screenshot, delete, the paused frame, maximize and zoom.
 */
package com.jalvaza.applib.gui;

import static com.jalvaza.stubs.AppHost.openDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.internal.view.menu.MenuView;
import com.androidplot.xy.SimpleXYSeries;
import com.jalvaza.applib.database.SavedDataDbHelper;
import com.jalvaza.applib.files.MyFileManager;
import com.jalvaza.applib.gui.SavedRecordings.Recording;
import com.jalvaza.applib.plottools.ChartTypeEnum;
import com.jalvaza.applib.plottools.MySyncedGraph;
import com.jalvaza.lommelabben.MainActivity;
import com.jalvaza.lommelabben.R;
import com.jalvaza.stubs.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The landscape 800x480 dp qualifier fixes the screen size that the screenshot checks compare
 * against. Native graphics mode gives bitmaps real pixels, which PNG decoding and the frame
 * `sameAs` checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AnalyzeDataFragmentTest {

    /**
     * These are the five small plots that a loaded recording fills. The first test checks their
     * series counts in this order: 1, 1, 2, 2, 3.
     */
    private static final int[] PLOTS = {R.id.plot_raw_dualscreen_merge_0, R.id.plot_raw_dualscreen_merge_1,
            R.id.plot_emg_rms_singlescreen_merge, R.id.plot_fft_dualscreen_merge_0, R.id.plot_imu_singlescreen_merge};

    private AppHost host;
    private MainActivity activity;
    /** In the list: day 05.03.2024 holds c (14:30) and a (10:00), day 04.03.2024 holds b */
    private Recording a, b, c;
    /** The video view, also while the paused frame or a plot takes its place */
    private VideoView video;

    /**
     * The sensor dialog is cancelled first, then the three recordings are written. Only after that
     * is navigation item 1 selected, so the list is built from all three rows. Only `a` carries
     * MVC values: 200 for channel 1 and 100 for channel 2. `a` lasts 4 s, `b` 2 s and `c` 3 s.
     */
    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        activity = host.activity();
        SavedRecordings.cancelSensorDialog(host);
        a = SavedRecordings.write(activity, 2024, 3, 5, 10, 0, 4, 200, 100);
        b = SavedRecordings.write(activity, 2024, 3, 4, 9, 15, 2, 0, 0);
        c = SavedRecordings.write(activity, 2024, 3, 5, 14, 30, 3, 0, 0);
        activity.getActionBar().setSelectedNavigationItem(1);
        host.idle();
        // `reopen` looks this up again after each section switch.
        video = activity.findViewById(R.id.videoView1);
    }

    /**
     * Clears the inline AsyncTask executor, which the pause test sets and leaves in place, so it
     * cannot carry over to later tests.
     */
    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        host.stop();
    }

    /**
     * The row is matched by its start time in ms written as text, the same form that `write`
     * passes to `saveDataItem`. The list shows the change only after `reopen`.
     */
    private void setColumn(Recording r, String column, String value) {
        new SavedDataDbHelper(activity).getWritableDatabase().execSQL("UPDATE entry SET " + column
                + "=? WHERE startdate=?", new Object[] {value, Long.toString(r.start)});
    }

    /** Opens the saved recordings anew, so that the list shows the database as it is now. */
    private void reopen() {
        // Switching to item 0 and back makes the section build its list from the database again.
        activity.getActionBar().setSelectedNavigationItem(0);
        host.idle();
        activity.getActionBar().setSelectedNavigationItem(1);
        host.idle();
        video = activity.findViewById(R.id.videoView1);
    }

    private MySyncedGraph plot(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idles the host after the click, so the click's posted work has run before the next
     * assertion.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /** Waits until the plots hold data, the wait dialog is gone and the video plays. */
    private void waitLoaded(int... plots) {
        // Polls until every given plot has data, no fragment tagged `waitDialog` is left and the
        // shadow video is in the START state. The assertion fails if `runUntil` gives up at its
        // limit of 60.
        assertTrue("recording loaded", host.runUntil(() -> {
            for (int id : plots)
                if (!plot(id).hasData())
                    return false;
            return activity.getSupportFragmentManager().findFragmentByTag("waitDialog") == null
                    && shadowOf(video).getCurrentVideoState() == ShadowVideoView.START;
        }, 60));
    }

    /**
     * Used for recordings that have both channels and IMU data.
     */
    private void waitLoaded() {
        waitLoaded(PLOTS);
    }

    /**
     * Tells the play, pause and percent icons apart by the drawable resource they were made from.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Returns the time labels of one day group, in list order.
     */
    private static List<String> children(ExpandableListAdapter adapter, int group) {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++)
            times.add((String) adapter.getChild(group, i));
        return times;
    }

    @Test
    public void recordingsAreListedByDayNewestFirstAndATapLoadsPlotsAndVideo() {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.data_list_view)).getExpandableListAdapter();
        // Two recordings share 05.03.2024, so there are two groups. The newer day comes first, and
        // within it `c` (14:30) comes before `a` (10:00).
        assertEquals(2, adapter.getGroupCount());
        assertEquals("05.03.2024", adapter.getGroup(0));
        assertEquals(List.of("14:30:00", "10:00:00"), children(adapter, 0));
        assertEquals("04.03.2024", adapter.getGroup(1));
        assertEquals(List.of("09:15:00"), children(adapter, 1));

        // Group 0, child 1 is `a`, since children run newest first.
        host.tapChild(0, 1, false); // a
        waitLoaded();
        String waitTitle = activity.getString(R.string.dialog_load_wait_title);
        // The wait dialog must have been shown during loading and be closed by now. The shown
        // dialogs are searched for one with its title that no longer shows.
        assertTrue("wait dialog shown, then closed", ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> waitTitle.contentEquals(shadowOf(d).getTitle()) && !d.isShowing()));
        // The RMS plot has one series per channel. The IMU plot has three, matching the Rotation
        // X, Y and Z columns of the export.
        int[] series = {1, 1, 2, 2, 3};
        for (int i = 0; i < PLOTS.length; i++)
            assertEquals(series[i], plot(PLOTS[i]).getPlottedSeries().size());
        double[][] raw = plot(R.id.plot_raw_dualscreen_merge_0).getAllData();
        // Row 0 holds times in seconds. Row 1 holds samples: 4 s at 1 ms steps from 0 to 4000
        // inclusive gives 4001 values, the last one at time 4.
        assertEquals(a.seconds * 1000 + 1, raw[0].length);
        assertEquals(a.seconds, raw[0][raw[0].length - 1], 1e-9);
        // `emg0(1234)` is 1234 % 200 - 100 = 34 - 100 = -66.
        assertEquals(SavedRecordings.emg0(1234), raw[1][1234], 1e-9);
        assertEquals(a.video, shadowOf(video).getVideoPath());
        // A pause icon on the play/pause button shows that the video is playing.
        assertEquals(R.drawable.ic_action_pause,
                resId(activity.findViewById(R.id.button_media_controller_play_pause).getBackground()));
    }

    /**
     * Reads a series' Y values as doubles, so plain and percent RMS can be compared element by
     * element.
     */
    private static double[] values(SimpleXYSeries series) {
        double[] v = new double[series.size()];
        for (int i = 0; i < v.length; i++)
            v[i] = series.getY(i).doubleValue();
        return v;
    }

    /**
     * `assertExport` waits on a ProgressDialog, so the lack of one shows that no export started.
     */
    @Test
    public void percentBeforeAnyRecordingIsSelectedAndExportDoNothing() {
        host.menu(R.id.action_percent);
        host.menu(R.id.action_export);
        assertFalse(plot(R.id.plot_raw_dualscreen_merge_0).hasData());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void recordingsWithoutAnImuFileOrASecondChannelLoadAndPlay() {
        // A null `imudata` column stands for a recording without an IMU file. An empty `rawdata1`
        // column stands for one without a second channel.
        setColumn(c, "imudata", null);
        setColumn(b, "rawdata1", "");
        reopen();
        host.tapChild(0, 0, false); // c
        // The IMU plot of `c` stays empty, so waiting on all five plots would time out. Only the
        // plots it can fill are awaited.
        waitLoaded(R.id.plot_raw_dualscreen_merge_0, R.id.plot_emg_rms_singlescreen_merge);
        assertFalse(plot(R.id.plot_imu_singlescreen_merge).hasData());
        host.tapChild(1, 0, false); // b
        waitLoaded(R.id.plot_raw_dualscreen_merge_0, R.id.plot_imu_singlescreen_merge);
        // With the second channel missing, the RMS plot holds one series instead of two.
        assertEquals(1, plot(R.id.plot_emg_rms_singlescreen_merge).getPlottedSeries().size());
    }

    @Test
    public void percentShowsRmsAsPercentOfTheStoredMvcOnlyWhenThereIsOne() throws Exception {
        // `e` falls on 03.03.2024, the oldest of the three days, so it lands in group 2.
        Recording e = SavedRecordings.write(activity, 2024, 3, 3, 8, 0, 4, 200, 0); // as a, no MVC B
        reopen();
        // The percent item is found as its action bar view. This lets the test click it directly
        // and read the icon through its MenuItem.
        View percent = AppHost.actionButton(activity.getWindow().getDecorView(), R.id.action_percent);
        MenuItem item = ((MenuView.ItemView) percent).getItemData();
        host.tapChild(0, 1, false); // a: MVC 200 / 100
        waitLoaded();
        MySyncedGraph rms = plot(R.id.plot_emg_rms_singlescreen_merge);
        // The plain RMS values are kept before percent is switched on, as the reference for the
        // scaled ones.
        double[] plain0 = values(rms.getPlottedSeries().get(0)), plain1 = values(rms.getPlottedSeries().get(1));

        percent.performClick();
        host.idle();
        // Switching percent on reloads the plots, so the test waits again before reading them.
        waitLoaded();
        assertTrue(rms.showAsPercent);
        assertEquals(R.drawable.ic_action_percent_blue, resId(item.getIcon()));
        double[] percent0 = values(rms.getPlottedSeries().get(0)), percent1 = values(rms.getPlottedSeries().get(1));
        for (int i = 0; i < plain0.length; i++) {
            // Each value is divided by its channel's MVC and multiplied by 100. On channel 1 (MVC
            // 200), 50 µV becomes 25 %. On channel 2 (MVC 100), the numbers stay the same.
            assertEquals(plain0[i] * 100 / 200, percent0[i], 1e-9);
            assertEquals(plain1[i] * 100 / 100, percent1[i], 1e-9);
        }

        host.tapChild(2, 0, false); // e: MVC for channel 1 only, so neither is scaled
        waitLoaded();
        // Percent turns itself off when a recording lacks one of the two MVCs, and the series go
        // back to plain µV.
        assertFalse(rms.showAsPercent);
        assertArrayEquals(plain0, values(rms.getPlottedSeries().get(0)), 1e-9);

        host.tapChild(1, 0, false); // b: no MVC
        waitLoaded();
        assertFalse(rms.showAsPercent);
        // Once percent is off, the icon goes back to the plain percent drawable.
        assertEquals(R.drawable.ic_action_percent, resId(item.getIcon()));
    }

    /**
     * Taps export (in the menu or the long-press dialog), waits for the file of that recording
     * and checks its header and rows: one per raw sample, 1 ms apart, up to the end of the span
     * that raw, RMS and IMU data share (the RMS, with its 250-sample window, ends 125 ms before the
     * raw data) less at most one IMU interval (20 ms).
     */
    private void assertExport(Recording r, String mvcs, Runnable tapExport) throws Exception {
        tapExport.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue("export finished", host.runUntil(() -> !progress.isShowing(), 60));
        // The name comes from the start time through Formatter date conversions. For `a`
        // (05.03.2024 10:00) it is `Export_2024_03_05_10_00_00.txt`.
        String name = String.format("Export_%1$tY_%1$tm_%1$td_%1$tH_%1$tM_%1$tS.txt", r.start);
        File file = new File(MyFileManager.getExternalPublicDirectory(MyFileManager.DOCUMENTS, activity), name);
        // The completion toast ends with the file's absolute path.
        assertEquals(activity.getString(R.string.dialog_export_complete_toast_start) + file.getAbsolutePath(),
                ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("Exported data", lines.get(0));
        // `mvcs` fills the two RMS column titles, which carry each channel's MVC with two
        // decimals.
        assertEquals(lines.get(1), "Time;EMG Raw Data Ch1 (microV);EMG Raw Data Ch2 (microV);"
                + mvcs + ";Freq. spectrum median Ch1 (Hz);Freq. spectrum median Ch2 (Hz);Rotation X;Rotation Y;Rotation Z", lines.get(1));
        // For `a`, 4 s gives sharedEnd = 4000 - 125 = 3875 ms. The last row's time (rows - 1) must
        // then lie between 3855 and 3875.
        int sharedEnd = r.seconds * 1000 - 125, rows = lines.size() - 2;
        assertTrue("rows: " + rows, rows - 1 <= sharedEnd && rows - 1 >= sharedEnd - 20);
        for (int t = 0; t < rows; t++) {
            String[] row = lines.get(2 + t).split(";");
            assertEquals(10, row.length);
            // Time is in seconds with three decimals, so row 1500 reads 1.500. Raw values have two
            // decimals, so `emg0(0)` = -100 reads -100.00.
            assertEquals(String.format("%.3f", t / 1000.0), row[0]);
            assertEquals(String.format("%.2f", (double) SavedRecordings.emg0(t)), row[1]);
            assertEquals(String.format("%.2f", (double) SavedRecordings.emg1(t)), row[2]);
        }
    }

    @Test
    public void exportWritesOneRowPerRawSampleOfTheSharedSpan() throws Exception {
        host.tapChild(0, 1, false); // a: 4 s
        waitLoaded();
        assertExport(a, "EMG RMS Data Ch1 (microV), mvc: 200.00;EMG RMS Data Ch2 (microV), mvc: 100.00",
                () -> host.menu(R.id.action_export));
    }

    @Test
    public void screenshotWritesAPngOfTheScreenAndKeepsEarlierOnes() throws Exception {
        host.tapChild(0, 0, false); // c
        waitLoaded();
        host.menu(R.id.action_screenshot);
        host.menu(R.id.action_screenshot);
        File folder = new File(MyFileManager.getExternalPublicDirectory(MyFileManager.PICTURES, activity), "PocketLabPictures");
        // The stamp for `c` is 20240305_143000. The second screenshot of the same recording gets
        // `_2`, so the first file is kept.
        String stamp = String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", c.start);
        View root = activity.getWindow().getDecorView();
        for (String name : new String[] {"screenshot_" + stamp + ".png", "screenshot_" + stamp + "_2.png"}) {
            byte[] bytes = Files.readAllBytes(new File(folder, name).toPath());
            Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull(name, png);
            // Each PNG has the pixel size of the decor view.
            assertEquals(root.getWidth(), png.getWidth());
            assertEquals(root.getHeight(), png.getHeight());
        }
        assertEquals(activity.getString(R.string.toast_screenshot_saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With `gone` true, all four files must be deleted; with false, all must still exist. The path
     * serves as the failure message.
     */
    private static void assertGone(Recording r, boolean gone) {
        for (String path : new String[] {r.raw0, r.raw1, r.imu, r.video})
            assertEquals(path, gone, !new File(path).exists());
    }

    /**
     * Presses the positive button of the latest alert, which must still be showing.
     */
    private void confirm() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /**
     * Long-presses a list child and waits for its recording to load, then clicks a button in the
     * dialog that opens.
     */
    private void longPressDialogTap(int group, int child, int button) {
        host.tapChild(group, child, true);
        waitLoaded();
        Dialog dialog = openDialog();
        assertNotNull("long-press dialog", dialog);
        dialog.findViewById(button).performClick();
        host.idle();
    }

    @Test
    public void deleteFromTheMenuAndTheLongPressDialogRemovesFilesAndRows() throws Exception {
        // `d` is written after `setUp` has built the list, so only a rebuild from the database
        // shows it.
        Recording d = SavedRecordings.write(activity, 2024, 2, 1, 8, 0, 2, 0, 0); // listed from the first reload
        ExpandableListView list = activity.findViewById(R.id.data_list_view);
        host.tapChild(0, 1, false); // a
        waitLoaded();
        host.menu(R.id.action_delete);
        confirm();
        assertGone(a, true);
        assertGone(c, false);
        host.menu(R.id.action_delete); // nothing is selected any more: nothing goes
        confirm();
        assertGone(b, false);
        assertGone(c, false);
        // 05.03.2024 now holds only `c`, and `d`'s day is listed as a third group. Both show that
        // the delete rebuilt the list.
        assertEquals(List.of("14:30:00"), children(list.getExpandableListAdapter(), 0));
        assertEquals("01.02.2024", list.getExpandableListAdapter().getGroup(2));
        // The plots are cleared together with the deleted recording.
        assertFalse(plot(R.id.plot_raw_dualscreen_merge_0).hasData());

        longPressDialogTap(0, 0, R.id.delete_item); // c
        confirm();
        assertGone(c, true);
        assertGone(b, false);
        // Emptying 05.03.2024 removes its group, which moves 04.03.2024 to index 0.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("04.03.2024", list.getExpandableListAdapter().getGroup(0));

        // Group 1 is now `d`'s day. `delete_all` removes `b` as well.
        longPressDialogTap(1, 0, R.id.delete_all); // d, then all
        confirm();
        assertGone(b, true);
        assertGone(d, true);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // With no rows left, the list holds a single placeholder group.
        assertEquals("No data", list.getExpandableListAdapter().getGroup(0));
        host.tapChild(0, 0, false); // the placeholder loads nothing
    }

    @Test
    public void exportFromTheLongPressDialogExportsThePressedRecording() throws Exception {
        host.tapChild(0, 1, false); // a
        waitLoaded();
        // `a` is the loaded recording, yet the file name and rows follow `b`. `b` has MVCs of 0,
        // giving 0.00 headers, and its 2 s give sharedEnd = 2000 - 125 = 1875.
        assertExport(b, "EMG RMS Data Ch1 (microV), mvc: 0.00;EMG RMS Data Ch2 (microV), mvc: 0.00",
                () -> longPressDialogTap(1, 0, R.id.export_item)); // b
    }

    @Test
    public void pauseShowsTheVideoFrameAndJumpsMoveTheSyncTime() {
        Bitmap[] frames = new Bitmap[3];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Red, green and blue frames sit at 1.4, 1.5 and 1.6 s of `a`'s video. Frame times are in
        // µs, while `seekTo` takes ms.
        for (int i = 0; i < 3; i++) {
            frames[i] = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            frames[i].eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(a.video, 1_400_000L + 100_000L * i, frames[i]);
        }
        host.tapChild(0, 1, false); // a
        waitLoaded();
        video.seekTo(1500); // the video has played to 1.5 s
        ImageView image = activity.findViewById(R.id.image_view);

        tap(R.id.button_media_controller_play_pause);
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_action_play,
                resId(activity.findViewById(R.id.button_media_controller_play_pause).getBackground()));
        // The paused frame's ImageView is put into the big view layout.
        assertEquals(activity.findViewById(R.id.big_view_relative_layout), image.getParent());
        // Pausing at 1500 ms shows the frame at 1 500 000 µs, the green one.
        assertShows(image, frames[1]);

        // Each jump moves 0.1 s. The shown frame and every plot's sync marker move together.
        tap(R.id.button_jump_forward);
        assertShows(image, frames[2]);
        for (int id : PLOTS)
            assertEquals(1.6, plot(id).getSyncTimerMarkerPosition(), 1e-9);
        tap(R.id.button_jump_back);
        tap(R.id.button_jump_back);
        assertShows(image, frames[0]);
        for (int id : PLOTS)
            assertEquals(1.4, plot(id).getSyncTimerMarkerPosition(), 1e-9);

        // A paused frame's neighbours 0.1 s apart are held for the next and previous frame.
        VideoBitmapDisplay display = VideoBitmapDisplay.newInstance();
        // AsyncTasks now run inline, so the display's frame loading finishes within the calls
        // below. `tearDown` clears this override.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        display.initiateMedia((AnalyzeDataFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AnalyzeDataFragment).findFirst().get(), image, a.video);
        // `videoPaused` at 1.5 s is the call that loads the neighbours at 1.4 and 1.6 s.
        display.videoPaused(1_500_000L);
        display.showNext(1_500_000L);
        assertShows(image, frames[2]);
        // Going back from 1.6 s shows the 1.5 s frame, the green one.
        display.showPrevious(1_600_000L);
        assertShows(image, frames[1]);
    }

    private void assertShows(ImageView image, Bitmap frame) {
        // Frames are compared by their pixels with `sameAs`, not by identity.
        assertTrue("frame shown", host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(frame), 30));
    }

    @Test
    public void maximizingAPlotAndZoomingChangeTheShownTimeRange() {
        host.tapChild(0, 1, false); // a: 4 s
        waitLoaded();
        MySyncedGraph rms = plot(R.id.plot_emg_rms_singlescreen_merge);
        // A copy is kept, so the comparison below uses the range as it was before the click.
        double[] rmsRange = rms.getDrawnDomainRange().clone();

        // Clicking a small plot pauses the video and shows a big plot of the same chart type,
        // series and range.
        rms.performClick();
        host.idle();
        assertFalse(video.isPlaying());
        MySyncedGraph big = AppHost.find(activity.findViewById(R.id.big_view_relative_layout), MySyncedGraph.class);
        assertNotNull(big);
        assertEquals(ChartTypeEnum.RMS, big.getChartType());
        assertEquals(2, big.getPlottedSeries().size());
        assertArrayEquals(rmsRange, big.getDrawnDomainRange(), 1e-9);

        // The big plot and the other four small plots must follow each zoom together. The small
        // RMS plot is the one now shown big.
        MySyncedGraph[] linked = {big, plot(R.id.plot_raw_dualscreen_merge_0), plot(R.id.plot_raw_dualscreen_merge_1),
                plot(R.id.plot_fft_dualscreen_merge_0), plot(R.id.plot_imu_singlescreen_merge)};
        tap(R.id.button_zoom_in); // sync line at 0: the first half of the 4 s
        for (MySyncedGraph g : linked)
            assertArrayEquals(new double[] {0, 2}, g.getDrawnDomainRange(), 1e-9);
        tap(R.id.button_zoom_out); // sync line at 0: twice the range
        for (MySyncedGraph g : linked)
            assertArrayEquals(new double[] {0, 4}, g.getDrawnDomainRange(), 1e-9);
        tap(R.id.button_jump_forward); // sync line at 0.1 s
        // The sync line is at 0.1 s in the range 0 to 4. The larger distance, 3.9, is doubled to
        // 7.8 on each side, giving -7.7 to 7.9.
        tap(R.id.button_zoom_out); // twice the larger distance to the sync line on each side
        for (MySyncedGraph g : linked)
            assertArrayEquals(new double[] {0.1 - 7.8, 0.1 + 7.8}, g.getDrawnDomainRange(), 1e-9);
    }
}
