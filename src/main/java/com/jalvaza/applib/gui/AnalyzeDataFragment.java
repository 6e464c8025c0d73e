/*
 * Lists the saved recordings from the database table "entry", grouped by day, and loads a selected
 * one: two raw EMG channels and IMU quaternions are read on background tasks, and RMS, FFT and
 * Euler-angle series are derived from them and drawn in linked miniature graphs beside the
 * recorded video. Picking a list child calls loadAndShowDataListItem, which clears the plots,
 * looks up file paths in the parallel lists built by loadSavedData, shows a wait dialog and starts
 * the loaders. Each completion callback sets one of five flags, and once all five are set the
 * dialog closes and the video starts playing. syncedGraphList is the shared registry of plots:
 * tapping a miniature rebuilds it as a big plot and swaps entries in and out of the list, while a
 * Timer task moves every plot's sync line to the video position during playback. Pausing swaps the
 * video for a still frame from VideoBitmapDisplay, and the jump buttons step that frame and the
 * sync line in 100 ms steps.
 */
package com.jalvaza.applib.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.jalvaza.applib.R;
import com.jalvaza.applib.calendar.ExpandableListAdapter;
import com.jalvaza.applib.database.SavedDataDbHelper;
import com.jalvaza.applib.files.MyFileManager;
import com.jalvaza.applib.files.SensorFileLogger;
import com.jalvaza.applib.imu.Quaternion;
import com.jalvaza.applib.plottools.CalculateTools;
import com.jalvaza.applib.plottools.ChartTypeEnum;
import com.jalvaza.applib.plottools.MySyncedGraph;
import com.jalvaza.applib.plottools.PlotStyler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import jalvaza.common.container.ValuesRange;

/**
 * Fragment to feed the EMG/IMU/Video-analysis section
 * Helps to lay out and control this section of the app.
 */

public class AnalyzeDataFragment extends Fragment {

    private static final boolean USE_CONTAINER = false;

    /**
     * Builds the fragment with sectionNumber stored in its arguments bundle under the key "msg".
     */
    public static AnalyzeDataFragment newInstance(int sectionNumber) {
        AnalyzeDataFragment fragment = new AnalyzeDataFragment();
        Bundle args = new Bundle();
        args.putInt("msg", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set at the end of onCreateView; dialogs, toasts and the async tasks' progress callbacks
     * reach the activity through it, so it is null before the view exists.
     */
    private AnalyzeDataFragment thisFragment = null;

    /**
     * Recreated on every reload by loadDataAndSetListAdapter, so it always reflects the table as
     * it was last queried.
     */
    private ExpandableListAdapter listAdapter = null;
    private ExpandableListView mListView = null;
    private List<String> listDataHeader = null;
    private HashMap<String, List<String>> listDataChild = null;
    /**
     * One list per day group, holding the row indices into the parallel lists (startDates,
     * videoFileNames, ...) that belong to that day; a child position is turned into a row index
     * through it. It is null when the table is empty, and the click listeners then do nothing.
     */
    private ArrayList<List> dateListsNr = null;
    private ArrayList<Integer> uniqueDatesNr = null;

    //database entries
    private ArrayList<String> listComments = null;
    /**
     * Parallel lists filled by loadSavedData in query order (entryid descending). The same index
     * selects the same row in every list, and that index, not the _id column, is the "numberInDb"
     * passed around this fragment.
     */
    private ArrayList<Long> startDates;
    private ArrayList<Long> endDates = null;
    private ArrayList<String> rawFileNames0;
    private ArrayList<String> rawFileNames1;
    private ArrayList<String> rmsFileNames;
    private ArrayList<String> imuFileNames;
    private ArrayList<String> videoFileNames = null;

    private VideoView videoView = null;
    private Chronometer mChrono = null;
    private ImageView imageView = null;
    private Button playButton;
    private Button rewindButton;
    private Button zoomInButton;
    private Button zoomOutButton;
    private Button jumpForwardButton;
    private Button jumpBackwardButton = null;
    private Spinner playbackSpeedSpinner = null;

    /**
     * Miniature plots found in the inflated layout; minimizePlot later replaces some of them in
     * syncedGraphList with freshly built plots, so after a maximize these fields can refer to
     * plots that are no longer shown.
     */
    private MySyncedGraph layoutRaw1;
    private MySyncedGraph layoutRaw2;
    private MySyncedGraph layoutRms;
    private MySyncedGraph layoutFft;
    private MySyncedGraph layoutImu = null;
    private FrameLayout parentFftLayout;
    private FrameLayout parentRmsLayout;
    private LinearLayout parentRawLayout = null;
    private FrameLayout parentImuLayout = null;

    private TextView debugText = null;

    /**
     * True while the video (or its still frame) fills the big area; false while a plot is
     * maximized there and the video sits in the small frame.
     */
    private boolean bigVideoFrame = true;

    /**
     * The plot or plots currently shown in the big area: one entry for RMS, FFT or IMU, two for
     * the raw pair. It is null while the video is big.
     */
    private ArrayList<MySyncedGraph> bigPlotList = null;
    private ArrayList<String> titles = null;
    private RelativeLayout bigViewRelativeLayout = null;
    private FrameLayout smallVideoFrameLayout = null;
    private FrameLayout smallBitmapFrameLayout = null;
    private View emgRawDualSmallLinearLayout = null;
    /**
     * Every plot that should follow zoom, sync-line and data updates. Lookups go by chart type,
     * not by position, because maximizing and minimizing remove entries and append new ones at the
     * end.
     */
    private List<MySyncedGraph> syncedGraphList = null;

    /**
     * Chooses between accumulated Euler angles and plain angles fixed to ±180 degrees; it is read
     * when IMU data is loaded, so a change applies only to the next load.
     */
    private boolean showImuAccumulated = true;

    /**
     * Start time in milliseconds of the selected recording; it feeds the action bar title and the
     * screenshot file name.
     */
    private long selectedStartDate = 0;
    private long selectedEndDate = 0;
    private String videoFile = "";
    String logAdcText = "\n";
    String logImuText = "\n";
    String otherText = "\n";
    private int ctrAdc = 0;
    private int ctrImu = 0;

    /**
     * String form of selectedStartDate, used as the key when deleteDatabaseEntry removes the row.
     */
    private String selectedStartDateString = "";

    /**
     * Written by reloadData and turned off by the RMS task when either channel lacks a usable mvc
     * value.
     */
    private boolean showAsPercent = false;
    /**
     * Menu item whose icon the RMS task switches to show whether percent mode is in effect.
     */
    private MenuItem actionBarPercentageItem = null;

    /**
     * Created by exportData, advanced by updateExportProgress and dismissed and cleared by
     * exportCompleted.
     */
    private ProgressDialog exportProgressDialog = null;

    /**
     * When true, the completion listener restarts playback instead of stopping the sync line.
     */
    private boolean loopVideo = false;
    /**
     * Playback state the play button reads to decide between pause and play;
     * togglePlayingVideoButton picks the icon from it.
     */
    private boolean playingVideo = false;
    /**
     * Pausing posts setPausedFrameRunnable here with a 250 ms delay; the runnable loads the still
     * frame at pausedFrameTimeMs, converted to microseconds by multiplying by 1000.
     */
    private Handler setPausedFrameHandler = new Handler();
    /**
     * Position of the still frame in milliseconds: recorded on pause, moved ±100 by the jump
     * buttons, set to 0 by rewind and set from videoSeekToMicroSec.
     */
    private int pausedFrameTimeMs = 0;
    private Runnable setPausedFrameRunnable = new Runnable() {
        @Override
        public void run() {
            loadBitmapForPausedFrame(pausedFrameTimeMs * 1000);
        }
    };

    /**
     * Frame source for still frames, built lazily by loadBitmapForPausedFrame for lastPlayedFile
     * and released and cleared by playVideo so that the next pause builds one for the new file.
     */
    private VideoBitmapDisplay myBitmaps = null;
    private FragmentManager mFragmentManager = null;

    /**
     * Row index of the selected recording. Integer.MIN_VALUE means nothing is selected; export,
     * reload and delete check for it before using the parallel lists.
     */
    private int lastSelectedNumberInDb = Integer.MIN_VALUE;
    private LoadDataWaitDialog loadDataWaitDialog = null;

    /**
     * Read from preferences in onResume; setDebugText does nothing while it is false.
     */
    private boolean showDebug = false;

    /**
     * Per-channel reference values taken from the first sample of each raw file in the two-channel
     * load. They are passed to the export and to the RMS percent scaling, and the single-channel
     * loads reset them to 0.
     */
    private double mvcA = 0;
    private double mvcB = 0;

    /**
     * Completion flags, one per load or calculation step; loadAllData clears them all and
     * asyncTaskCompleted starts playback once all five are true.
     */
    private boolean asyncTaskCompleted1 = false;
    private boolean asyncTaskCompleted2 = false;
    private boolean asyncTaskCompleted3 = false;
    private boolean asyncTaskCompleted4 = false;
    private boolean asyncTaskCompleted5 = false;

    /**
     * Path of the video that playVideo last started; loadBitmapForPausedFrame builds its frame
     * source from it.
     */
    private String lastPlayedFile = null;

    /**
     * Second frame source, created once by createMediaMetadataRetriever and re-initiated with each
     * played file; onDestroy releases it.
     */
    private VideoBitmapDisplay bitmapDisplay = null;
    /**
     * A new Timer and task are created on every start; stopDrawSyncLineTimerTask cancels both and
     * clears the fields.
     */
    private SyncLineDrawTimerTask syncLineTimerTask = null;
    private Timer syncLineTimer = null;
    /**
     * Read by the timer thread on each run; the marker is moved only while this is true.
     */
    private boolean updateSyncLineInTimerTask = false;

    private Timer timer = null;
    /**
     * Wall-clock time in milliseconds at which playVideo last started playback.
     */
    private long timeStartPlay = 0;

    /**
     * Touch state of the video view, set by the touch listener installed in setVideoViewListeners.
     */
    private boolean videoTouched = false;
    private float videoTouchStartPoint = 0;


    /**
     * Inflates the layout, loads the recording list, wires the video view, finds the miniature
     * plots and buttons and sets their listeners. The calls are ordered so that syncedGraphList
     * exists before listeners iterate it and the buttons are found before callbacks are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.saved_data_video_layout, container, false);

        debugText = (TextView) v.findViewById(R.id.debug_text_analyze);

        //-------------------------- expandable list view ----------------------
        mListView = (ExpandableListView) v.findViewById(R.id.data_list_view);
        // Stored before the list is wired, because the long-click dialog and the wait dialog shown
        // during a load both go through this manager.
        mFragmentManager = getActivity().getSupportFragmentManager();
        loadDataAndSetListAdapter();

        //---------------------- video view -------------------------------------
        videoView = (VideoView) v.findViewById(R.id.videoView1);

        // VideoView keeps a single prepared listener, so the one set in setVideoViewListeners,
        // which playVideo calls, replaces this one.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        seekCompleteInMediaPlayer();
                    }
                });
            }
        });

        // Centers the video horizontally inside the big relative layout; displayBitmapSmall adds
        // the same rule again when it puts the video back there.
        RelativeLayout.LayoutParams relParLa = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        relParLa.addRule(RelativeLayout.CENTER_HORIZONTAL);

        //-------------------------- image view --------------------------------
        imageView = (ImageView) v.findViewById(R.id.image_view);

        //-------------------------- chronometer -------------------------------
        mChrono = (Chronometer) v.findViewById(R.id.chronometer_analyze);

        //-------------------------- big/small frameLayouts --------------------
        emgRawDualSmallLinearLayout = v.findViewById(R.id.frame2);
        bigViewRelativeLayout = (RelativeLayout) v.findViewById(R.id.big_view_relative_layout);

        //--------------------------- mini plot parent layouts -----------------
        parentRawLayout = (LinearLayout) v.findViewById(R.id.small_plot_raw_frame_layout);
        parentFftLayout = (FrameLayout) v.findViewById(R.id.small_plot_fft_linear_layout);
        parentRmsLayout = (FrameLayout) v.findViewById(R.id.small_plot_rms_layout);
        parentImuLayout = (FrameLayout) v.findViewById(R.id.small_plot_imu_layout);

        //----------------------------- mini plots -----------------------------
        layoutRms = (MySyncedGraph) v.findViewById(R.id.plot_emg_rms_singlescreen_merge);
        layoutRaw1 = (MySyncedGraph) v.findViewById(R.id.plot_raw_dualscreen_merge_0);
        layoutRaw2 = (MySyncedGraph) v.findViewById(R.id.plot_raw_dualscreen_merge_1);
        layoutFft = (MySyncedGraph) v.findViewById(R.id.plot_fft_dualscreen_merge_0);
        layoutImu = (MySyncedGraph) v.findViewById(R.id.plot_imu_singlescreen_merge);

        //----------------------- link plots for sync -------------------------
        layoutRaw1.addLinkedPlot(layoutRaw2);
        layoutRaw1.addLinkedPlot(layoutImu);

        //------------------Set plots appearance in intialization --------------
        initSmallPlots();

        //------------------- video/bitmap frames --------------------------------
        smallVideoFrameLayout = (FrameLayout) v.findViewById(R.id.extra_video_view);
        smallBitmapFrameLayout = (FrameLayout) v.findViewById(R.id.video_bitmap_view);

        //------------------------ click listeners for mini plots ----------------
        setMiniaturePlotsClickListeners();

        //------------------------ button listeners for video/plot control -------
        playButton = (Button) v.findViewById(R.id.button_media_controller_play_pause);
        rewindButton = (Button) v.findViewById(R.id.button_media_controller_rewind);
        zoomInButton = (Button) v.findViewById(R.id.button_zoom_in);
        zoomOutButton = (Button) v.findViewById(R.id.button_zoom_out);
        jumpForwardButton = (Button) v.findViewById(R.id.button_jump_forward);
        jumpBackwardButton = (Button) v.findViewById(R.id.button_jump_back);

        //----------------------------- set button callbacks --------------------------
        setMediaControlButtonCallbacks();

        thisFragment = this;


        return v;
    }

    /**
     * loadSavedData & setListAdapter
     * load saved data from database and set the adapter to the ListView
     */
    private void loadDataAndSetListAdapter() {

        loadSavedData();

        // ------------------------ set expandable listview -----------------------
        listAdapter = new ExpandableListAdapter(getActivity().getApplicationContext(), listDataHeader, listDataChild);
        if (listAdapter != null) {
            mListView.setAdapter(listAdapter);
            // The listeners are attached again for each new adapter; they read dateListsNr and
            // listDataChild, which loadSavedData has just rebuilt.
            setListClickListener();
        }
    }


    /**
     * used to update debug log output
     * send data with the requested type to the corresponding field in the activity
     *
     * @param type data type
     * @param text data
     */
    public void setDebugText(int type, String text) {
        if (showDebug) {
            Calendar c = Calendar.getInstance();
            Date time = c.getTime();

            switch (type) {

                case 3:
                    logAdcText = text;
                    break;
                case 4:
                    logImuText = "\n" + text;
                    break;
                default:
                    otherText = "\n " + time.toString() + "\n" + text;
                    break;
            }

            if (debugText != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        debugText.setText(logAdcText + logImuText + otherText);
                    }
                });
            }
        }
    }


    /**
     * Public entry point for deleting the selected recording; it only opens the confirmation
     * dialog.
     */
    public void discardData() {

        showDeleteDataEntryOkCancelDialog();

    }

    /**
     * activate alertdialog wiht two options (ok/cancel)
     */
    private void showDeleteDataEntryOkCancelDialog() {
        // OK leads to continueToDeleteDataEntry; Cancel closes the dialog without changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK so delete current entry
                continueToDeleteDataEntry();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.setMessage(R.string.dialog_delete_item_message);
        builder.setTitle(R.string.dialog_delete_item);

        builder.create().show();
    }

    /**
     * delete currently selected item in list
     */
    private void continueToDeleteDataEntry() {
        //using database id
        if (lastSelectedNumberInDb > Integer.MIN_VALUE) {
            deleteDatabaseEntry(lastSelectedNumberInDb);
        }
    }

    /**
     * delete a specific entry from the database and remove all files associated with this entry
     * @param numberInDb entryID
     */
    private void deleteDatabaseEntry(int numberInDb) {
        //get filepaths for all associated files (video, emg0, emg1, ...)
        ArrayList<String> filesPathsToDelete = new ArrayList<>();
        filesPathsToDelete.add(videoFileNames.get(numberInDb));
        filesPathsToDelete.add(rawFileNames1.get(numberInDb));
        filesPathsToDelete.add(rmsFileNames.get(numberInDb));
        filesPathsToDelete.add(imuFileNames.get(numberInDb));
        filesPathsToDelete.add(rawFileNames0.get(numberInDb));

        //delete the files
        for (int i = 0; i < filesPathsToDelete.size(); i++) {
            if (filesPathsToDelete.get(i) != null) {
                File delete = new File(filesPathsToDelete.get(i));
                if (delete.exists()) {
                    delete.delete();
                }
            }
        }

        // The row is removed by its start-date string, not by position, so selectedStartDateString
        // must belong to the same row; an SQL delete removes every row with that start date.
        SavedDataDbHelper mHelper = new SavedDataDbHelper(getActivity().getApplication());
        SQLiteDatabase db = mHelper.getReadableDatabase();
        db.delete("entry", "startdate=?", new String[]{selectedStartDateString});

        // The lists are rebuilt after deletion, so row positions shift and nothing stays selected.
        loadDataAndSetListAdapter();
        lastSelectedNumberInDb = Integer.MIN_VALUE;

        //clear plots
        for (MySyncedGraph m : syncedGraphList) {
            m.clearPlot();
        }

    }

    private void seekCompleteInMediaPlayer() {

    }

    /**
     * Stores the percent mode and its menu item, stops playback and reloads the selected
     * recording, which reruns every loader and recomputes the RMS series with the new percent
     * setting.
     */
    public void reloadData(boolean showAsPercentIn, MenuItem mMenuItem) {

        actionBarPercentageItem = mMenuItem;
        showAsPercent = showAsPercentIn;

        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        if (lastSelectedNumberInDb != Integer.MIN_VALUE) {
            loadAndShowDataListItem(lastSelectedNumberInDb);
        }

    }

    /**
     * Shows an indeterminate progress dialog and hands the export to the first RAW1 plot in
     * syncedGraphList, together with the RMS parameters and both mvc values; that plot then
     * reports back through updateExportProgress and exportCompleted.
     */
    public void exportData() {
        // Nothing to export before a recording is selected.
        if (lastSelectedNumberInDb == Integer.MIN_VALUE) {
            return;
        }
        exportProgressDialog = new ProgressDialog(getActivity());
        exportProgressDialog.setTitle(getResources().getString(R.string.dialog_export_wait_title));
        exportProgressDialog.setMessage(getResources().getString(R.string.dialog_export_preparing));
        exportProgressDialog.setIndeterminate(true);
        exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        exportProgressDialog.setProgress(0);
        exportProgressDialog.setMax(100);
        exportProgressDialog.show();

        //get and create filename and storage location
        File storageLocation = MyFileManager.getExternalPublicDirectory(MyFileManager.DOCUMENTS, getActivity());
        // Resolved before the file name, from the same preference the RMS task uses, so the export
        // uses the same window and step.
        int[] rmsParameters = getRmsParametersFromPreferences();

        if (startDates != null) {
            long startDate = startDates.get(lastSelectedNumberInDb);
            CharSequence dateString = DateFormat.format("yyyy_MM_dd", startDate);
            CharSequence timeString = DateFormat.format("HH_mm_ss", startDate);
            // Name pattern "Export_yyyy_MM_dd_HH_mm_ss.txt", built from the selected recording's
            // start time and placed in the public documents folder.
            String fileName = "Export_" + dateString + "_" + timeString + ".txt";
            String filePath = new File(storageLocation, fileName).getAbsolutePath();

            for (MySyncedGraph g : syncedGraphList) {

                // Only the first RAW1 plot exports; the return stops the loop after it.
                if (g.getChartType() == ChartTypeEnum.RAW1) {

                    // run file export from MYSyncedGraph
                    g.exportData(this, filePath, rmsParameters, mvcA, mvcB);
                    return;
                }
            }
        }
    }

    /**
     * Turns the muscle-speed preference, stored as a string and parsed with Integer.valueOf (which
     * throws on text that is not a number), into {step, window}. Setting 0 gives step 10 and
     * window 25, 1 gives 25 and 20, and 2 gives 50 and 20; any other value keeps 10 and 25.
     */
    private int[] getRmsParametersFromPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int muscleSpeedValue = Integer.valueOf(sharedPreferences.getString(getResources().getString(R.string.pref_emg_basic_muscle_speed_key), "0"));
        int rmsStepPref = 10;
        int rmsWindow = 25;

        switch (muscleSpeedValue) {
            case 0:
                rmsStepPref = 10;
                rmsWindow = 25;
                break;
            case 1:
                rmsStepPref = 25;
                rmsWindow = 20;
                break;
            case 2:
                rmsStepPref = 50;
                rmsWindow = 20;
                break;
            default:
                break;
        }

        // The window becomes a multiple of the step, e.g. setting 0 returns {10, 250}, setting 1
        // returns {25, 500} and setting 2 returns {50, 1000}.
        rmsWindow = rmsWindow * rmsStepPref;

        return new int[]{rmsStepPref, rmsWindow};

    }

    /**
     * The first call switches the dialog from indeterminate to a 0–100 bar and changes its message
     * to the exporting text; it does nothing once the dialog is gone.
     */
    public void updateExportProgress(int progress) {

        if (exportProgressDialog != null) {
            exportProgressDialog.setIndeterminate(false);
            exportProgressDialog.setMessage(getResources().getString(R.string.dialog_export_exporting));
            exportProgressDialog.setProgress(progress);
        }
    }

    /**
     * Closes and clears the export dialog, then shows a toast on the UI thread naming the file on
     * success or the failure text otherwise.
     */
    public void exportCompleted(boolean success, String filename) {

        exportProgressDialog.dismiss();
        exportProgressDialog = null;

        String text;

        if (success) {
            text = getResources().getString(R.string.dialog_export_complete_toast_start) + filename;
        } else {
            text = getResources().getString(R.string.dialog_export_failed_toast_start);
        }

        // text is assigned exactly once in each branch, so it is effectively final and can be
        // captured by the runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(thisFragment.getActivity(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; the view must already be
     * laid out, because Bitmap.createBitmap rejects a zero width or height.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Captures the whole window and saves it as a PNG in the "PocketLabPictures" folder under the
     * public pictures directory, named after the selected recording's start time rather than the
     * current time.
     */
    public void saveScreenshot() {

        View rootView = thisFragment.getActivity().getWindow().getDecorView().getRootView();
        Bitmap screenshot = screenShot(rootView);
        File mediaStorageDir = new File(MyFileManager.getExternalPublicDirectory(MyFileManager.PICTURES, getActivity()), "PocketLabPictures");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {

            }
        }

        // The 15-character stamp makes names such as "screenshot_yyyyMMdd_HHmmss.png"; repeated
        // screenshots of the same recording get the same base name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(selectedStartDate));
        String filename = "screenshot_" + timeStamp + ".png";

        String[] filenames = mediaStorageDir.list();
        boolean fileExists = false;

        // Case-insensitive exact match against the names already in the folder.
        for (String s : filenames) {
            if (s.equalsIgnoreCase(filename)) {
                fileExists = true;
                break;
            }
        }

        int numberOfEqualFiles = 0;

        if (fileExists) {
            for (String s : filenames) {
                // The first 25 characters are "screenshot_" (11) plus the first 14 of the 15 stamp
                // characters. With the base file and its "_2" copy present the count is 2, so the
                // new name ends in "_3".
                if (s.substring(0, 25).equalsIgnoreCase(filename.substring(0, 25))) {
                    numberOfEqualFiles = numberOfEqualFiles + 1;
                }
            }
            filename = "screenshot_" + timeStamp + "_" + Integer.toString((numberOfEqualFiles + 1)) + ".png";
        }

        File bitmapFile = new File(mediaStorageDir, filename);

        try {
            FileOutputStream fos = new FileOutputStream(bitmapFile);
            // Quality 100 is given, though PNG is lossless and ignores the value; the toast is
            // shown on the calling thread, so this method must run on the UI thread.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(thisFragment.getActivity(), getResources().getString(R.string.toast_screenshot_saved), Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // set the button click listener
    private void setMediaControlButtonCallbacks() {

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //must check if Play or Pause

                if (playingVideo) {
                    //we were playing video, now pause
                    stopDrawSyncLineTimerTask();
                    videoView.pause();
                    // The paused position is kept in milliseconds for the jump buttons and for the
                    // frame load posted below.
                    pausedFrameTimeMs = videoView.getCurrentPosition();
                    playingVideo = false;
                    displayBitmapSmall(true);
                    // The still frame is loaded 250 ms later by setPausedFrameRunnable, at
                    // pausedFrameTimeMs × 1000 microseconds.
                    setPausedFrameHandler.postDelayed(setPausedFrameRunnable, 250);
                } else {

                    //we were pausing, now play again
                    playingVideo = true;
                    displayBitmapSmall(false);
                    displayVideoSmall(true);
                    videoView.start();
                    // startDrawSyncLineTimerTask creates a new Timer on each call, so any running
                    // timer is stopped first to keep a single task moving the sync line.
                    stopDrawSyncLineTimerTask();
                    startDrawSyncLineTimerTask();
                }

                //change the Play/Pause button icon
                togglePlayingVideoButton();
            }
        });


        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //jump to zero
                if (playingVideo) {
                    // Playing video is sought to 0; a paused one instead shows the first frame as
                    // a still image.
                    videoView.seekTo(0);
                } else {
                    loadBitmapForPausedFrame(0);
                }
                pausedFrameTimeMs = 0;

                // Every plot's domain is reset along with the rewind.
                for (MySyncedGraph g : syncedGraphList) {
                    g.resetDomainBoundaries();
                }
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                zoomIn();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });

        jumpForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpForward();
            }
        });

        jumpBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpBack();
            }
        });
    }

    /**
     * Steps the still frame 100 ms forward while paused and moves every plot's sync line with it.
     * From 2000 ms it goes to 2100 ms, loads the frame at 2,100,000 µs and gives the plots 2.1 s;
     * while playing it does nothing.
     */
    private void jumpForward() {

        if (!playingVideo) {
            pausedFrameTimeMs = pausedFrameTimeMs + 100;
            loadBitmapForPausedFrame(pausedFrameTimeMs * 1000);

            for (MySyncedGraph x : syncedGraphList) {
                x.setSyncTimeFromLinked(pausedFrameTimeMs * 0.001);
            }
        }

    }

    /**
     * Same as jumpForward but 100 ms back, e.g. from 2000 ms to 1900 ms, frame 1,900,000 µs and
     * plot time 1.9 s.
     */
    private void jumpBack() {
        if (!playingVideo) {
            pausedFrameTimeMs = pausedFrameTimeMs - 100;
            loadBitmapForPausedFrame(pausedFrameTimeMs * 1000);

            for (MySyncedGraph x : syncedGraphList) {
                x.setSyncTimeFromLinked(pausedFrameTimeMs * 0.001);
            }
        }
    }

    /**
     * Halves the visible time range around the sync line of the first plot that has data and
     * applies the result to every plot; with no data in any plot nothing happens.
     */
    private void zoomIn() {

        MySyncedGraph plot = null;
        for (MySyncedGraph x : syncedGraphList
                ) {
            if (x.hasData()) {
                plot = x;
                break;
            }
        }

        if (plot != null) {

            double[] plotBoundaries = plot.getDomainBoundaries();
            double syncLinePos = plot.getSyncTimerMarkerPosition();

            double newFrom;
            double newTo;

            //syncline at start of plot
            if (syncLinePos < 0.01) {
                // With the line at the start, only the end moves: [0, 10] becomes [0, 5].
                newFrom = 0.0;
                newTo = plotBoundaries[1] * 0.5;
            } else {
                // Otherwise the new window is centered on the line with half the larger distance
                // to either edge as its half-width: [0, 10] with the line at 4 gives max(4, 6) = 6
                // and the range [1, 7].
                double maxDistanceFromSyncLine = Math.max((syncLinePos - plotBoundaries[0]), (plotBoundaries[1] - syncLinePos));
                newFrom = syncLinePos - 0.5 * maxDistanceFromSyncLine;
                newTo = syncLinePos + 0.5 * maxDistanceFromSyncLine;
            }

            // The chosen plot is put into AUTO boundary mode before every plot, it included,
            // receives the new range through zoomFromLinkedList.
            plot.setDomainBoundaries(0, 0, BoundaryMode.AUTO);

            for (MySyncedGraph plots : syncedGraphList) {
                plots.zoomFromLinkedList(newFrom, newTo);
            }
        }
    }

    /**
     * Doubles the visible range around the sync line, reading it from the first entry of
     * syncedGraphList only; nothing happens when that plot has no data.
     */
    private void zoomOut() {

        MySyncedGraph plot = syncedGraphList.get(0);

        if (plot != null && plot.hasData()) {
            double[] plotBoundaries = plot.getDomainBoundaries();
            double syncLinePos = plot.getSyncTimerMarkerPosition();
            double newFrom;
            double newTo;

            //syncline at start of plot
            if (syncLinePos < 0.01) {
                // At the start, [0, 5] becomes [0, 10].
                newFrom = 0.0;
                newTo = plotBoundaries[1] * 2.0;
            } else {
                // Otherwise the half-width becomes twice the larger distance: [1, 7] with the line
                // at 4 gives max(3, 3) = 3 and the range [-2, 10].
                double maxDistanceFromSyncLine = Math.max((syncLinePos - plotBoundaries[0]), (plotBoundaries[1] - syncLinePos));
                newFrom = syncLinePos - 2.0 * maxDistanceFromSyncLine;
                newTo = syncLinePos + 2.0 * maxDistanceFromSyncLine;
            }
            for (MySyncedGraph plots : syncedGraphList) {
                plots.zoomFromLinkedList(newFrom, newTo);
            }
        }

    }

    /**
     * Places the video or the still image in whichever frame holds it in the current layout;
     * playVideo calls it with true so the video is visible when playback starts.
     */
    private void toggleVideoImageView(boolean showVideo) {

        if (showVideo) {
            if (bigVideoFrame) {
                bigViewRelativeLayout.removeAllViews();
                bigViewRelativeLayout.addView(videoView);
            } else {
                displayVideoSmall(true);
            }
        } else {
            if (bigVideoFrame) {

            } else {
                displayBitmapSmall(true);
            }

        }
    }

    /**
     * Swaps between video and still image. In the small layout, true moves the image into the
     * small video frame and false does nothing; in the big layout the image or the video takes the
     * big area.
     */
    private void displayBitmapSmall(boolean showBitmap) {

        if (!bigVideoFrame) {
            if (showBitmap) {
                smallVideoFrameLayout.removeAllViews();
                smallBitmapFrameLayout.removeAllViews();

                // Weight 1 with width 0 lets the small frame share the row in proportion with its
                // siblings instead of using its own width.
                LinearLayout.LayoutParams lpLinSmallVideo = (LinearLayout.LayoutParams) smallVideoFrameLayout.getLayoutParams();
                lpLinSmallVideo.weight = 1f;
                lpLinSmallVideo.width = 0;
                smallVideoFrameLayout.setLayoutParams(lpLinSmallVideo);
                smallVideoFrameLayout.addView(imageView);

            }
        } else {
            //video shown big, so the small bitmap frame stays empty
            smallBitmapFrameLayout.removeAllViews();

            // The big area holds one view at a time, so it is emptied before the image or the
            // video is added.
            if (showBitmap) {
                //show bitmap big
                bigViewRelativeLayout.removeAllViews();
                bigViewRelativeLayout.addView(imageView);
            } else {
                // The sync line is in seconds; it is read before the swap so the video can be
                // sought to it, e.g. 3.25 s becomes 3250 ms.
                double syncLinePos = syncedGraphList.get(0).getSyncTimerMarkerPosition();
                bigViewRelativeLayout.removeAllViews();
                bigViewRelativeLayout.addView(videoView);

                RelativeLayout.LayoutParams relParLa = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                relParLa.addRule(RelativeLayout.CENTER_HORIZONTAL);

                Handler h = new Handler();

                Runnable run = new Runnable() {
                    public void run() {
                        videoView.seekTo((int) Math.round(syncLinePos * 1000));
                    }
                };

                // The seek is posted 250 ms after the video view is added; on resume
                // videoView.start() is called in the meantime, so playback begins and then jumps
                // to the sync line.
                h.postDelayed(run, 250);

            }
        }
    }

    /**
     * Only acts in the small layout, where it places the video in the small frame with the same
     * weight settings as the still image.
     */
    private void displayVideoSmall(boolean showVideo) {
        if (bigVideoFrame) {

        } else {
            //video is small
            if (showVideo) {
                smallVideoFrameLayout.removeAllViews();
                LinearLayout.LayoutParams lpLinSmallVideo = (LinearLayout.LayoutParams) smallVideoFrameLayout.getLayoutParams();
                lpLinSmallVideo.weight = 1f;
                lpLinSmallVideo.width = 0;
                smallVideoFrameLayout.setLayoutParams(lpLinSmallVideo);
                smallVideoFrameLayout.addView(videoView);
            }
        }
    }

    /**
     * Takes a time in microseconds. The frame source is built on first use for lastPlayedFile, so
     * nothing happens until a video has been played; later calls reuse it.
     */
    private void loadBitmapForPausedFrame(long currentTimeMicroSec) {

        if (myBitmaps == null) {
            if (imageView != null && lastPlayedFile != null) {
                myBitmaps = VideoBitmapDisplay.newInstance();
                myBitmaps.initiateMedia(thisFragment, imageView, lastPlayedFile);
                myBitmaps.videoPaused(currentTimeMicroSec);
            }
        } else {
            myBitmaps.videoPaused(currentTimeMicroSec);
        }
    }

    /**
     * Steps the frame source one frame forward or back from the given microsecond time; it does
     * nothing without a frame source.
     */
    private void showNextBitmap(boolean forward, long referenceTimeMicroSec) {

        if (myBitmaps != null) {
            if (forward) {
                myBitmaps.showNext(referenceTimeMicroSec);
            } else {
                myBitmaps.showPrevious(referenceTimeMicroSec);
            }
        }
    }

    /**
     * set the click listener for the expandable listview and start loading the data
     */
    private void setListClickListener() {
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // Stopped before loading, so the timer does not move the sync line of plots that
                // are about to be cleared.
                stopDrawSyncLineTimerTask();

                // Marks the clicked child as checked, using its flat position in the expanded
                // list.
                int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                parent.setItemChecked(index, true);

                if (dateListsNr != null) {
                    // Maps the day group and the child within it to the row index in the parallel
                    // lists, e.g. group 1, child 0 to the first row of the second day.
                    ArrayList<Integer> databaseNrList = (ArrayList<Integer>) dateListsNr.get(groupPosition);
                    int numberInDb = databaseNrList.get(childPosition);

                    lastSelectedNumberInDb = numberInDb;
                    loadAndShowDataListItem(lastSelectedNumberInDb);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        // A long press selects the recording, loading it so that an export has its data, and
        // offers to delete it, delete all or export it.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flat adapter position is turned into a packed group/child position; long
                // clicks on day headers return false so the list handles them as usual.
                long packedPosition = mListView.getExpandableListPosition(position);
                if (dateListsNr == null || ExpandableListView.getPackedPositionType(packedPosition)
                        != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    return false;
                }
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                mListView.setItemChecked(position, true);

                int numberInDb = ((ArrayList<Integer>) dateListsNr.get(groupPosition)).get(childPosition);
                // A different recording is loaded before the dialog opens; pressing the selected
                // one again does not reload it.
                if (numberInDb != lastSelectedNumberInDb) {
                    stopDrawSyncLineTimerTask();
                    lastSelectedNumberInDb = numberInDb;
                    loadAndShowDataListItem(lastSelectedNumberInDb);
                }

                // The dialog label is the day header followed by the child's time text.
                String date = listDataHeader.get(groupPosition);
                DataListLongClickDialogFragment dialog =
                        DataListLongClickDialogFragment.newInstance(date + " " + listDataChild.get(date).get(childPosition));
                dialog.setParent(thisFragment);
                // Shown under the tag "dialog", the tag loadAllData removes before showing its
                // wait dialog; the load above has already run, so this dialog stays.
                dialog.show(mFragmentManager, "dialog");
                return true;
            }
        });
    }

    /**
     * clear plots, check video state, set data
     * @param numberInDatabase entryID
     */
    private void loadAndShowDataListItem(int numberInDatabase) {
        for (MySyncedGraph m : syncedGraphList) {
            m.clearPlot();
        }

        if (videoFileNames != null) {
            videoFile = videoFileNames.get(numberInDatabase);
        }
        if (startDates != null) {
            selectedStartDate = startDates.get(numberInDatabase);
            selectedStartDateString = Long.toString(selectedStartDate);
        }
        if (endDates != null) {
            selectedEndDate = endDates.get(numberInDatabase);
        }

        // Channel A goes in first and channel B second; LoadTextFileDataAsyncTask reads both
        // indices.
        ArrayList < String > pathsRaw = new ArrayList<>();
        String rawContainerFile0 = null;

        if (rawFileNames0 != null) {
            rawContainerFile0 = rawFileNames0.get(numberInDatabase);
            pathsRaw.add(rawContainerFile0);
        }

        String rawContainerFile1 = null;
        if (rawFileNames1 != null) {
            rawContainerFile1 = rawFileNames1.get(numberInDatabase);
            pathsRaw.add(rawContainerFile1);
        }

        if (rawFileNames0 == null && rawFileNames1 != null) {

        }

        String imuContainerFile = null;
        if (imuFileNames != null) {
            imuContainerFile = imuFileNames.get(numberInDatabase);
        }

        // The title is set before loading begins, so it shows the new recording while the wait
        // dialog is up.
        setActionBarTextDate(selectedStartDate);
        loadAllData(videoFile, pathsRaw, imuContainerFile);

    }

    /**
     * reset the task completion flags, stop video, show Loading-Dialog and start loading the data
     * @param videoFile videoPath
     * @param rawFilePaths rawEmg path
     * @param imuFilePath IMUData path
     */
    private void loadAllData(String videoFile, ArrayList<String> rawFilePaths, String imuFilePath) {

        // Cleared before any task starts, so completions of an earlier load cannot count toward
        // this one.
        asyncTaskCompleted1 = false;
        asyncTaskCompleted2 = false;
        asyncTaskCompleted3 = false;
        asyncTaskCompleted4 = false;
        asyncTaskCompleted5 = false;


        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // DialogFragment.show() will take care of adding the fragment
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // An earlier dialog under the tag "dialog" is removed in the same transaction that shows
        // the wait dialog.
        Fragment prev = mFragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // The transaction, removal included, goes on the back stack when show() commits it.
        ft.addToBackStack(null);

        loadDataWaitDialog = LoadDataWaitDialog.newInstance();
        loadDataWaitDialog.show(ft, "waitDialog");

        // After a successful query both lists exist, so the raw loader runs even for empty paths;
        // the task treats them as absent.
        if (rawFileNames0 != null || rawFileNames1 != null) {
            loadContainerData(rawFilePaths);
        }
        // With an IMU file its callback sets flags 2 and 3; without one they are set at once so
        // they cannot hold up completion.
        if (imuFilePath != null) {
            loadImuContainerData(imuFilePath);
        } else {
            // No IMU file: its load counts as done.
            asyncTaskCompleted(2);
            asyncTaskCompleted(3);
        }

    }

    /**
     * set the ActionBar Title to the startDate
     * @param startDateMs date and time in millisec
     */
    private void setActionBarTextDate(long startDateMs) {
        String newTitle = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(startDateMs));
        getActivity().getActionBar().setTitle(newTitle);
    }

    /**
     * Handles the long-click dialog choice: 0 asks to confirm deleting the selected recording, 1
     * asks to confirm deleting all, 2 exports, and any other value is ignored.
     */
    public void longClickDialogReply(int reply) {

        if (reply == 0 || reply == 1) {
            AlertDialog.Builder adb = new AlertDialog.Builder(thisFragment.getActivity());
            adb.setTitle(getResources().getString(R.string.alert_dialog_warning));

            String warningText;
            if (reply == 0) {
                warningText = getResources().getString(R.string.alert_dialog_warning_delete_single);
            } else {
                warningText = getResources().getString(R.string.alert_dialog_warning_delete_all);
            }

            adb.setMessage(warningText)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // reply is never reassigned, so it can be captured and passed on as
                            // the delete mode.
                            thisFragment.deleteData(reply);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog ad = adb.create();
            ad.show();
        } else if (reply == 2) {

            exportData();
        }
    }

    /**
     * Mode 0 deletes the selected row and mode 1 deletes every row; both require a selection
     * first.
     */
    private void deleteData(int deleteMode) {

        if (lastSelectedNumberInDb != Integer.MIN_VALUE) {

            if (deleteMode == 0) {
                deleteDatabaseEntry(lastSelectedNumberInDb);
            } else if (deleteMode == 1) {
                // Each deletion reloads the lists, so the first row is the next one to go.
                while (startDates != null && !startDates.isEmpty()) {
                    // deleteDatabaseEntry(0) removes by this key and then rebuilds the lists from
                    // the table, so index 0 is always the next remaining row; an empty table
                    // leaves startDates empty and ends the loop.
                    selectedStartDateString = Long.toString(startDates.get(0));
                    deleteDatabaseEntry(0);
                }
            }

        }
    }

    /**
     * Gives each miniature its chart type, channel and title, then builds syncedGraphList in the
     * order RMS, raw 1, raw 2, FFT, IMU and styles every plot. That order matters for code that
     * reads get(0), until maximizing reorders the list.
     */
    private void initSmallPlots() {
        MySyncedGraph raw1 = layoutRaw1;
        MySyncedGraph raw2 = layoutRaw2;

        raw1.setChartType(ChartTypeEnum.RAW1);
        raw2.setChartType(ChartTypeEnum.RAW2);

        raw1.setChannel(0);
        raw2.setChannel(1);

        raw1.setTitle(getResources().getString(R.string.plot_title_analyze_raw0));
        raw2.setTitle(getResources().getString(R.string.plot_title_analyze_raw1));

        MySyncedGraph rms = layoutRms;
        rms.setChartType(ChartTypeEnum.RMS);
        rms.setChannel(-1);
        rms.setTitle(getResources().getString(R.string.plot_title_analyze_rms));

        MySyncedGraph fft = layoutFft;
        fft.setChartType(ChartTypeEnum.FFT);
        fft.setChannel(0);
        fft.setTitle(getResources().getString(R.string.plot_title_analyze_fft));

        MySyncedGraph imu = layoutImu;
        imu.setChartType(ChartTypeEnum.IMU);
        imu.setChannel(-1);
        imu.setTitle(getResources().getString(R.string.plot_title_analyze_imu));

        // The sync line timer iterates it on its own thread while taps reorder it.
        syncedGraphList = new CopyOnWriteArrayList<>();
        // RMS goes in first, which makes it the plot zoomOut and displayBitmapSmall read from
        // until a maximize reorders the list.
        syncedGraphList.add(rms);
        syncedGraphList.add(raw1);
        syncedGraphList.add(raw2);
        syncedGraphList.add(fft);
        syncedGraphList.add(imu);

        for (int i = 0; i < syncedGraphList.size(); i++) {
            PlotStyler.cleanUp(syncedGraphList.get(i), false, true, false, false, false, false, true, true, false, true);
            // Miniatures do not take touch input; only the maximized plots enable it.
            syncedGraphList.get(i).activateDeactivateOnTouchListener(false);
        }
    }

    /**
     * Each listener keeps the index it was created with and looks up the plot at that index when
     * clicked, so this is rerun after every change to syncedGraphList to match indices to plots
     * again; setOnClickListener replaces any earlier listener.
     */
    private void setMiniaturePlotsClickListeners() {

        for (int i = 0; i < syncedGraphList.size(); i++) {
            final int index = i;
            syncedGraphList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the type of whatever plot sits at the captured index at click time.
                    maximizeGraph(syncedGraphList.get(index).getChartType());
                }
            });
        }
    }

    /**
     * Moves the chosen plot, or the raw pair, into the big area, or moves the video back there for
     * VIDEO. It first restores whatever was big (pausing the video if it was big), builds the big
     * plot, copies over the miniature's visible range and hides the miniature's slot.
     */
    private void maximizeGraph(ChartTypeEnum chartType) {

        titles = new ArrayList<>();
        double[] domainBoundaries = null;
        //save domainboundaries
        for (MySyncedGraph s : syncedGraphList) {
            // The visible range is taken from the first list entry of the chosen type before that
            // entry is replaced.
            if (s.getChartType() == chartType) {
                domainBoundaries = s.getDrawnDomainRange();
                break;
            }
        }

        //set title according to type coming in
        switch (chartType) {
            // The raw cases add two titles because both raw channels are always shown together.
            case RMS:
                titles.add(getResources().getString(R.string.plot_title_analyze_rms));
                break;
            case RAW1:
                titles.add(getResources().getString(R.string.plot_title_analyze_raw0));
                titles.add(getResources().getString(R.string.plot_title_analyze_raw1));
                break;
            case RAW2:
                titles.add(getResources().getString(R.string.plot_title_analyze_raw0));
                titles.add(getResources().getString(R.string.plot_title_analyze_raw1));
                break;
            case FFT:
                titles.add(getResources().getString(R.string.plot_title_analyze_fft));
                break;
            case IMU:
                titles.add(getResources().getString(R.string.plot_title_analyze_imu));
                break;
            default:
                break;
        }

        // The video is small only while a plot is maximized, so bigPlotList holds that plot when
        // this branch runs; the plot is restored as a miniature after the video returns to the big
        // area.
        if (chartType == ChartTypeEnum.VIDEO) {
            bigVideoFrame = !bigVideoFrame;
            toggleVideoSmallBig(bigVideoFrame);
            minimizePlot(bigPlotList.get(0).getChartType());
        } else {
            // A big video is paused and its sync timer stopped before it shrinks, and the play
            // icon is updated.
            if (bigVideoFrame) {
                if (videoView != null) {
                    videoView.pause();
                    playingVideo = false;
                    togglePlayingVideoButton();
                }
                stopDrawSyncLineTimerTask();
                bigVideoFrame = !bigVideoFrame;
                toggleVideoSmallBig(bigVideoFrame);

            } else {
                // Another plot is already big, so it goes back to its miniature slot before the
                // new one is built.
                minimizePlot(bigPlotList.get(0).getChartType());
            }

        }
        // The raw types build the two-plot view; RMS, FFT and IMU build a single plot.
        switch (chartType) {
            case RMS:
                showSinglePlotBig(chartType);
                break;
            case RAW1:
                showDoublePlotBig(chartType);
                break;
            case RAW2:
                showDoublePlotBig(chartType);
                break;
            case FFT:
                showSinglePlotBig(chartType);
                break;
            case IMU:
                showSinglePlotBig(chartType);
                break;
            default:
                break;
        }

        for (MySyncedGraph s : syncedGraphList) {
            if (s.getChartType() == chartType) {
                // The new big plot now holds the chosen type in the list, so it receives the range
                // saved above, fixed. For VIDEO no plot has that type, so the saved range, which
                // stays null, is never read.
                s.setDomainBoundaries(domainBoundaries[0], domainBoundaries[1], BoundaryMode.FIXED);
                break;
            }
        }

        // The partner raw plot in the big view gets the same fixed range, so both channels show
        // the same time span.
        if(chartType == ChartTypeEnum.RAW1){
            for (MySyncedGraph s : syncedGraphList) {
                if (s.getChartType() == ChartTypeEnum.RAW2) {
                    s.setDomainBoundaries(domainBoundaries[0], domainBoundaries[1], BoundaryMode.FIXED);
                    break;
                }
            }
        }
        else if(chartType == ChartTypeEnum.RAW2){
            for (MySyncedGraph s : syncedGraphList) {
                if (s.getChartType() == ChartTypeEnum.RAW1) {
                    s.setDomainBoundaries(domainBoundaries[0], domainBoundaries[1], BoundaryMode.FIXED);
                    break;
                }
            }
        }

        // Weight 0 collapses the chosen plot's miniature slot; minimizePlot sets it back to 1.
        if (chartType != ChartTypeEnum.VIDEO) {

            switch (chartType) {
                case RMS:
                    LinearLayout.LayoutParams lpRms = (LinearLayout.LayoutParams) parentRmsLayout.getLayoutParams();
                    lpRms.weight = 0f;
                    parentRmsLayout.setLayoutParams(lpRms);
                    break;
                case RAW1:
                    LinearLayout.LayoutParams lpRaw1 = (LinearLayout.LayoutParams) parentRawLayout.getLayoutParams();
                    lpRaw1.weight = 0f;
                    parentRawLayout.setLayoutParams(lpRaw1);
                    break;
                case RAW2:
                    LinearLayout.LayoutParams lpRaw2 = (LinearLayout.LayoutParams) parentRawLayout.getLayoutParams();
                    lpRaw2.weight = 0f;
                    parentRawLayout.setLayoutParams(lpRaw2);
                    break;
                case FFT:
                    LinearLayout.LayoutParams lpFft = (LinearLayout.LayoutParams) parentFftLayout.getLayoutParams();
                    lpFft.weight = 0f;
                    parentFftLayout.setLayoutParams(lpFft);
                    break;
                case IMU:
                    LinearLayout.LayoutParams lpImu = (LinearLayout.LayoutParams) parentImuLayout.getLayoutParams();
                    lpImu.weight = 0f;
                    parentImuLayout.setLayoutParams(lpImu);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds a miniature from the plot in bigPlotList rather than moving the big view back. It
     * copies the series, visible range and sync line, replaces the big entries in syncedGraphList
     * with the new miniature, relinks click listeners and clears bigPlotList.
     */
    private void minimizePlot(ChartTypeEnum chartType) {

        // The single-plot types share one path; the raw pair takes the branch below.
        if (chartType == ChartTypeEnum.RMS || chartType == ChartTypeEnum.IMU || chartType == ChartTypeEnum.FFT) {
            String title = "";
            if (bigPlotList.get(0).getChartType() == ChartTypeEnum.RMS) {
                title = getResources().getString(R.string.plot_title_analyze_rms);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parentRmsLayout.getLayoutParams();
                lp.weight = 1f;
                parentRmsLayout.setLayoutParams(lp);
            } else if (bigPlotList.get(0).getChartType() == ChartTypeEnum.IMU) {
                title = getResources().getString(R.string.plot_title_analyze_imu);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parentImuLayout.getLayoutParams();
                lp.weight = 1f;
                parentImuLayout.setLayoutParams(lp);
            } else if (bigPlotList.get(0).getChartType() == ChartTypeEnum.FFT) {
                title = getResources().getString(R.string.plot_title_analyze_fft);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parentFftLayout.getLayoutParams();
                lp.weight = 1f;
                parentFftLayout.setLayoutParams(lp);
            }

            // The new miniature is styled like the originals in initSmallPlots, with the small
            // title size and without the maximized flag.
            MySyncedGraph newPlot = new MySyncedGraph(getActivity(), title);
            newPlot.setChannel(-1);
            PlotStyler.stylePlot(newPlot, -1);

            PlotStyler.cleanUp(newPlot, false, true, false, false, false, false, true, true, false, true);
            newPlot.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size_small));
            newPlot.setTitle(title);
            newPlot.setMaximized(false);

            //add series back
            int channelCtr = 0;
            // The series titled "timeMarkerSeries" is not copied. Other series get channels 0, 1,
            // ... or, for IMU, -1, -2, -3 as in onLoadContainerImuDataComplete.
            for (int i = 0; i < bigPlotList.get(0).getPlottedSeries().size(); i++) {
                if (!bigPlotList.get(0).getPlottedSeries().get(i).getTitle().equalsIgnoreCase("timeMarkerSeries")) {
                    if (chartType != ChartTypeEnum.IMU) {
                        newPlot.addSeriesToPlot(channelCtr, bigPlotList.get(0).getPlottedSeries().get(i));
                        channelCtr++;
                    } else {
                        newPlot.addSeriesToPlot(-channelCtr - 1, bigPlotList.get(0).getPlottedSeries().get(i));
                        channelCtr++;
                    }
                }
            }
            // IMU plots also carry the full angle data, not just the drawn series.
            if (chartType == ChartTypeEnum.IMU) {
                newPlot.setAllData(bigPlotList.get(0).getAllData());
            }

            // The miniature keeps the range and sync line the big plot showed last.
            newPlot.setDomainBoundaries(bigPlotList.get(0).getDrawnDomainRange()[0], bigPlotList.get(0).getDrawnDomainRange()[1], BoundaryMode.FIXED);
            newPlot.setSyncTimerMarkerPosition(bigPlotList.get(0).getSyncTimerMarkerPosition());

            if (chartType == ChartTypeEnum.RMS) {
                newPlot.setChartType(ChartTypeEnum.RMS);
                parentRmsLayout.removeAllViews();
                parentRmsLayout.addView(newPlot, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else if (chartType == ChartTypeEnum.IMU) {
                newPlot.setChartType(ChartTypeEnum.IMU);
                parentImuLayout.removeAllViews();
                parentImuLayout.addView(newPlot, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else if (chartType == ChartTypeEnum.FFT) {
                newPlot.setChartType(ChartTypeEnum.FFT);
                parentFftLayout.removeAllViews();
                parentFftLayout.addView(newPlot, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }

            // Every entry of the restored type, the big plot among them, is removed before the new
            // miniature is appended.
            for (int i = 0; i < syncedGraphList.size(); i++) {
                if (syncedGraphList.get(i).getChartType() == newPlot.getChartType()) {
                    syncedGraphList.remove(i);
                }
            }
            syncedGraphList.add(newPlot);

            newPlot.activateDeactivateOnTouchListener(false);

            // The list changed, so the click listeners are rebuilt to match the new indices.
            setMiniaturePlotsClickListeners();
            bigPlotList = null;

        } else if (chartType == ChartTypeEnum.RAW1 || chartType == ChartTypeEnum.RAW2) {
            // The raw pair comes back as two new miniatures, raw0 on channel 0 and raw1 on channel
            // 1, sharing the raw parent layout.
            String title1 = getResources().getString(R.string.plot_title_analyze_raw0);
            String title2 = getResources().getString(R.string.plot_title_analyze_raw1);

            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) parentRawLayout.getLayoutParams();
            lp2.weight = 1f;
            parentRawLayout.setLayoutParams(lp2);

            MySyncedGraph newPlot1 = new MySyncedGraph(getActivity(), title1);
            MySyncedGraph newPlot2 = new MySyncedGraph(getActivity(), title2);

            newPlot1.setChannel(0);
            newPlot2.setChannel(1);

            PlotStyler.stylePlot(newPlot1, 0);
            PlotStyler.stylePlot(newPlot2, 1);

            PlotStyler.cleanUp(newPlot1, false, true, false, false, false, false, true, true, false, true);
            PlotStyler.cleanUp(newPlot2, false, true, false, false, false, false, true, true, false, true);
            newPlot1.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size_small));
            newPlot2.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size_small));
            newPlot1.setTitle(title1);
            newPlot2.setTitle(title2);
            newPlot1.setMaximized(false);
            newPlot2.setMaximized(false);

            //we need RAW1 and 2
            if (bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW1 || bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW2) {
                // The first new plot becomes RAW1 and the second RAW2, matching the order
                // showDoublePlotBig put them in bigPlotList.
                newPlot1.setChartType(ChartTypeEnum.RAW1);
                newPlot2.setChartType(ChartTypeEnum.RAW2);
            }
            newPlot1.setAllData(bigPlotList.get(0).getAllData());
            newPlot2.setAllData(bigPlotList.get(1).getAllData());

            // The two raw miniatures are linked to each other and to every non-raw plot in the
            // list.
            newPlot1.addLinkedPlot(newPlot2);
            newPlot2.addLinkedPlot(newPlot1);

            for (MySyncedGraph s : syncedGraphList) {
                if (s.getChartType() != ChartTypeEnum.RAW1 && s.getChartType() != ChartTypeEnum.RAW2) {
                    newPlot1.addLinkedPlot(s);
                    newPlot2.addLinkedPlot(s);
                }
            }

            //add series back to plot
            for (int i = 0; i < bigPlotList.get(0).getPlottedSeries().size(); i++) {
                // Series from big plot 0 go to the first miniature and those from big plot 1 to
                // the second; the channel follows the big plot's type, 0 for RAW1 and 1 for RAW2,
                // and the "timeMarkerSeries" entry is skipped.
                if (!bigPlotList.get(0).getPlottedSeries().get(i).getTitle().equalsIgnoreCase("timeMarkerSeries")) {
                    if (bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW1) {
                        newPlot1.addSeriesToPlot(0, bigPlotList.get(0).getPlottedSeries().get(i));
                    }
                    if (bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW2) {
                        newPlot1.addSeriesToPlot(1, bigPlotList.get(0).getPlottedSeries().get(i));
                    }
                }
            }

            for (int i = 0; i < bigPlotList.get(1).getPlottedSeries().size(); i++) {
                if (!bigPlotList.get(1).getPlottedSeries().get(i).getTitle().equalsIgnoreCase("timeMarkerSeries")) {
                    if (bigPlotList.get(1).getChartType() == ChartTypeEnum.RAW1) {
                        newPlot2.addSeriesToPlot(0, bigPlotList.get(1).getPlottedSeries().get(i));
                    }
                    if (bigPlotList.get(1).getChartType() == ChartTypeEnum.RAW2) {
                        newPlot2.addSeriesToPlot(1, bigPlotList.get(1).getPlottedSeries().get(i));
                    }
                }
            }

            newPlot1.setDomainBoundaries(bigPlotList.get(0).getDrawnDomainRange()[0], bigPlotList.get(0).getDrawnDomainRange()[1], BoundaryMode.FIXED);
            newPlot2.setDomainBoundaries(bigPlotList.get(0).getDrawnDomainRange()[0], bigPlotList.get(0).getDrawnDomainRange()[1], BoundaryMode.FIXED);

            newPlot1.setSyncTimerMarkerPosition(bigPlotList.get(0).getSyncTimerMarkerPosition());
            newPlot2.setSyncTimerMarkerPosition(bigPlotList.get(0).getSyncTimerMarkerPosition());

            // One shared params object with height 0 and weight 1 gives both miniatures equal
            // height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            newPlot1.setLayoutParams(lp);
            newPlot2.setLayoutParams(lp);

            if (bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW1 || bigPlotList.get(0).getChartType() == ChartTypeEnum.RAW2) {
                parentRawLayout.removeAllViews();
                // Adding newPlot2 at index 0 and then newPlot1 at index 0 leaves newPlot1 on top.
                parentRawLayout.addView(newPlot2, 0);
                parentRawLayout.addView(newPlot1, 0);
            }

            // Only the first RAW1 and the first RAW2 entry, the big plots, are removed before the
            // new pair is appended.
            for (int i = 0; i < syncedGraphList.size(); i++) {
                if (syncedGraphList.get(i).getChartType() == newPlot1.getChartType()) {
                    syncedGraphList.remove(i);
                    break;
                }
            }

            for (int i = 0; i < syncedGraphList.size(); i++) {
                if (syncedGraphList.get(i).getChartType() == newPlot2.getChartType()) {
                    syncedGraphList.remove(i);
                    break;
                }
            }

            syncedGraphList.add(newPlot1);
            syncedGraphList.add(newPlot2);

            newPlot1.activateDeactivateOnTouchListener(false);
            newPlot2.activateDeactivateOnTouchListener(false);

            setMiniaturePlotsClickListeners();
            bigPlotList = null;
        }
    }

    /**
     * Builds one big plot of the given type from its miniature's series, links it to every other
     * plot and to the video view, replaces the miniature in syncedGraphList and fills the big area
     * with it.
     */
    private void showSinglePlotBig(ChartTypeEnum chartType) {

        //create new Graph
        MySyncedGraph newPlot = new MySyncedGraph(getActivity(), "BigPlot");
        // The big plot uses the normal title size and takes touch input, unlike the miniatures.
        newPlot.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size));
        newPlot.setTitle(titles.get(0));
        newPlot.activateDeactivateOnTouchListener(true);
        newPlot.setChannel(0);
        newPlot.setChartType(chartType);
        newPlot.setMaximized(true);

        // Recorded so minimizePlot can rebuild the miniature from it later.
        bigPlotList = new ArrayList<>();
        bigPlotList.add(newPlot);

        //load data
        MySyncedGraph loadDataGraph = null;
        // The first list entry of this type supplies the data; the code expects one to exist.
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == chartType) {

                loadDataGraph = syncedGraphList.get(i);
                break;
            }
        }

        // IMU plots get the full angle data as well as the drawn series.
        if (chartType == ChartTypeEnum.IMU) {
            newPlot.setAllData(loadDataGraph.getAllData());
        }

        ArrayList<SimpleXYSeries> plottedSeries = loadDataGraph.getPlottedSeries();
        int channelCtr = 0;

        // The "timeMarkerSeries" entry is skipped; IMU series get negative channels -1, -2, -3 and
        // the others 0, 1, ...
        for (int i = 0; i < plottedSeries.size(); i++) {
            if (!plottedSeries.get(i).getTitle().equalsIgnoreCase("timeMarkerSeries")) {
                if (chartType != ChartTypeEnum.IMU) {
                    newPlot.addSeriesToPlot(channelCtr, plottedSeries.get(i));
                    channelCtr++;
                } else {
                    newPlot.addSeriesToPlot(-channelCtr - 1, plottedSeries.get(i));
                    channelCtr++;
                }
            }
        }
        // Only the big plots show a legend.
        newPlot.showLegend(true);

        newPlot.setSyncTimerMarkerPosition(loadDataGraph.getSyncTimerMarkerPosition());

        newPlot.redraw();
        // Percent display is applied to RMS after the first redraw, using the current
        // showAsPercent value.
        if (chartType == ChartTypeEnum.RMS) {
            newPlot.toggleShowAsPercent(showAsPercent);
        }

        //delete object from syncedGraphlist and add it again to the end of the list
        for (int i = 0; i < syncedGraphList.size(); i++) {
            // Removing the miniature first keeps the big plot from being linked to the plot it
            // replaces.
            if (syncedGraphList.get(i).getChartType() == chartType) {
                syncedGraphList.remove(i);
            }
        }
        for (int i = 0; i < syncedGraphList.size(); i++) {
            newPlot.addLinkedPlot(syncedGraphList.get(i));
        }

        // Linking the video view lets the big plot control playback position; it is given this
        // fragment as well.
        newPlot.addLinkedVideoController(videoView, this);

        syncedGraphList.add(newPlot);

        setMiniaturePlotsClickListeners();

        //add plot to bigRelativeLayout
        bigViewRelativeLayout.removeAllViews();
        // The big area is emptied and the plot is added filling it.
        RelativeLayout.LayoutParams relLayParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bigViewRelativeLayout.addView(newPlot, relLayParam);

        addZoomButtons(bigViewRelativeLayout);
    }

    /**
     * Builds the two-plot raw view: raw0 on top, raw1 below, each filled from its miniature,
     * zoomed to the RMS plot's visible range, linked to every other plot and to each other, and
     * linked to the video view.
     */
    private void showDoublePlotBig(ChartTypeEnum chartType) {

        //create new Graph
        MySyncedGraph newPlot1 = new MySyncedGraph(getActivity(), "BigPlot1");
        // The two plots take the normal title size, accept touch input and use channels 0 and 1.
        MySyncedGraph newPlot2 = new MySyncedGraph(getActivity(), "BigPlot2");

        newPlot1.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size));
        newPlot2.getTitleWidget().getLabelPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size));

        newPlot1.setTitle(titles.get(0));
        newPlot2.setTitle(titles.get(1));
        newPlot1.activateDeactivateOnTouchListener(true);
        newPlot2.activateDeactivateOnTouchListener(true);
        newPlot1.setChannel(0);
        newPlot2.setChannel(1);

        newPlot1.setMaximized(true);
        newPlot2.setMaximized(true);

        bigPlotList = new ArrayList<>();
        bigPlotList.add(newPlot1);
        bigPlotList.add(newPlot2);

        //load EMG0 as first Plot and EMG1 as second
        ChartTypeEnum chartType1 = ChartTypeEnum.UNDEFINED;
        ChartTypeEnum chartType2 = ChartTypeEnum.UNDEFINED;

        // Both raw types map to the same pair, so raw0 is always the upper plot whichever one was
        // tapped.
        switch (chartType) {
            case RAW1:
                chartType1 = ChartTypeEnum.RAW1;
                chartType2 = ChartTypeEnum.RAW2;
                break;
            case RAW2:
                chartType1 = ChartTypeEnum.RAW1;
                chartType2 = ChartTypeEnum.RAW2;
                break;
            default:
                break;
        }

        newPlot1.setChartType(chartType1);
        newPlot2.setChartType(chartType2);

        //load EMG0 as first Plot and EMG1 as second
        MySyncedGraph loadDataGraph1 = null;
        MySyncedGraph loadDataGraph2 = null;
        // Without a break, the last list entry of each type supplies the data.
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == chartType1) {
                loadDataGraph1 = syncedGraphList.get(i);
            }
            if (syncedGraphList.get(i).getChartType() == chartType2) {
                loadDataGraph2 = syncedGraphList.get(i);
            }
        }
        // Both big plots get the complete sample data of their channel.
        newPlot1.setAllData(loadDataGraph1.getAllData());
        newPlot2.setAllData(loadDataGraph2.getAllData());

        for (int i = 0; i < loadDataGraph1.getPlottedSeries().size(); i++) {
            newPlot1.addSeriesToPlot(0, loadDataGraph1.getPlottedSeries().get(0));//0,1,2... is the channel
        }
        for (int i = 0; i < loadDataGraph2.getPlottedSeries().size(); i++) {
            newPlot2.addSeriesToPlot(1, loadDataGraph2.getPlottedSeries().get(0));
        }

        // The miniatures are removed before linking, so the new plots are linked only to the plots
        // that stay.
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == chartType1) {
                syncedGraphList.remove(i);
            }
        }
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == chartType2) {
                syncedGraphList.remove(i);
            }
        }

        double[] range = new double[]{0, 0};
        for (int i = 0; i < syncedGraphList.size(); i++) {
            //find RMS to get time range
            if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RMS) {
                // The time span comes from the RMS plot's visible range; it stays {0, 0} if no RMS
                // plot is found.
                range = syncedGraphList.get(i).getDrawnDomainRange();
                break;
            }
        }
        newPlot1.zoomFromLinkedList(range[0], range[1]);
        newPlot2.zoomFromLinkedList(range[0], range[1]);

        newPlot1.showLegend(true);
        newPlot2.showLegend(true);

        // Each big plot takes the sync line of the miniature it replaces.
        newPlot1.setSyncTimerMarkerPosition(loadDataGraph1.getSyncTimerMarkerPosition());
        newPlot2.setSyncTimerMarkerPosition(loadDataGraph2.getSyncTimerMarkerPosition());

        for (int i = 0; i < syncedGraphList.size(); i++) {
            newPlot1.addLinkedPlot(syncedGraphList.get(i));
            newPlot2.addLinkedPlot(syncedGraphList.get(i));
        }
        // The pair is linked both ways so zoom and sync on one reach the other.
        newPlot1.addLinkedPlot(newPlot2);
        newPlot2.addLinkedPlot(newPlot1);

        newPlot1.addLinkedVideoController(videoView, this);
        newPlot2.addLinkedVideoController(videoView, this);

        // Appended at the end, after the miniature entries were removed above.
        syncedGraphList.add(newPlot1);
        syncedGraphList.add(newPlot2);

        setMiniaturePlotsClickListeners();

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams lpBig = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        // Height 0 with weight 1 gives the two plots equal halves of the vertical layout.
        LinearLayout.LayoutParams lpSmall = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

        newPlot1.setLayoutParams(lpSmall);
        newPlot2.setLayoutParams(lpSmall);
        // Adding newPlot2 at index 0 and then newPlot1 at index 0 leaves newPlot1 on top.
        ll.addView(newPlot2, 0);
        ll.addView(newPlot1, 0);

        //add plot to bigRelativeLayout
        bigViewRelativeLayout.removeAllViews();
        RelativeLayout.LayoutParams relLayParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bigViewRelativeLayout.addView(ll, relLayParam2);


        addZoomButtons(bigViewRelativeLayout);
    }

    private void addZoomButtons(RelativeLayout bigLayout) {

    }

    private void toggleVideoSmallBig(boolean makeBigVideo) {

        // Going big puts the still image, not the video, into the big area and loads the frame at
        // pausedFrameTimeMs; playing moves the video back there later through
        // displayBitmapSmall(false).
        if (makeBigVideo) {
            // The position is read before views are moved, so the video can return to it
            // afterwards.
            int currentPosVideo = videoView.getCurrentPosition();

            smallVideoFrameLayout.removeAllViews();

            //show the frame image in bigView
            bigViewRelativeLayout.removeAllViews();

            bigViewRelativeLayout.addView(imageView);
            loadBitmapForPausedFrame(pausedFrameTimeMs * 1000);
            // The params object is changed in place to width 0 and weight 0, without a
            // setLayoutParams call.
            LinearLayout.LayoutParams lpLinSmallVideo = (LinearLayout.LayoutParams) smallVideoFrameLayout.getLayoutParams();
            lpLinSmallVideo.width = 0;
            lpLinSmallVideo.weight = 0f;

            // The seek only happens when the player reports it can seek in either direction.
            if (videoView.canSeekBackward() || videoView.canSeekForward()) {
                videoView.seekTo(currentPosVideo);
            }
            bigVideoFrame = true;

        } else {
            // Going small moves the still image into the small frame with matching size and loads
            // the frame at pausedFrameTimeMs.
            int currentPosVideo = videoView.getCurrentPosition();

            //show the frame image in smallVideoFrame
            bigViewRelativeLayout.removeAllViews();
            FrameLayout.LayoutParams lpSmallVideo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            smallVideoFrameLayout.removeAllViews();
            smallBitmapFrameLayout.removeAllViews();
            smallVideoFrameLayout.addView(imageView, lpSmallVideo);
            loadBitmapForPausedFrame(pausedFrameTimeMs * 1000);
            LinearLayout.LayoutParams lpLinSmallVideo = (LinearLayout.LayoutParams) smallVideoFrameLayout.getLayoutParams();
            lpLinSmallVideo.width = 0;
            lpLinSmallVideo.weight = 1f;
            // A tap on the small frame calls maximizeGraph with VIDEO, which brings the video back
            // to the big area.
            smallVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    maximizeGraph(ChartTypeEnum.VIDEO);
                }
            });

            // Playback resumes after the seek only if it was playing before.
            if (videoView.canSeekBackward() || videoView.canSeekForward()) {
                videoView.seekTo(currentPosVideo);
                if (playingVideo) {
                    videoView.resume();
                }
            }
            bigVideoFrame = false;
        }
    }

    /**
     * Starts LoadContainerDataAsyncTask for a non-empty path; its result reaches
     * onLoadContainerDataComplete with channel -1.
     */
    private void loadContainerData(final String containerPath) {
        if (containerPath.length() > 0) {

            LoadContainerDataAsyncTask loadContainerDataTask = new LoadContainerDataAsyncTask(containerPath);
            loadContainerDataTask.setCaller(this);
            loadContainerDataTask.execute(containerPath);
        }
    }

    private void loadContainerData(final ArrayList<String> pathList){
        // Starts the text-file loader for both raw paths; loadAndShowDataListItem passes channel A
        // at index 0 and channel B at index 1.
        if(pathList.size()>0){
            LoadTextFileDataAsyncTask loadTextFileDataTask = new LoadTextFileDataAsyncTask(pathList);
            loadTextFileDataTask.setCaller(this);
            loadTextFileDataTask.execute(pathList);
        }
    }

    private void loadImuContainerData(final String containerPath) {

        // The IMU loader gets its path both in the constructor and as the execute argument, and
        // reports to onLoadContainerImuDataComplete.
        LoadImuContainerDataAsyncTask loadImuContainerDataTask = new LoadImuContainerDataAsyncTask(containerPath);
        loadImuContainerDataTask.setCaller(this);
        loadImuContainerDataTask.execute(containerPath);
    }

    @Override
    public void onResume() {
        super.onResume();

        //set parameters for how to interpret values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read on every resume, so a change to the debug setting applies when the fragment comes
        // back into view.
        showDebug = prefs.getBoolean(getResources().getString(R.string.pref_show_debug_key), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both frame sources hold a retriever of their own.
        if (myBitmaps != null) {
            // myBitmaps and bitmapDisplay are separate instances, so each is released on its own.
            myBitmaps.release();
        }
        if (bitmapDisplay != null) {
            bitmapDisplay.release();
        }
    }

    /**
     * Runs from onPostExecute, on the UI thread. Channel -1 is the two-channel case; 0 and 1 take
     * a single channel from data.get(0). The raw plots get decimated series, the RMS and FFT tasks
     * are started, and flag 1 is set even when data is null.
     */
    protected void onLoadContainerDataComplete(ArrayList<double[][]> data, int dataChannel) {
        if (data != null) {
            // Each entry holds times in row 0 and values in row 1.
            if (dataChannel == -1) {

                double[][] data0Temp = data.get(0);
                double[][] data1Temp = data.get(1);

                // The first sample's value is taken as the channel's mvc, e.g. channel A [[t0, t1,
                // t2], [250, v1, v2]] gives mvcA 250.
                double rmsMvcA = data0Temp[1][0];
                double rmsMvcB = data1Temp[1][0];
                mvcA = rmsMvcA;
                mvcB = rmsMvcB;

                // drop the first value
                double[][] data0 = new double[2][data0Temp[0].length - 1];

                // The trimmed copies start at the second sample: in that example data0 becomes
                // [[t1, t2], [v1, v2]]. An entry with one sample, such as the empty placeholder
                // {{0}, {0}}, trims to zero samples.
                double[][] data1 = new double[2][data1Temp[0].length - 1];


                // Copies every sample after the first into the trimmed arrays, row by row.
                for (int i = 0; i < data0[0].length; i++) {
                    data0[0][i] = data0Temp[0][i + 1];
                    data0[1][i] = data0Temp[1][i + 1];
                }
                for (int i = 0; i < data1[0].length; i++) {
                    data1[0][i] = data1Temp[0][i + 1];
                    data1[1][i] = data1Temp[1][i + 1];
                }

                if (data0 != null && data1 != null) {
                    final int valuesSize0 = data0[0].length;
                    final int valuesSize1 = data1[0].length;

                    // RMS and FFT get the lists as loaded, first sample included, while the raw
                    // plots below get the trimmed arrays; both tasks report back on their own.
                    CalculateRmsAsyncTask calcRms = new CalculateRmsAsyncTask();
                    calcRms.setCaller(this);
                    calcRms.setMvc(rmsMvcA, rmsMvcB);
                    calcRms.execute(data);

                    CalculateFftAsyncTask calcFft = new CalculateFftAsyncTask();
                    calcFft.setCaller(this);
                    calcFft.execute(data);

                    // The raw plots are looked up by type, because maximizing may have replaced
                    // the original miniatures.
                    MySyncedGraph raw1 = null;
                    MySyncedGraph raw2 = null;
                    for (int i = 0; i < syncedGraphList.size(); i++) {
                        if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RAW1) {
                            raw1 = syncedGraphList.get(i);
                        }
                        if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RAW2) {
                            raw2 = syncedGraphList.get(i);
                        }
                    }

                    raw1.clearPlot();
                    raw2.clearPlot();

                    final SimpleXYSeries serRaw1 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_raw1));
                    final SimpleXYSeries serRaw2 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_raw2));

                    // The counter must climb to dropCount before a sample is kept, so one sample
                    // in every dropCount + 1 is drawn. With 10000 samples dropCount is 20 and
                    // indices 20, 41, 62, ... are kept, 476 points; below 500 samples dropCount is
                    // 0 and every sample is drawn.
                    int drawNumber = 500;
                    int dropCount0 = valuesSize0 / drawNumber;
                    int ctr1 = 0;

                    // Channel A is decimated here into serRaw1; channel B follows with the same
                    // rule.
                    for (int i = 0; i < valuesSize0; i++) {
                        if (ctr1 == dropCount0) {
                            serRaw1.addLast(data0[0][i], data0[1][i]);
                            ctr1 = 0;
                        } else {
                            ctr1 = ctr1 + 1;
                        }
                    }

                    int dropCount1 = valuesSize1 / drawNumber;
                    int ctr2 = 0;

                    for (int i = 0; i < valuesSize1; i++) {
                        if (ctr2 == dropCount1) {
                            serRaw2.addLast(data1[0][i], data1[1][i]);
                            ctr2 = 0;
                        } else {
                            ctr2 = ctr2 + 1;
                        }
                    }
                    // The plots keep the full trimmed data next to the decimated series they draw.
                    raw1.setAllData(data0);
                    raw2.setAllData(data1);
                    raw1.addSeriesToPlot(0, serRaw1);
                    raw2.addSeriesToPlot(1, serRaw2);
                    raw1.resetDomainBoundaries();
                    raw2.resetDomainBoundaries();

                    final MySyncedGraph raw1Final = raw1;
                    final MySyncedGraph raw2Final = raw2;

                    // onPostExecute already runs on the UI thread, so runOnUiThread executes the
                    // redraw at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            raw1Final.redraw();
                            raw2Final.redraw();
                        }
                    });
                }
            } else if (dataChannel == 0) {
                final double[][] data0 = data.get(0);

                // A single-channel load carries no mvc, so mvcA goes back to 0.
                mvcA = 0;

                if (data0 != null) {
                    final int valuesSize0 = data0[0].length;

                    CalculateRmsAsyncTask calcRms = new CalculateRmsAsyncTask();
                    calcRms.setCaller(this);
                    calcRms.execute(data);

                    CalculateFftAsyncTask calcFft = new CalculateFftAsyncTask();
                    calcFft.setCaller(this);
                    calcFft.execute(data);


                    MySyncedGraph raw1 = null;
                    for (int i = 0; i < syncedGraphList.size(); i++) {
                        if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RAW1) {
                            raw1 = syncedGraphList.get(i);
                        }
                    }

                    raw1.clearPlot();

                    final SimpleXYSeries serRaw1 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_raw1));

                    // Single-channel loads decimate against 1000 points instead of 500; 10000
                    // samples give dropCount 10 and one sample kept in 11.
                    int drawNumber = 1000;
                    int dropCount0 = valuesSize0 / drawNumber;
                    int ctr1 = 0;

                    for (int i = 0; i < valuesSize0; i++) {
                        if (ctr1 == dropCount0) {
                            serRaw1.addLast(data0[0][i], data0[1][i]);
                            ctr1 = 0;
                        } else {
                            ctr1 = ctr1 + 1;
                        }
                    }

                    raw1.setAllData(data0);
                    raw1.addSeriesToPlot(0, serRaw1);
                    raw1.resetDomainBoundaries();

                    final MySyncedGraph raw1Final = raw1;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            raw1Final.redraw();
                        }
                    });
                }
            } else if (dataChannel == 1) {
                final double[][] data1 = data.get(0);

                // As with channel 0, the other channel's mvc goes back to 0.
                mvcB = 0;

                if (data1 != null) {

                    final int valuesSize1 = data1[0].length;

                    CalculateRmsAsyncTask calcRms = new CalculateRmsAsyncTask();
                    calcRms.setCaller(this);
                    calcRms.execute(data);

                    CalculateFftAsyncTask calcFft = new CalculateFftAsyncTask();
                    calcFft.setCaller(this);
                    calcFft.execute(data);

                    MySyncedGraph raw2 = null;
                    for (int i = 0; i < syncedGraphList.size(); i++) {
                        if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RAW2) {
                            raw2 = syncedGraphList.get(i);
                        }
                    }

                    raw2.clearPlot();

                    final SimpleXYSeries serRaw2 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_raw2));

                    int drawNumber = 1000;
                    int dropCount1 = valuesSize1 / drawNumber;
                    int ctr2 = 0;

                    for (int i = 0; i < valuesSize1; i++) {
                        if (ctr2 == dropCount1) {
                            serRaw2.addLast(data1[0][i], data1[1][i]);
                            ctr2 = 0;
                        } else {
                            ctr2 = ctr2 + 1;
                        }
                    }

                    raw2.setAllData(data1);
                    raw2.addSeriesToPlot(1, serRaw2);
                    raw2.resetDomainBoundaries();

                    final MySyncedGraph raw2Final = raw2;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            raw2Final.redraw();
                        }
                    });
                }
            }


        }
        // Set whether or not data arrived, so an empty load still counts toward completion.
        asyncTaskCompleted(1);
    }

    protected void onLoadContainerImuDataComplete(ArrayList<double[][]> data) {

        if (data != null) {
            // Rows are time, x, y and z angles, as produced by calculateEulerAnglesForQuats.
            double[][] dataEulerAngles = data.get(0);

            if (dataEulerAngles != null) {
                MySyncedGraph imu = null;
                for (int i = 0; i < syncedGraphList.size(); i++) {
                    if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.IMU) {
                        imu = syncedGraphList.get(i);
                        break;
                    }
                }
                imu.clearPlot();
                final SimpleXYSeries serX = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_imux));

                final SimpleXYSeries serY = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_imuy));

                final SimpleXYSeries serZ = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_imuz));

                // The same decimation as the raw channels: one sample in anglesSize / 500 + 1 is
                // added to all three series.
                int drawNumber = 500;
                int anglesSize = dataEulerAngles[0].length;
                int dropCount0 = anglesSize / drawNumber;
                int ctr1 = 0;

                for (int i = 0; i < anglesSize; i++) {
                    if (ctr1 == dropCount0) {
                        serX.addLast(dataEulerAngles[0][i], dataEulerAngles[1][i]);
                        serY.addLast(dataEulerAngles[0][i], dataEulerAngles[2][i]);
                        serZ.addLast(dataEulerAngles[0][i], dataEulerAngles[3][i]);
                        ctr1 = 0;
                    } else {
                        ctr1 = ctr1 + 1;
                    }
                }

                imu.setAllData(dataEulerAngles);

                // The three angle series use channels -1, -2 and -3, the numbering minimizePlot
                // and showSinglePlotBig also use for IMU.
                imu.addSeriesToPlot(-1, serX);
                imu.addSeriesToPlot(-2, serY);
                imu.addSeriesToPlot(-3, serZ);
                imu.resetDomainBoundaries();
                // Accumulated angles can pass ±180, so the range is fixed only for plain angles.
                if (!showImuAccumulated) {
                    // show -180/+180degree range
                    imu.setRangeBoundaries(-180, 180, BoundaryMode.FIXED);
                }
                final MySyncedGraph imuFinal = imu;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imuFinal.redraw();
                    }
                });
            }
        }
        // The IMU load stands for two completion flags; loadAllData sets the same two when there
        // is no IMU file.
        asyncTaskCompleted(2);
        asyncTaskCompleted(3);
    }

    private void onFftCalculationCompleted(ArrayList<double[][]> fftData) {

        MySyncedGraph fftPlot1 = null;

        // Without a break, the last FFT plot in the list receives the spectra.
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.FFT) {
                fftPlot1 = syncedGraphList.get(i);
            }
        }

        if (fftData != null) {
            // Each spectrum has x values in row 0 and y values in row 1; channel 0 goes to series
            // 1 and channel 1 to series 2.
            double[][] fft0 = fftData.get(0);
            double[][] fft1 = fftData.get(1);

            if (fft0 != null && fft1 != null) {

                int length0 = fft0[0].length;
                int length1 = fft1[0].length;

                SimpleXYSeries serFft1 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_fft1));
                SimpleXYSeries serFft2 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_fft2));

                for (int i = 0; i < length0; i++) {
                    serFft1.addLast(fft0[0][i], fft0[1][i]);
                }
                for (int i = 0; i < length1; i++) {
                    serFft2.addLast(fft1[0][i], fft1[1][i]);
                }

                fftPlot1.clearPlot();
                fftPlot1.addSeriesToPlot(0, serFft1);
                fftPlot1.addSeriesToPlot(1, serFft2);
                fftPlot1.resetDomainBoundaries();
            } else {
                fftPlot1.clearPlot();
            }
        } else {
            fftPlot1.clearPlot();
        }
        final MySyncedGraph finalFftPlot = fftPlot1;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalFftPlot.redraw();
            }
        });
        // Flag 5 is set even when the spectra were missing and the plot was only cleared.
        asyncTaskCompleted(5);
    }

    /**
     * Records one completed step and, once all five flags are true, closes the wait dialog, plays
     * the selected video and updates the play icon. Codes outside 1–5 change nothing but still
     * trigger the check.
     */
    private void asyncTaskCompleted(int code) {

        switch (code) {

            case 1:
                asyncTaskCompleted1 = true;
                break;
            case 2:
                asyncTaskCompleted2 = true;
                break;
            case 3:
                asyncTaskCompleted3 = true;
                break;
            case 4:
                asyncTaskCompleted4 = true;
                break;
            case 5:
                asyncTaskCompleted5 = true;
                break;
            default:
                break;
        }
        if (asyncTaskCompleted1 && asyncTaskCompleted2 && asyncTaskCompleted3 && asyncTaskCompleted4 && asyncTaskCompleted5) {
            // The flags stay set afterwards; loadAllData clears them at the start of the next
            // load.
            loadDataWaitDialog.dismiss();

            // playVideo sets playingVideo before the icon update that follows, so the button shows
            // pause.
            playVideo(videoFile);
            togglePlayingVideoButton();
        }
    }

    private void onRmsCalculationCompleted(ArrayList<double[][]> rmsData) {

        // The list holds two channels, either of which may be null; a null channel simply gets no
        // series.
        double[][] rms0 = rmsData.get(0);
        double[][] rms1 = rmsData.get(1);

        SimpleXYSeries serRms1 = null;
        SimpleXYSeries serRms2 = null;

        if (rms0 != null) {
            int length0 = rms0[0].length;
            serRms1 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_rms1));

            for (int i = 0; i < length0; i++) {
                serRms1.addLast(rms0[0][i], rms0[1][i]);
            }
        }
        if (rms1 != null) {
            int length1 = rms1[0].length;
            serRms2 = new SimpleXYSeries(getResources().getString(R.string.plot_series_name_rms2));

            for (int i = 0; i < length1; i++) {
                serRms2.addLast(rms1[0][i], rms1[1][i]);
            }
        }
        MySyncedGraph rms = null;
        for (int i = 0; i < syncedGraphList.size(); i++) {
            if (syncedGraphList.get(i).getChartType() == ChartTypeEnum.RMS) {
                rms = syncedGraphList.get(i);
            }
        }

        // The plot is cleared before the percent mode is set and the series are added, so the mode
        // applies to the new series.
        rms.clearPlot();

        rms.toggleShowAsPercent(showAsPercent);

        if (rms0 != null) {
            rms.addSeriesToPlot(0, serRms1);
        }

        if (rms1 != null) {
            rms.addSeriesToPlot(1, serRms2);
        }
        rms.resetDomainBoundaries();

        final MySyncedGraph finalRms = rms;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalRms.redraw();
            }
        });

        // After the RMS series are in, every plot's domain is reset together.
        if (syncedGraphList != null) {
            for (int i = 0; i < syncedGraphList.size(); i++) {
                syncedGraphList.get(i).resetDomainBoundaries();
            }
        }
        // Flag 4 marks the RMS step as done.
        asyncTaskCompleted(4);

    }

    private double[][] subtractStartTimeOffset(double[][] data) {

        for (int i = 0; i < data[0].length; i++) {
            data[0][i] = data[0][i] - data[0][0];
        }
        return data;
    }


    /**
     * prefId 1 sets the IMU accumulation mode; other ids are ignored. Already loaded angles are
     * not recomputed.
     */
    public void setPreferenceChange(int prefId, boolean pref) {

        switch (prefId) {
            case 1:
                showImuAccumulated = pref;
                break;
            default:
                break;
        }
    }

    /**
     * Starts playback of path from the beginning and makes it the file the frame sources read. The
     * sync-line timer is started and the lazy frame source is discarded so the next pause builds
     * one for this file.
     */
    private void playVideo(String path) {
        playingVideo = true;
        // Recorded before any frame source is created, because loadBitmapForPausedFrame reads it.
        lastPlayedFile = path;
        toggleVideoImageView(true);
        videoView.setVideoPath(path);
        videoView.requestFocus();

        // Listeners are attached after the path is set; the prepared listener here replaces the
        // one from onCreateView.
        setVideoViewListeners();

        videoView.start();
        timeStartPlay = Calendar.getInstance().getTimeInMillis();
        // Started right after playback starts; its first update comes 250 ms later.
        startDrawSyncLineTimerTask();

        // Creates bitmapDisplay on first use and points it at the new file on every call.
        createMediaMetadataRetriever(path);

        // Clearing this makes the next paused-frame request build a frame source for
        // lastPlayedFile, the file just started. The old one is released first.
        if (myBitmaps != null) {
            myBitmaps.release();
        }
        myBitmaps = null;

    }

    /**
     * Keeps one bitmapDisplay instance across recordings and initiates it with each new path.
     */
    private void createMediaMetadataRetriever(String path) {
        if (bitmapDisplay == null) {
            bitmapDisplay = VideoBitmapDisplay.newInstance();
        }
        bitmapDisplay.initiateMedia(this, imageView, path);
    }

    /**
     * Takes a time in microseconds, stores it rounded to milliseconds and shows that frame if a
     * frame source exists; 2,345,600 µs becomes 2346 ms.
     */
    public void videoSeekToMicroSec(long seekTo) {

        pausedFrameTimeMs = (int) Math.round(seekTo * 0.001);
        if (myBitmaps != null) {
            myBitmaps.videoPaused(seekTo);
        }
    }

    /**
     * Starts a new Timer whose task updates the sync line after 250 ms and then every 500 ms;
     * callers stop any earlier timer first, as the play button does.
     */
    private void startDrawSyncLineTimerTask() {
        syncLineTimerTask = new SyncLineDrawTimerTask();
        syncLineTimer = new Timer();
        syncLineTimer.schedule(syncLineTimerTask, 250, 500);
        // Set right after scheduling; the first run comes 250 ms later, after the flag is already
        // true.
        updateSyncLineInTimerTask = true;
    }

    /**
     * Stops the sync-line updates and drops the task and timer, so the next start creates fresh
     * ones; it is safe to call when nothing is running.
     */
    private void stopDrawSyncLineTimerTask() {
        // Cleared before cancel, so a run that starts in the meantime skips its update.
        updateSyncLineInTimerTask = false;

        if (syncLineTimerTask != null) {
            syncLineTimerTask.cancel();
            syncLineTimerTask = null;
        }
        if (syncLineTimer != null) {
            syncLineTimer.cancel();
            syncLineTimer.purge();
            syncLineTimer = null;
        }
    }

    /**
     * Installs touch, prepared and completion listeners on the video view; playVideo calls it for
     * each new file.
     */
    private void setVideoViewListeners() {

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float pointX = event.getX();
                // A press records its x position and a release clears the touched flag.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    videoTouched = true;
                    videoTouchStartPoint = pointX;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    videoTouched = false;
                } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    final float moveDiff = event.getX() - videoTouchStartPoint + 1;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    final float moveDiff = event.getX() - videoTouchStartPoint + 1;
                }
                // Returning false leaves the event to the video view's own handling.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                int duration = videoView.getDuration();


            }
        });

        // At the end of the video, looping restarts it; otherwise the sync line stops and the
        // button shows play again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (loopVideo) {
                    videoView.start();
                } else {
                    stopDrawSyncLineTimerTask();
                    playingVideo = false;
                    togglePlayingVideoButton();
                }
            }
        });

    }

    /**
     * Sets the icon from playingVideo rather than flipping any state, so callers update the flag
     * first.
     */
    private void togglePlayingVideoButton() {

        if (playingVideo) {
            //change to pause icon
            playButton.setBackground(getResources().getDrawable(R.drawable.ic_action_pause));
        } else {
            //change to play icon
            playButton.setBackground(getResources().getDrawable(R.drawable.ic_action_play));
        }
    }

    /**
     * Reads every row of "entry", fills the parallel lists and groups rows by calendar day into
     * headers and children for the list. When the table is empty it shows a single "No data" entry
     * and sets dateListsNr to null.
     */
    private void loadSavedData() {
        SavedDataDbHelper mHelper = new SavedDataDbHelper(getActivity().getApplication());
        final SQLiteDatabase db = mHelper.getReadableDatabase();

        // getString indices 1–8 below follow this order; index 0 is _id and is not read.
        String[] projection = {
                "_id",
                "comment",
                "startdate",
                "enddate",
                "rawdata0",
                "rawdata1",
                "rmsdata",
                "imudata",
                "videofile"
        };

        // Rows come ordered by entryid, highest first; the list indices used everywhere else
        // follow this order.
        String sortOrder = "entryid DESC";

        Cursor c = db.query(
                "entry",                                  // The table to query
                projection,                               // The columns to return
                null,                                     // The columns for the WHERE clause
                null,                                     // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        // On an empty result the cursor stays before the first row, so the first getString throws
        // CursorIndexOutOfBoundsException and the catch block builds the placeholder.
        c.moveToFirst();

        listComments = new ArrayList<>();
        startDates = new ArrayList<>();
        endDates = new ArrayList<>();
        rawFileNames0 = new ArrayList<>();
        rawFileNames1 = new ArrayList<>();
        rmsFileNames = new ArrayList<>();
        imuFileNames = new ArrayList<>();
        videoFileNames = new ArrayList<>();

        try {
            listComments.add(c.getString(1));
            // Start and end dates are stored as text and parsed with Long.valueOf.
            startDates.add(Long.valueOf(c.getString(2)));
            endDates.add(Long.valueOf(c.getString(3)));
            rawFileNames0.add(c.getString(4));
            rawFileNames1.add(c.getString(5));
            rmsFileNames.add(c.getString(6));
            imuFileNames.add(c.getString(7));
            videoFileNames.add(c.getString(8));

            // The first row is read before the loop, because moveToFirst already placed the cursor
            // there.
            while (c.moveToNext()) {
                listComments.add(c.getString(1));
                startDates.add(Long.valueOf(c.getString(2)));
                endDates.add(Long.valueOf(c.getString(3)));
                rawFileNames0.add(c.getString(4));
                rawFileNames1.add(c.getString(5));
                rmsFileNames.add(c.getString(6));
                imuFileNames.add(c.getString(7));
                videoFileNames.add(c.getString(8));
            }

            // Day text forms the group key and time text the child label; "kk" writes hours 1–24.
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");

            int numberOfUniqueDates = 0;
            ArrayList<List> dateLists = new ArrayList<List>(); //times for each date
            ArrayList<String> uniqueDates = new ArrayList<String>();
            dateListsNr = new ArrayList<>();
            uniqueDatesNr = new ArrayList<>();

            // Builds groups in query order. For example, rows on days D1, D1, D2 give the headers
            // [D1, D2] and dateListsNr [[0, 1], [2]].
            for (int i = 0; i < startDates.size(); i++) {

                long timeInMillis = startDates.get(i);
                String dayString = dayFormat.format(new Date(timeInMillis));
                String timeString = timeFormat.format(new Date(timeInMillis));

                boolean dateInserted;
                // The first row always opens a group; later rows look for their day among the
                // headers.
                if (uniqueDates.size() != 0) {

                    dateInserted = false;
                    for (int j = 0; j < uniqueDates.size(); j++) {
                        if (dayString.equals(uniqueDates.get(j))) {
                            dateInserted = true;
                            break;
                        }
                    }
                    if (!dateInserted) {
                        uniqueDates.add(dayString);
                        ArrayList<String> list = new ArrayList<>();
                        list.add(timeString);
                        dateLists.add(list);

                        ArrayList<Integer> listNr = new ArrayList<>();
                        listNr.add(i);
                        dateListsNr.add(listNr);

                        numberOfUniqueDates = numberOfUniqueDates + 1;
                    } else {
                        // A known day is always appended to the last group, not to the matching
                        // one, so the grouping relies on rows of one day being adjacent in query
                        // order.
                        List<String> list = dateLists.get(numberOfUniqueDates - 1);
                        list.add(timeString);
                        dateLists.remove(numberOfUniqueDates - 1);
                        dateLists.add(numberOfUniqueDates - 1, list);

                        ArrayList<Integer> listNr = (ArrayList<Integer>) dateListsNr.get(numberOfUniqueDates - 1);
                        listNr.add(i);
                        dateListsNr.remove(numberOfUniqueDates - 1);
                        dateListsNr.add(numberOfUniqueDates - 1, listNr);

                    }

                } else {
                    uniqueDates.add(dayString);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(timeString);
                    dateLists.add(list);

                    ArrayList<Integer> listNr = new ArrayList<>();
                    listNr.add(i);
                    dateListsNr.add(listNr);

                    numberOfUniqueDates = numberOfUniqueDates + 1;
                }
            }
            // The adapter finds each day's children by the header text.
            listDataHeader = uniqueDates;
            listDataChild = new HashMap<>();

            for (int i = 0; i < dateLists.size(); i++) {
                listDataChild.put(uniqueDates.get(i), dateLists.get(i));
            }

        } catch (CursorIndexOutOfBoundsException e) {
            // A null dateListsNr keeps the click listeners from loading anything, and the "No
            // data" header gets one child with the same text.
            dateListsNr = null;
            listDataHeader = new ArrayList<>();
            listDataHeader.add("No data");
            ArrayList<List> dateLists = new ArrayList<>();
            ArrayList<String> uniqueDates = new ArrayList<>();
            uniqueDates.add("No data");
            dateLists.add(uniqueDates);
            listDataChild = new HashMap<>();
            listDataChild.put(uniqueDates.get(0), dateLists.get(0));
        }

    }

    /**
     * Reads both raw EMG channels from their files on a background thread and returns them as a
     * two-entry list, channel A first, to onLoadContainerDataComplete with channel -1.
     */
    private class LoadTextFileDataAsyncTask extends AsyncTask<ArrayList<String>, Integer, ArrayList<double[][]>> {

        private AnalyzeDataFragment caller = null;
        private ValuesRange valuesRange;

        private double[][] data0 = null;
        private double[][] data1 = null;
        private ArrayList<String> pathList = null;
        private int dataChannel = -1;
        private int drawSize = 0;
        private short[] valuesA = null;
        private short[] valuesB = null;
        private int valuesSize = 0;
        private double[][] dataA = null;
        private double[][] dataB = null;
        private boolean accumulateImuAngles = true;

        /**
         * The path list must hold two entries, because doInBackground reads indices 0 and 1.
         */
        protected LoadTextFileDataAsyncTask(ArrayList<String> pathListIn) {
            pathList = pathListIn;
        }

        protected void setCaller(AnalyzeDataFragment callerIn) {
            caller = callerIn;
        }

        @Override
        protected ArrayList<double[][]> doInBackground(ArrayList<String>... params) {

            ArrayList<double[][]> list = null;

            if (pathList != null) {
                list = new ArrayList<>();

                // Paths of length 0 or 1 count as absent and, like an unreadable file, give an
                // entry without samples, as a file holding only the header "0 0" does. Index 0 is
                // always channel A and index 1 channel B.
                if (pathList.get(0).length() > 1) {
                    dataA = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_EMG_RAW_0, pathList.get(0));
                    list.add(dataA != null ? dataA : new double[][]{{0}, {0}});
                } else {
                    list.add(new double[][]{{0}, {0}});
                }

                if (pathList.get(1).length() > 1) {
                    dataB = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_EMG_RAW_1, pathList.get(1));
                    list.add(dataB != null ? dataB : new double[][]{{0}, {0}});
                } else {
                    list.add(new double[][]{{0}, {0}});
                }
                // Progress is reported once, at 100, after both files are read.
                publishProgress(100);
            }
            return list;
        }

        /**
         * Forwards the progress to the wait dialog's EMG bar.
         */
        protected void onProgressUpdate(final Integer... progress) {
            thisFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDataWaitDialog.setProgressLoadEmg(progress[0]);
                }
            });
        }

        /**
         * dataChannel is never changed from -1, so the result is always treated as two channels.
         */
        protected void onPostExecute(ArrayList<double[][]> ret) {
            caller.onLoadContainerDataComplete(ret, dataChannel);
        }
    }
    /**
     * Loader keyed by a single path, with an optional channel 0 or 1 passed on to
     * onLoadContainerDataComplete; its background step returns null.
     */
    private class LoadContainerDataAsyncTask extends AsyncTask<String, Void, ArrayList<double[][]>> {

        private AnalyzeDataFragment caller = null;
        private ValuesRange valuesRange;

        private double[][] data0 = null;
        private double[][] data1 = null;
        private String filePath = "";
        private int dataChannel = -1;
        private int drawSize = 0;
        private short[] valuesA = null;
        private short[] valuesB = null;
        private int valuesSize = 0;
        private double[][] dataA = null;
        private double[][] dataB = null;
        private boolean accumulateImuAngles = true;

        protected LoadContainerDataAsyncTask(String path) {
            this.filePath = path;
        }

        protected LoadContainerDataAsyncTask(String path, int channel) {
            this.filePath = path;
            //channel is 0 or 1
            this.dataChannel = channel;
        }

        protected void setCaller(AnalyzeDataFragment callerIn) {
            caller = callerIn;
        }

        @Override
        protected ArrayList<double[][]> doInBackground(String... arg0) {

            if (filePath != null) {
            }
            return null;
        }

        /**
         * The result and the channel go to the same callback the text-file loader uses.
         */
        protected void onPostExecute(ArrayList<double[][]> ret) {
            caller.onLoadContainerDataComplete(ret, dataChannel);
        }
    }

    /**
     * Computes a spectrum for each of the two channels on a background thread and hands the
     * two-entry list to onFftCalculationCompleted.
     */
    private class CalculateFftAsyncTask extends AsyncTask<ArrayList<double[][]>, Integer, ArrayList<double[][]>> {

        private AnalyzeDataFragment caller = null;
        private int lengthFft = 514;

        protected CalculateFftAsyncTask() {
        }

        protected void setCaller(AnalyzeDataFragment callerIn) {
            caller = callerIn;
        }

        @Override
        protected ArrayList<double[][]> doInBackground(ArrayList<double[][]>... params) {

            ArrayList<double[][]> dataList = params[0];
            ArrayList<double[][]> ret = new ArrayList<>();

            double[][] data0 = dataList.get(0);
            double[][] data1 = dataList.get(1);

            // Each spectrum uses a 1024-sample window moved in 128-sample steps, per
            // CalculateTools.calculateFft.
            int fftStep = 128;
            int fftWindow = 1024;
            ret.add(CalculateTools.calculateFft(data0, fftStep, fftWindow));
            ret.add(CalculateTools.calculateFft(data1, fftStep, fftWindow));

            publishProgress(100);

            return ret;
        }

        /**
         * Forwards the progress to the wait dialog's FFT bar.
         */
        protected void onProgressUpdate(final Integer... progress) {
            thisFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDataWaitDialog.setProgressCalcFft(progress[0]);
                }
            });
        }

        protected void onPostExecute(ArrayList<double[][]> ret) {
            caller.onFftCalculationCompleted(ret);
        }
    }

    /**
     * Computes RMS series for both channels on a background thread, scales them to percent of mvc
     * when asked and possible, updates the percent icon, and hands the two series to
     * onRmsCalculationCompleted.
     */
    private class CalculateRmsAsyncTask extends AsyncTask<ArrayList<double[][]>, Integer, ArrayList<double[][]>> {

        private AnalyzeDataFragment caller = null;
        private double[][] rms0 = null;
        private double[][] rms1 = null;
        private double mvcA = 0;
        private double mvcB = 0;


        protected CalculateRmsAsyncTask() {
        }

        protected void setCaller(AnalyzeDataFragment callerIn) {
            caller = callerIn;
        }

        /**
         * Only the two-channel load calls this; otherwise both values stay 0, which turns percent
         * mode off.
         */
        protected void setMvc(double mvcInA, double mvcInB) {
            mvcA = mvcInA;
            mvcB = mvcInB;
        }

        @Override
        protected ArrayList<double[][]> doInBackground(ArrayList<double[][]>... params) {

            ArrayList<double[][]> dataList = params[0];
            double[][] data0 = dataList.get(0);
            double[][] data1 = dataList.get(1);

            // The window comes from the muscle-speed preference, e.g. 250 for setting 0.
            int rmsWindow = getRmsParametersFromPreferences()[1];
            // The step aims at about 1200 RMS points for captures up to 60 s: 24000 samples give a
            // step of 20, and fewer than 600 samples round to 0.
            int rmsStepCalc = (int) Math.round(data0[1].length / 1200.0);

            //for bigger captures if length > 60 sec
            double durationSec = data0[0].length == 0 ? 0 : (data0[0][data0[0].length - 1] - data0[0][0]) / 1000;
            // The duration is the difference between the last and first time stamps divided by
            // 1000.
            if (durationSec > 60) {

                // Longer captures use more points: 120000 samples over 100 s give round(120000 /
                // 1400) = 86 instead of 100; above 120 s the divisor is 1800, and above 180 s it
                // is 2400.
                if (durationSec > 240) {
                    //very long capture time >240sec, more scaling down
                    rmsStepCalc = (int) Math.round(data0[1].length / 2400.0);
                } else if (durationSec > 180) {
                    //long capture time >180sec, more scaling down
                    rmsStepCalc = (int) Math.round(data0[1].length / 2400.0);
                } else if (durationSec > 120) {
                    //long capture time >120sec, scaling down
                    rmsStepCalc = (int) Math.round(data0[1].length / 1800.0);
                } else {
                    //long capture time >60sec, scaling down
                    rmsStepCalc = (int) Math.round(data0[1].length / 1400.0);
                }
            } else {
                //short capture time <60sec, no further scaling down
            }

            // Both channels use the step derived from channel A's length.
            double[][] rmsData0 = CalculateTools.calculateRms(data0, rmsStepCalc, rmsWindow);
            double[][] rmsData1 = CalculateTools.calculateRms(data1, rmsStepCalc, rmsWindow);

            // Set only when percent mode is off and at least one channel has an mvc above 1.0001,
            // to tell the user percent display is available.
            boolean showCalibrationExistsMessage = false;

            // Percent scaling needs an mvc above 1.0001 for both channels. For example, mvc 250
            // gives factor 0.4, so an RMS of 125 becomes 50. If a channel has no usable mvc,
            // neither channel is scaled, the shared showAsPercent flag is turned off, and the
            // icon update below shows that.
            if (showAsPercent) {
                if (mvcA > 1.0001 && mvcB > 1.0001) {
                    double factorMvcA = 100.0 / mvcA;
                    for (int i = 0; i < rmsData0[0].length; i++) {
                        rmsData0[1][i] = rmsData0[1][i] * factorMvcA;
                    }
                } else {
                    showAsPercent = false;
                    showCalibrationExistsMessage = false;
                }

                if (showAsPercent && mvcB > 1.0001) {
                    double factorMvcB = 100.0 / mvcB;
                    for (int i = 0; i < rmsData1[0].length; i++) {
                        rmsData1[1][i] = rmsData1[1][i] * factorMvcB;
                    }
                } else {
                    showAsPercent = false;
                    showCalibrationExistsMessage = false;
                }
            } else {
                if (mvcA > 1.0001) {
                    showCalibrationExistsMessage = true;
                } else if (mvcB > 1.0001) {
                    showCalibrationExistsMessage = true;
                }
            }

            // Copied to a final local so the UI runnable can read it.
            final boolean showCalibrationExistsFinal = showCalibrationExistsMessage;

            // The icon and toast change on the UI thread, because this code runs on the task's
            // background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actionBarPercentageItem != null) {
                        if (showAsPercent) {
                            actionBarPercentageItem.setIcon(R.drawable.ic_action_percent_blue);
                        } else {
                            actionBarPercentageItem.setIcon(R.drawable.ic_action_percent);
                        }
                    }
                    if (showCalibrationExistsFinal) {
                        //inform user that percent-mode is possible
                        Toast.makeText(getActivity(), "Calibration exist. Press % icon to show as percent of max.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Channel A comes first and channel B second, the order onRmsCalculationCompleted
            // reads.
            ArrayList<double[][]> ret = new ArrayList<>();
            ret.add(rmsData0);
            ret.add(rmsData1);

            publishProgress(100);

            return ret;
        }

        /**
         * Forwards the progress to the wait dialog's RMS bar.
         */
        protected void onProgressUpdate(final Integer... progress) {
            thisFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDataWaitDialog.setProgressCalcRms(progress[0]);
                }
            });
        }

        protected void onPostExecute(ArrayList<double[][]> ret) {
            caller.onRmsCalculationCompleted(ret);
        }
    }

    /**
     * Reads the IMU quaternion file on a background thread, drops its first sample, turns every
     * quaternion into three Euler angles and returns them to onLoadContainerImuDataComplete.
     */
    private class LoadImuContainerDataAsyncTask extends AsyncTask<String, Integer, ArrayList<double[][]>> {

        private AnalyzeDataFragment caller = null;
        private ArrayList<double[][]> imuQuatData = null;

        private ValuesRange valuesRange;
        private String containerPath = "";
        private int drawSize = 0;
        private short[] acc = null;
        private int accSize = 0;
        private short[] gyr = null;
        private int gyrSize = 0;
        private short[] mag = null;
        private int magSize = 0;
        private int[] quat = null;
        private int quatSize = 0;
        private int[] temp = null;
        private int tempSize = 0;

        private int valuesSize = 0;

        /**
         * The latest normalized quaternion, before its vector part is negated; useNewStartQuat
         * copies it into the reference.
         */
        private double[] lastQuat;
        /**
         * Reference orientation for accumulated mode: the first sample of a load, replaced
         * whenever an angle passes a limit.
         */
        private double[] userResetQuat;
        /**
         * Limits in degrees: 70 for z, 160 for x and y.
         */
        private int LIMIT_DEG_0 = 70;
        private int LIMIT_DEG_1 = 160;
        private double[] incomingQuat;
        /**
         * Radians-to-degrees factor (180/π), applied to the atan2 and asin results.
         */
        private double scalingFactorQuat = 57.29577950560105;

        private double[] incomingQuatNew = null;

        protected LoadImuContainerDataAsyncTask(String path) {
            this.containerPath = path;
        }

        /**
         * Each new task starts with no reference, so every load measures angles from its own first
         * sample.
         */
        @Override
        protected ArrayList<double[][]> doInBackground(String... params) {

            ArrayList<double[][]> list = null;
            if (containerPath != null) {
                list = new ArrayList<>();

                // Rows are time followed by the four quaternion components, read later as w, x, y,
                // z.
                double[][] imuQuatTemp = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_IMU_QUAT, containerPath);
                // The copy starts at the second sample, as the raw EMG load also drops its first
                // value.
                double[][] imuQuat = new double[5][imuQuatTemp[0].length - 1];

                //skip the first value
                for (int i = 0; i < imuQuatTemp[0].length - 1; i++) {

                    imuQuat[0][i] = imuQuatTemp[0][i + 1];
                    imuQuat[1][i] = imuQuatTemp[1][i + 1];
                    imuQuat[2][i] = imuQuatTemp[2][i + 1];
                    imuQuat[3][i] = imuQuatTemp[3][i + 1];
                    imuQuat[4][i] = imuQuatTemp[4][i + 1];
                }

                // Rows of the result are time, x, y and z angles in degrees.
                list.add(calculateEulerAnglesForQuats(imuQuat));
                publishProgress(100);
            }
            return list;

        }

        protected void onProgressUpdate(final Integer... progress) {
            thisFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDataWaitDialog.setProgressLoadImu(progress[0]);
                }
            });
        }

        protected void onPostExecute(ArrayList<double[][]> ret) {
            caller.onLoadContainerImuDataComplete(ret);
        }

        /**
         * Makes the current orientation the new reference for later samples.
         */
        public void useNewStartQuat() {
            if (lastQuat != null) {
                userResetQuat = lastQuat.clone();
            }
        }

        protected void setCaller(AnalyzeDataFragment callerIn) {
            caller = callerIn;
        }

        /**
         * Converts each normalized quaternion to x, y and z angles in degrees. In accumulated mode
         * the angles are relative to a reference orientation that is reset whenever an angle
         * passes its limit, and the angles reached at each reset are added to running sums so the
         * output keeps counting instead of jumping back.
         */
        private double[][] calculateEulerAnglesForQuats(double[][] quats) {

            // Row 0 copies the time stamps; rows 1–3 hold x, y and z.
            double[][] eulerAngles = new double[4][quats[0].length];

            double qw;
            double qx;
            double qy;
            double qz;
            double x;
            double y;
            double z;
            double xSum = 0;
            double ySum = 0;
            double zSum = 0;

            for (int i = 0; i < quats[0].length; i++) {

                // The four components are gathered as w, x, y, z and normalized before use.
                incomingQuat = new double[]{quats[1][i], quats[2][i], quats[3][i], quats[4][i]};
                incomingQuat = Quaternion.normalize(incomingQuat);

                if (showImuAccumulated) {
                    // Saved before the vector part is negated, so a later reset takes the
                    // orientation itself.
                    lastQuat = incomingQuat.clone();

                    // The first sample becomes the reference, so accumulated output starts at zero
                    // angles.
                    if (userResetQuat == null) {
                        userResetQuat = incomingQuat.clone();
                    }
                    // Negating x, y and z gives the conjugate, which for a unit quaternion is its
                    // inverse.
                    incomingQuat[1] = -incomingQuat[1];
                    incomingQuat[2] = -incomingQuat[2];
                    incomingQuat[3] = -incomingQuat[3];

                    // The conjugate of the current sample times the reference gives the rotation
                    // between them.
                    incomingQuatNew = Quaternion.multiplicate(incomingQuat, userResetQuat);
                    incomingQuatNew = Quaternion.normalize(incomingQuatNew);

                    qw = incomingQuatNew[0];
                    qx = incomingQuatNew[1];
                    qy = incomingQuatNew[2];
                    qz = incomingQuatNew[3];

                    // x and y come from atan2 and z from asin, so z stays within ±90 degrees and x
                    // and y within ±180 before accumulation.
                    x = Math.atan2(2 * qx * qw - 2 * qy * qz, 1 - 2 * qx * qx - 2 * qz * qz) * scalingFactorQuat;
                    y = Math.atan2(2 * qy * qw - 2 * qx * qz, 1 - 2 * qy * qy - 2 * qz * qz) * scalingFactorQuat;
                    z = Math.asin(2 * qx * qy + 2 * qz * qw) * scalingFactorQuat;

                    // beyond the limits the current orientation becomes the new reference
                    if (Math.abs(z) > LIMIT_DEG_0) {
                        // With z above 70 degrees, this sample becomes the reference and its
                        // angles go into the sums. If z reached 75, zSum grows by 75 and this
                        // sample outputs (xSum, ySum, zSum) with zero relative angles.
                        useNewStartQuat();
                        xSum += x;
                        ySum += y;
                        zSum += z;
                        z = 0;
                        y = 0;
                        x = 0;
                    } else if (Math.abs(x) > LIMIT_DEG_1 || Math.abs(y) > LIMIT_DEG_1) {
                        // The same reset happens when x or y passes 160 degrees.
                        useNewStartQuat();
                        xSum += x;
                        ySum += y;
                        zSum += z;
                        z = 0;
                        y = 0;
                        x = 0;
                    }
                    // Output is the angle relative to the current reference plus everything
                    // accumulated at earlier resets.
                    x += xSum;
                    y += ySum;
                    z += zSum;

                } else {
                    // In plain mode the normalized sample is converted directly, without a
                    // reference or sums.
                    qw = incomingQuat[0];
                    qx = incomingQuat[1];
                    qy = incomingQuat[2];
                    qz = incomingQuat[3];

                    x = Math.atan2(2 * qx * qw - 2 * qy * qz, 1 - 2 * qx * qx - 2 * qz * qz) * scalingFactorQuat;
                    y = Math.atan2(2 * qy * qw - 2 * qx * qz, 1 - 2 * qy * qy - 2 * qz * qz) * scalingFactorQuat;
                    z = Math.asin(2 * qx * qy + 2 * qz * qw) * scalingFactorQuat;


                }
                // The time stamp is copied unchanged into row 0.
                eulerAngles[0][i] = quats[0][i];
                eulerAngles[1][i] = x;
                eulerAngles[2][i] = y;
                eulerAngles[3][i] = z;

            }
            return eulerAngles;

        }
    }

    /**
     * Runs on the Timer's own thread and sets every plot's sync line to the video's position in
     * seconds.
     */
    private class SyncLineDrawTimerTask extends TimerTask {

        @Override
        public void run() {

            // The flag lets stopDrawSyncLineTimerTask silence a run that has already started.
            if (updateSyncLineInTimerTask) {

                // Milliseconds are converted to seconds, e.g. 12,500 ms becomes 12.5 s.
                double currentPos = videoView.getCurrentPosition() / 1000.0;
                // syncedGraphList is a CopyOnWriteArrayList, so this loop runs over a snapshot
                // even while the UI thread swaps plots.
                for (MySyncedGraph g : syncedGraphList) {
                    g.setSyncTimerMarkerPosition(currentPos);
                }
            }
        }
    }



}
