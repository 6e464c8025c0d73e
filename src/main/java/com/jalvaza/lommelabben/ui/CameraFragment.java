/*
 * Shows a live camera preview with EMG RMS bars, EMG FFT plots and an IMU angle plot laid over it,
 * and records video while the main activity logs sensor data to files. Device callbacks feed raw
 * EMG samples into sliding windows that refresh the bars and FFT plots, and IMU quaternions are
 * turned into Euler angles relative to a reference orientation. The record button prepares a
 * MediaRecorder and starts it 1250 ms later, with a 5-minute timeout. Recording stops through the
 * button or timeout with a 3 s minimum, or through pause or connection loss with no minimum. The
 * flags capturingVideo and recorderStarted and the nanosecond stamps are shared by these paths,
 * and each stop path writes file names and times to the database.
 */
package com.jalvaza.lommelabben.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.util.Redrawer;
import com.jalvaza.applib.database.SavedDataDbHelper;
import com.jalvaza.applib.files.MyFileManager;
import com.jalvaza.applib.imu.Quaternion;
import com.jalvaza.lommelabben.MainActivity;
import com.jalvaza.lommelabben.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.QuaternionInt32;

/**
 * The device driver pushes samples through the listener methods, the camera reports focus results
 * back here, and every layout pass re-reads the display preferences.
 */
public class CameraFragment extends Fragment implements NeckSensorDeviceListener, Camera.AutoFocusCallback, View.OnLayoutChangeListener  {

    /**
     * Opened in showPreview and released in releaseCameraAndPreview; both that release and
     * doAutoFocus are synchronized, so the timer thread and the UI thread never use it at the same
     * time.
     */
    private Camera mCamera = null;
    private CameraPreview mPreview = null;
    private FrameLayout preview = null;
    private int cameraId = 0;         //The ID of the camera to open
    /**
     * Set just before autoFocus is called and cleared in onAutoFocus, so taps made while a focus
     * is running are ignored.
     */
    private boolean isAutoFocusing = false;

    private Button captureVideoButton = null;
    private Animation animRotate = null; // animation: rotate around center point
    private Chronometer chrono = null;
    private EmgRmsBar lineChannelA = null;
    private EmgRmsBar lineChannelB = null;
    private EmgFftEmbeddedGraph fftChannelA = null;
    private EmgFftEmbeddedGraph fftChannelB = null;
    private ImuEmbeddedGraph imuPlot = null;

    private Redrawer redrawer = null;

    private double mvcA = 0;
    private double mvcB = 0;
    private double factorMvcPlotA = 1;
    private double factorMvcPlotB = 1;

    private LinearLayout rightGraphLinLayout = null;

    private View v = null;
    private MediaRecorder mMediaRecorder = null;
    /**
     * Set in initMediaRecorder to the path of the new video file, and stored in the database row
     * by saveDataInDatabase.
     */
    private String lastFilenameVideo = "";
    private String lastFilenameData0 = "";
    private String lastFilenameData1 = "";
    private String lastFileNameImuData = "";
    /**
     * These stay null until a stop path sets them; saveDataInDatabase calls toString on both, so
     * it may run only after a stop has filled them.
     */
    private Long startTime = null;
    private Long endTime = null;
    /**
     * True from the record press until a stop path clears it, including the 1250 ms before the
     * recorder really starts.
     */
    private boolean capturingVideo = false;
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Used only by videoStartCapture, StartVideoRecDelayedTimerTask and videoStopCapture to
     * measure the recorded span.
     */
    private long startTimeNanos = 0;
    private long endTimeNanos = 0;
    /**
     * Result of the last prepare() in initMediaRecorder; callers test it right after that call.
     */
    private boolean mInitSuccessful = false;
    private CameraFragment thisfragment = null;      // autofocus callback and reference used from timer tasks
    private boolean showDebug = false;

    private TextView debugText = null;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String text4 = "";
    private String text5 = "";
    private String text6 = "";
    private String text7 = "";
    private String text8 = "";

    private FrameLayout cameraViewWindow = null;
    private String channelName0 = "Ch0";
    private String channelName1 = "Ch1";

    private MainActivity myMainActivity = null;

    /**
     * Set by toggleCalibrating and loadMvcCalibration, and cleared by resetGraphs.
     */
    public boolean isCalibrated = false;

    /**
     * Taken at the press, not at the delayed start, so the 3 s minimum counts the 1250 ms delay.
     */
    private long startButtonPressedNanoTime = 0;
    private long startTimeVideoNanoTime = 0;
    private Timer videoRecTimeoutTimer = null;         //for timing video recordings
    private Timer startVideoDelay = null;         //for the delayed start of video recordings
    /**
     * Cleared at the press and set once start() has run; videoStopCapture only calls stop() and
     * saves data when it is true.
     */
    private boolean recorderStarted = false;
    private VideoRecMaxDurationTimer videoRecTimeoutTimerTask = null;         //for timing video recordings

    /**
     * Scheduled by videoStartRecordingNEW to run 1250 ms after the press. The timer thread only
     * posts the work, because the recorder, chronometer and button belong to the UI thread.
     */
    private class StartVideoRecDelayedTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                thisfragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both start stamps are taken on the UI thread just before start(), so
                        // durations exclude the start delay. startTimeNanos feeds
                        // videoStopCapture; startTimeVideoNanoTime feeds videoStopRecordingNEW.
                        // A recording stopped during the delay is not started.
                        if (!capturingVideo) {
                            return;
                        }
                        startTimeNanos = System.nanoTime();
                        startTimeVideoNanoTime = System.nanoTime();
                        mMediaRecorder.start();
                        recorderStarted = true;
                        chrono.setBase(SystemClock.elapsedRealtime());
                        chrono.start();
                        toggleRecordButton(2);
                    }
                });
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Runs on a daemon Timer and fires VideoRecMaxDurationTimer once.
     */
    private void startVideoRecordMaxDurationTimer(int timeoutMinutes) {
        videoRecTimeoutTimerTask = new VideoRecMaxDurationTimer();
        videoRecTimeoutTimer = new Timer(true);
        // For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms. The arithmetic is in int before
        // it is widened to long.
        long maxTimeVideoRec = timeoutMinutes * 60 * 1000;
        videoRecTimeoutTimer.schedule(videoRecTimeoutTimerTask, maxTimeVideoRec);
    }

    /**
     * Needs an earlier startVideoRecordMaxDurationTimer, because both fields are null otherwise;
     * both stop paths call it after a start.
     */
    private void stopVideoRecordMaxDurationTimer() {
        videoRecTimeoutTimerTask.cancel();
        videoRecTimeoutTimer.cancel();
        videoRecTimeoutTimerTask = null;
        videoRecTimeoutTimer = null;
    }

    /**
     * Order matters: the flags are set first, then the reference orientation is reset, logging
     * starts and the button animates. After that the recorder is prepared, and only then are the
     * delayed start and the timeout scheduled. A second press while capturing does nothing here,
     * because the button sends it to videoStopRecordingNEW.
     */
    private void videoStartRecordingNEW() {
        if (!capturingVideo) {              //first run
            capturingVideo = true;

            startButtonPressedNanoTime = System.nanoTime();  //so we can enforce the minimum recording time
            recorderStarted = false;

            useNewStartQuat();      //since we launch video = quat must be reset..

            myMainActivity.toggleLoggingToFile(true);
            toggleRecordButton(1);

                    // Unlocks the camera and sets mMediaRecorder and lastFilenameVideo;
                    // mInitSuccessful reports whether prepare() succeeded.
                    initMediaRecorder();
                    // A recorder that failed to prepare cannot start: the press is undone.
                    if (!mInitSuccessful) {
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                        capturingVideo = false;
                        myMainActivity.toggleLoggingToFile(false);
                        toggleRecordButton(0);
                        return;
                    }
                    // The timeout is scheduled at the press, so of its 300000 ms about 300000 -
                    // 1250 = 298750 ms can be video.
                    startVideoDelay = new Timer();
                    startVideoDelay.schedule(new StartVideoRecDelayedTimerTask(), 1250);

                    startVideoRecordMaxDurationTimer(5);    //value = minutes

        }
    }

    /**
     * Stop path for the button and the timeout. A stop within 3 s of the press is ignored and
     * recording goes on; for example, a press at 2.5 s leaves capturingVideo true. Sensor files
     * are cut to the same time span as the video.
     */
    private void videoStopRecordingNEW() {

        if (mMediaRecorder != null) {
            if (System.nanoTime() - startButtonPressedNanoTime >= MIN_REC_TIME_NANOS) {      //minimum recording time of 3 s, in nanoseconds
                capturingVideo = false;

                myMainActivity.toggleLoggingToFile(false);
                // Both the monotonic stamp and the wall clock are taken before stop() and
                // release(), so the time spent stopping is not counted in the span.
                long stopVideoNanoTime = System.nanoTime();
                Date endDateVideoRec = new Date(); //now

                if (startVideoDelay != null) {
                    startVideoDelay.cancel();
                }
                // stop, reset and release must come in this order for MediaRecorder; after release
                // the object cannot be used, so the field is cleared.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                chrono.stop();

                toggleRecordButton(0);
                stopVideoRecordMaxDurationTimer();

                // startTimeVideoNanoTime is set by the delayed start task, so this is the length
                // of the real video, not including the delay.
                long videoDurationNanoSec = stopVideoNanoTime - startTimeVideoNanoTime;
                // The start time is found by subtracting the duration from the end wall clock. For
                // example, 4500000000 ns / 1E06 = 4500 ms, so the start is the end time minus 4500
                // ms.
                Date startDateVideoRec = new Date(endDateVideoRec.getTime() - Math.round(videoDurationNanoSec / 1E06)); //divide by 1M to get number of miliseconds instead of nanoseconds

                startDate = startDateVideoRec;
                endDate = endDateVideoRec;
                startTime = startDate.getTime();
                endTime = endDate.getTime();

                // This path reads two entries from the list without a check, so saveDataToFile
                // must return at least two names here.
                ArrayList<String> rawDataFileNames = myMainActivity.saveDataToFile(startDateVideoRec, endDateVideoRec, stopVideoNanoTime);
                lastFilenameData0 = rawDataFileNames.get(0);
                lastFilenameData1 = rawDataFileNames.get(1);

                // Passing the same stop stamp to both saves lets the EMG and IMU files share one
                // end point.
                lastFileNameImuData = myMainActivity.saveImuDataToFile(startDateVideoRec, endDateVideoRec, stopVideoNanoTime);

                saveDataInDatabase();
            }
        }
    }

    /**
     * Stop path for onPause and connection loss. It has no minimum duration and may run before the
     * delayed start has fired. The span is measured from startTimeNanos, which is stamped by the
     * delayed start task or by videoStartCapture.
     */
    private void videoStopCapture() {
        if (mMediaRecorder != null) {
            capturingVideo = false;
            if (startVideoDelay != null) {
                startVideoDelay.cancel();
            }
            // Stamped before the recorder is stopped and released, so the slow stop work is later
            // subtracted from the wall-clock end time.
            endTimeNanos = System.nanoTime();
            // Before its delayed start the recorder holds no video: it is not stopped and the
            // recording is not saved.
            if (recorderStarted) {
                mMediaRecorder.stop();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            chrono.stop();

            myMainActivity.toggleLoggingToFile(false);


            long tempTimeNanos = System.nanoTime();
            Calendar c = Calendar.getInstance();
            endDate = new Date(c.getTimeInMillis() - Math.round((tempTimeNanos - endTimeNanos) * 1e-06));      //subtract the time passed since the recorder was stopped
            // For example, if endTimeNanos - startTimeNanos is 6000000000 ns, the start is 6000 ms
            // before endDate.
            startDate = new Date(endDate.getTime() - Math.round((endTimeNanos - startTimeNanos) / 1E06));

            startDate = new Date(startDate.getTime());
            endDate = new Date(endDate.getTime());
            startTime = startDate.getTime();
            endTime = endDate.getTime();

            //stop the timeout counter
            stopVideoRecordMaxDurationTimer();

            //change image on record button
            toggleRecordButton(0);

            // Connection-loss and pause path: it has no minimum duration and tolerates a null or
            // single-entry file list. The database row is written only when data files were
            // produced.
            if (myMainActivity != null && recorderStarted) {
                // This two-argument overload takes no nanosecond stop stamp, unlike the call in
                // videoStopRecordingNEW.
                ArrayList<String> rawDataFileNames = myMainActivity.saveDataToFile(startDate, endDate);
                if (rawDataFileNames != null) {
                    // A list that is not null must hold at least one name; a second entry is
                    // optional, and the else branch clears the old name.
                    lastFilenameData0 = rawDataFileNames.get(0);
                    if (rawDataFileNames.size() > 1) {
                        lastFilenameData1 = rawDataFileNames.get(1);
                    } else {
                        lastFilenameData1 = "";
                    }
                }

                // The IMU file is saved even when no EMG file list came back.
                lastFileNameImuData = myMainActivity.saveImuDataToFile(startDate, endDate);

                if (rawDataFileNames != null) {
                    saveDataInDatabase();
                }
            }
        }
    }

    /**
     * Fires once, 300000 ms after the press, on the daemon timer thread. Stopping it through
     * videoStopRecordingNEW keeps the normal save path, and the 3 s minimum is long past by then.
     */
    private class VideoRecMaxDurationTimer extends TimerTask {

        @Override
        public void run() {
            thisfragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStopRecordingNEW();

                    Toast.makeText(thisfragment.getActivity(), getResources().getString(R.string.toast_videorec_timeout), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * When run, it turns off file logging in the main activity from the timer thread.
     */
    private class StartRecorderTimerTask extends TimerTask {

        @Override
        public void run() {
            myMainActivity.toggleLoggingToFile(false);
        }
    }

    /**
     * Status 0 shows the idle icon and stops the animation, 1 spins the button while the delayed
     * start is pending, and 2 shows the recording icon. Any other value does nothing, and nothing
     * happens before onCreateView has set the button.
     */
    private void toggleRecordButton(int status) {
        if (status == 2) {
            if (captureVideoButton != null) {
                captureVideoButton.clearAnimation();
                // setBackground exists from API 16 on; older versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    captureVideoButton.setBackground(getResources().getDrawable(R.drawable.ic_action_video_toggle));
                } else if (Build.VERSION.SDK_INT < 16) {
                    captureVideoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_video_toggle));
                }
            }
        } else if (status == 0) {
            if (captureVideoButton != null) {
                captureVideoButton.clearAnimation();
                if (Build.VERSION.SDK_INT >= 16) {
                    captureVideoButton.setBackground(getResources().getDrawable(R.drawable.ic_action_video));
                } else if (Build.VERSION.SDK_INT < 16) {
                    captureVideoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_video));
                }
            }
        } else if (status == 1) {
            if (captureVideoButton != null) {
                captureVideoButton.startAnimation(animRotate);
            }
        }

    }

    @Override
    public void fullClockTimeSync(long time, boolean synced) {

    }

    /**
     * One row per recording. The label is fixed and one file slot is null; the times are epoch
     * milliseconds as strings, and the file names come from the last stop and the last
     * initMediaRecorder.
     */
    private void saveDataInDatabase() {
        SavedDataDbHelper dbHelper = new SavedDataDbHelper(getActivity().getApplication());

        dbHelper.saveDataItem("Test", startTime.toString(), endTime.toString(), lastFilenameData0, lastFilenameData1, null, lastFileNameImuData, lastFilenameVideo);


    }


    private Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Builds a file in a subfolder of the public movies directory, and makes that folder when it
     * is missing. Returns null when the folder cannot be made or the type is neither constant. The
     * stamp is in the default time zone with one-second resolution, so two calls in the same
     * second give the same name.
     */
    private File getOutputMediaFile(int type){
        File file = null;
        File storageDir = MyFileManager.getExternalPublicDirectory(MyFileManager.MOVIES, getActivity());

        File mediaStorageDir = new File(storageDir, "PocketLabVideo");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return file;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (type == MEDIA_TYPE_IMAGE){
            file = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            file = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return file;
    }

    /**
     * MediaRecorder needs its calls in this order: camera unlock, then setCamera, then the sources
     * before setProfile. After that come the output file and the preview surface, and prepare()
     * comes last. On failure it only clears mInitSuccessful, and the caller must release the
     * recorder.
     */
    private void initMediaRecorder() {
        // The camera must be unlocked before MediaRecorder can take it over from this process's
        // Camera object.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The high-quality profile for the chosen camera sets the container, encoders, frame size
        // and bit rates in one call.
        mMediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
        // The path is kept so the database row can point to the video.
        lastFilenameVideo = getOutputMediaFile(MEDIA_TYPE_VIDEO).toString();
        mMediaRecorder.setOutputFile(lastFilenameVideo);

        // Recording while showing the preview needs the surface of the CameraPreview that is
        // already attached.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

    /* Prepare configured MediaRecorder
    */
        mInitSuccessful = false;
        // prepare() can throw either exception; both are logged and leave mInitSuccessful false.
        try {
            mMediaRecorder.prepare();
            mInitSuccessful = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfacePreparedInSurfaceView(Surface surface) {
        if (!mInitSuccessful) {

        }
    }

    /**
     * Returns null when the camera cannot be opened, for any exception; showPreview checks for
     * null.
     */
    public static Camera getCameraInstance(int id){
        Camera c = null;
        try {
            c = Camera.open(id); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Releases any earlier camera first, so calling it again on resume does not open a camera
     * twice. It then picks the camera ID from the preference, opens it and attaches a new
     * CameraPreview to the camera_preview frame. One autofocus runs 1000 ms later. Returns whether
     * the camera opened.
     */
    public boolean showPreview(View v) {
        releaseCameraAndPreview();

        //choose the camera according to the user setting
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean frontCamera = prefs.getBoolean(getResources().getString(R.string.pref_front_or_back_camera_key), true);
        int numberOfCameras = Camera.getNumberOfCameras();
        // With one camera the ID is 0 whatever the preference says; otherwise a true preference,
        // which is also the default, picks 0 and false picks 1.
        if (numberOfCameras == 1) {
            cameraId = 0;
        } else if(frontCamera) {
            cameraId = 0;
        } else {
            cameraId = 1;
        }

        mCamera = getCameraInstance(cameraId);

        boolean result = false;
        if(mCamera != null) {
            result = true;
        }

        if(result) {
            // The preview gets the fragment as its parent, and the frame layout, so it can call
            // back here.
            mPreview = new CameraPreview(getActivity().getBaseContext(), mCamera, v);
            mPreview.setFrameLayout(cameraViewWindow);
            mPreview.setParent(this);
            // This is the same view as cameraViewWindow, because both are looked up by
            // R.id.camera_preview.
            preview = (FrameLayout) v.findViewById(R.id.camera_preview);
            preview.addView(mPreview);
            mPreview.startCameraPreview();

            mPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAutoFocus();
                }
            });

            // This autofocus runs on the timer thread, one reason doAutoFocus is synchronized.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    doAutoFocus();
                }
            };
            // A daemon timer, so this pending one-shot task does not keep the process alive.
            Timer t = new Timer(true);
            t.schedule(tt,1000l);
        }

        return result;
    }

    // Synchronized with releaseCameraAndPreview, so the timer thread never uses a camera being
    // released.
    private synchronized void doAutoFocus() {
        // thisfragment is set in the constructor; mCamera is null after a release, and then
        // nothing is done.
        if(mCamera == null || thisfragment == null) {
            return;
        }

        if(!isAutoFocusing) {
            // Only the auto focus mode supports autoFocus calls that way; in any other mode, taps
            // are ignored.
            if (!mCamera.getParameters().getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
                return;
            }

            // The flag is raised before the call so a second request before onAutoFocus is
            // skipped.
            isAutoFocusing = true;
            mCamera.autoFocus(thisfragment);
        }
    }

    @Override
    public void onAutoFocus(boolean b, Camera camera) {
        isAutoFocusing = false;     //to able autofocus again
    }

    /**
     * Stores the section number under the key msg in the arguments bundle.
     */
    public static CameraFragment newInstance(int sectionNumber) {
        CameraFragment fragment = new CameraFragment();
        Bundle b = new Bundle();
        b.putInt("msg", sectionNumber);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so values are passed
     * through newInstance and setters.
     */
    public CameraFragment() {
        //required empty constructor
        thisfragment = this;
    }

    /**
     * Wires two EMG RMS bars with channel indexes 0 and 1. A tap resets a bar's range and a long
     * press renames its channel. The record button, the IMU plot and the two FFT plots are also
     * set up here. A Redrawer repaints the IMU and FFT plots at REDRAWER_RATE; it is created
     * stopped and only starts in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_camera, container, false);

        cameraViewWindow = (FrameLayout) v.findViewById(R.id.camera_preview);

        rightGraphLinLayout = (LinearLayout) v.findViewById(R.id.right_graph_linear_layout);

        // The FFT and IMU widths are copied from rightGraphLinLayout, whose width is known only
        // after layout, so the visibility check runs on every layout change.
        v.addOnLayoutChangeListener(this);

        debugText = (TextView)v.findViewById(R.id.debug_text);

        ///// INIT EMGBAR A
        lineChannelA = new EmgRmsBar((View)v.findViewById(R.id.emg_rms_bar_plot), 0);
        lineChannelA.setControl(this);
        lineChannelA.setColor(getResources().getColor(R.color.color_emg_plot_channel_0));
        lineChannelA.initPlot();

        ///// INIT EMGBAR 2
        lineChannelB = new EmgRmsBar((View)v.findViewById(R.id.emg_rms_bar_plot_2), 1);
        lineChannelB.setControl(this);
        lineChannelB.setColor(getResources().getColor(R.color.color_emg_plot_channel_1));
        lineChannelB.initPlot();


        lineChannelA.getPlot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineChannelA.resetPlotBoundary();
            }
        });

        lineChannelA.getPlot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                renameEmgChannel(0);
                // Returning false leaves the long press unconsumed, so on release Android also
                // runs the tap handler, which resets the plot boundary.
                return false;
            }
        });

        lineChannelB.getPlot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineChannelB.resetPlotBoundary();
            }
        });

        lineChannelB.getPlot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                renameEmgChannel(1);
                return false;
            }
        });

        chrono = (Chronometer) v.findViewById(R.id.chronometer);
        //this add buttons
        captureVideoButton = (Button) v.findViewById(R.id.button_capture);
        // The button does nothing unless setMainActivity was called, a device is connected and no
        // calibration is running.
        captureVideoButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myMainActivity != null && myMainActivity.getDevice() != null && lineChannelA != null) {         //if we have activated a main activity, and we are connected, do this
                        if (!lineChannelA.isCalibrating) {      //if were not calibrating..
                            if (capturingVideo) {
                                videoStopRecordingNEW();
                            } else {
                                useNewStartQuat();
                                videoStartRecordingNEW();
                            }
                        }
                    }
                }
            }
        );

        animRotate =  AnimationUtils.loadAnimation(getActivity(),R.anim.anim_rotate);

        ///// INIT IMU BAR
        imuPlot = (ImuEmbeddedGraph)v.findViewById(R.id.imu_plot_camera);
        imuPlot.setControl(this);
        imuPlot.setTitle(getResources().getString(R.string.imu_plot_title));
        imuPlot.showLegend(true);

        setImuPlotTouchListener();

        ///// INIT FFT
        fftChannelA = (EmgFftEmbeddedGraph) v.findViewById(R.id.emg_fft_plot1);
        fftChannelA.setControl(this, 0);

        fftChannelB = (EmgFftEmbeddedGraph) v.findViewById(R.id.emg_fft_plot2);
        fftChannelB.setControl(this, 1);

        //initialize/instantiate redrawer
        redrawer = new Redrawer(Arrays.asList(new Plot[]{imuPlot, fftChannelA, fftChannelB}), REDRAWER_RATE, false);

        return v;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        checkForShowFftAndImu();
    }

    /**
     * Opens a dialog filled with the channel's current name. OK stores whatever text is entered,
     * even empty text, in the field and the bar; Cancel changes nothing.
     */
    private void renameEmgChannel(final int channel) {
        final EditText nameInput = new EditText(getActivity());
        nameInput.setText(channel == 0 ? channelName0 : channelName1);
        // The bar's title shows the new name with its next value.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_rename_channel_title)
                .setView(nameInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (channel == 0) {
                            channelName0 = nameInput.getText().toString();
                            lineChannelA.setChannelName(channelName0);
                        } else {
                            channelName1 = nameInput.getText().toString();
                            lineChannelB.setChannelName(channelName1);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /*adjust visibility c.f. user settings*/
    private void checkForShowFftAndImu() {
        // Defaults are FFT hidden and IMU shown. Both frame flags start true, so with the defaults
        // the first layout hides the FFT plots.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showFft = prefs.getBoolean(getResources().getString(R.string.pref_show_fft_key), false);
        boolean showImu = prefs.getBoolean(getResources().getString(R.string.pref_show_imu_key), true);

        // Comparing with the current flag is what stops the loop. setLayoutParams starts another
        // layout and so another call, but by then the flag already matches.
        if (showFftFrame != showFft) {
            showHideFftFrame(showFft);
        }

        if (showImuFrame != showImu) {
            showHideImuFrame(showImu);
        }

        // Re-read on each layout pass, so turning debug off simply stops setDebugText from
        // updating.
        showDebug = prefs.getBoolean(getResources().getString(R.string.pref_show_debug_key), false);
    }

    /**
     * Redrawing is paused first; any recording is then stopped, and the camera is freed for other
     * apps.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (redrawer != null) {
            redrawer.pause();
        }

        // Recording must stop before the camera is released below, so the stop without the 3 s
        // minimum is used.
        if (capturingVideo) {
            videoStopCapture();        //stop recording before the camera is released
        }

        releaseCameraAndPreview();
    }

    @Override
    public void onResume() {
        super.onResume();

        // v was set in onCreateView, which runs before onResume, so the preview is rebuilt on
        // every resume.
        showPreview(v);

        if (redrawer != null) {
            redrawer.start();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read on each resume, so a change made in settings applies when the user returns.
        accumulateAngles = prefs.getBoolean(getResources().getString(R.string.pref_show_imu_accumulated_key), true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // finish() ends the Redrawer's thread for good, unlike the pause in onPause and
        // connectionLost.
        super.onDestroy();
        if (redrawer != null) {
            redrawer.finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * A tap makes the current orientation the new zero and clears the angles saved in the sums.
     */
    private void setImuPlotTouchListener() {
        imuPlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useNewStartQuat();
                resetXYZSum();
            }
        });
    }

    /**
     * Types 0, 1 and 3 to 7 each fill their own slot; 2 and every other value share the last slot.
     * The labels run one below the type from 3 upward, so type 5 writes slot text5 with the label
     * 4:. Each call replaces only its own slot and redisplays all eight.
     */
    public void setDebugText(int type, String text) {
        if (showDebug) {
            Date time = Calendar.getInstance().getTime();

            if (type == 0){
                text1 = "\n" + "0: " +  time.toString() + "\n"+ text;
            } else if(type == 1) {
                text2 = "\n"+ "1: " + time.toString() + "\n" + text;
            } else if(type == 3) {
                text3 = "\n"+ "2: " + time.toString() + "\n"+ text;
            } else if(type == 4) {
                text4 = "\n"+ "3: " + time.toString() + "\n"+ text;
            } else if(type == 5) {
                text5 = "\n"+ "4: "  + time.toString() + "\n"+ text;
            } else if(type == 6) {
                text6 = "\n"+ "5: " + time.toString() + "\n" + text;
            } else if (type == 7) {
                text7 = "\n" + "6: " + time.toString() + "\n" + text;
            } else {
                text8 = "\n"+ "7: " + time.toString() + "\n" + text;
            }
            if (debugText != null) {
                debugText.setText(text1 + text2 + text3 + text4 + text5 + text6 + text7 + text8);
            }
        }
    }

    /* show/hide layover, such as FFT and IMU */
    private boolean showFftFrame = true;
    /**
     * These flags also decide the data work: FFT windows are only sent while showFftFrame is true,
     * and IMU samples are processed only while showImuFrame is true.
     */
    private boolean showImuFrame = true;

    /**
     * Hiding sets the width to 0, so the plots stay in the layout but take no space. Showing
     * copies the right column's current width, which is 0 before the first layout.
     */
    public void showHideFftFrame(boolean show) {
        showFftFrame = show;
        ViewGroup.LayoutParams lpFftA = fftChannelA.getLayoutParams();
        ViewGroup.LayoutParams lpFftB = fftChannelB.getLayoutParams();
        if (show) {
            lpFftA.width = rightGraphLinLayout.getWidth();
            lpFftB.width = rightGraphLinLayout.getWidth();
        } else {
            lpFftA.width = 0;
            lpFftB.width = 0;
        }
        fftChannelA.setLayoutParams(lpFftA);
        fftChannelB.setLayoutParams(lpFftB);
    }

    /**
     * Works like showHideFftFrame, for the IMU plot.
     */
    public void showHideImuFrame(boolean show) {
        showImuFrame = show;
        ViewGroup.LayoutParams lpImu = imuPlot.getLayoutParams();
        if (show) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rightGraphLinLayout.getLayoutParams();
            lpImu.width = rightGraphLinLayout.getWidth();
        } else {
            lpImu.width = 0;
        }
        imuPlot.setLayoutParams(lpImu);
    }

    /**
     * Must be called before recording or calibration; the record button checks for null, but
     * loadMvcCalibration does not.
     */
    public void setMainActivity(MainActivity mainActivityIn) {
        myMainActivity = mainActivityIn;
    }

    /**
     * Ends calibration first; toggleCalibrating sets isCalibrated true. Then only the device's
     * channel-A MVC decides: for example 1.0 counts as no MVC and sets isCalibrated false, while
     * 250.0 loads both MVCs into the bars and sets the range to 100 percent.
     */
    public void loadMvcCalibration() {
        toggleCalibrating(false);
        if (myMainActivity.getDevice() != null) {
            if ((myMainActivity.getDevice().getMvcA() > 1.0001)) {   //mvc is present
                isCalibrated = true;

                // Each value is written back to the device unchanged.
                myMainActivity.getDevice().setMvcA(myMainActivity.getDevice().getMvcA());
                myMainActivity.getDevice().setMvcB(myMainActivity.getDevice().getMvcB());

                if (lineChannelA != null) {
                    lineChannelA.setMvcValue(myMainActivity.getDevice().getMvcA());
                }
                if (lineChannelB != null) {
                    lineChannelB.setMvcValue(myMainActivity.getDevice().getMvcB());
                }

                setBarRangePercent(100);
            } else {
                isCalibrated = false;
            }
        }
    }

    /**
     * Replaces only the channel A bar; channel B is left as it is.
     */
    public void setEmgRmsBar(EmgRmsBar rmsBarIn) {
        lineChannelA = rmsBarIn;
    }

    public void resetMvcValues() {
        lineChannelA.resetLoggedMvc();
        lineChannelB.resetLoggedMvc();
    }

    /**
     * While the bars are calibrating, the record button ignores presses. The chronometer counts
     * from zero during calibration and is stopped and set back to zero afterwards. isCalibrated
     * ends true whichever value is passed.
     */
    public void toggleCalibrating(boolean isCalibratingIn) {    //see methods in emgbars
        lineChannelA.isCalibrating = isCalibratingIn;
        lineChannelB.isCalibrating = isCalibratingIn;

        if (isCalibratingIn) {
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.start();

        } else {
            chrono.stop();
            chrono.setBase(SystemClock.elapsedRealtime());
        }

        isCalibrated = true;
    }


    public double getLoggedMvcA() {
        return lineChannelA.getLoggedMvc();
    }

    public double getLoggedMvcB() {
        return lineChannelB.getLoggedMvc();
    }

    public boolean isCapturing() {
        return capturingVideo;
    }

    /**
     * Starts at once, without the 1250 ms delay, and stamps startTimeNanos for videoStopCapture.
     * If prepare() fails it returns with capturingVideo still false and logging untouched.
     */
    private void videoStartCapture() {
        initMediaRecorder();
        if (!mInitSuccessful) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            return;
        }
        // Set only after a good prepare(), so a failed setup never looks like a capture.
        capturingVideo = true;

        myMainActivity.toggleLoggingToFile(true);
        try {
            startTimeNanos = System.nanoTime();

            mMediaRecorder.start();
            recorderStarted = true;
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.start();
            toggleRecordButton(2);

            startVideoRecordMaxDurationTimer(5);

        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Count the samples since the last RMS refresh of each channel.
     */
    protected int rmsCounter0 = 0;
    protected int rmsCounter1 = 0;
    /**
     * Each RMS refresh uses 1000 samples, while refreshes come about every 500, so the windows
     * overlap by about half.
     */
    private int rmsWindow = 1000;

    /**
     * Both lists grow to lengthEmg + 1 = 1025 entries, because the add-only branch runs while the
     * size is at most 1024; fftWindow sets when the first FFT can run.
     */
    private int lengthEmg = 1024;   //FFT window
    /**
     * The counter is only raised in the else branch, so a refresh happens on the 513th sample
     * after the last reset (after 512 increments); RMS likewise refreshes every 501st sample.
     */
    private static final int FFT_UPDATE_INTERVAL = 512;
    protected int fftWindow = 1024;
    protected int fftPeriod = fftWindow;
    private static final int RMS_UPDATE_INTERVAL = 500;
    protected int fftCounter0 = 0;
    protected int fftCounter1 = 0;

    /**
     * Sliding windows of raw samples, oldest first: inData for the FFT plots and inDataRms for the
     * RMS bars.
     */
    private ArrayList<Double> inData0 = new ArrayList<Double>();
    private ArrayList<Double> inData1 = new ArrayList<Double>();
    private ArrayList<Double> inDataRms0 = new ArrayList<Double>();
    private ArrayList<Double> inDataRms1 = new ArrayList<Double>();

    private double[] fftDataTemp0;
    private double[] fftDataTemp1;
    private double[] rmsDataTemp0;
    private double[] rmsDataTemp1;

    private String doubleFormat = "%f.2";

    private double scalingFactorQuat = 57.29577950560105;   // converts radians --> degrees
    private int imuUpdateCounterLimit = 10;
    private int imuUpdateCounter = 0;
    private boolean logToFile = false;
    private boolean accumulateAngles = true;    /*when boolean = true: we accumulate angles - otherwise we display position wrt. initial start quat*/
    /**
     * The reference orientation that angles are measured from; it is taken from the first IMU
     * sample when null, and replaced by useNewStartQuat.
     */
    private double[] userResetQuat = null;
    private double[] incomingQuat;
    private double[] incomingQuatNew;
    private double qw, qx, qy, qz;
    private double x, y, z;
    private double xSum, ySum, zSum;
    private QuaternionInt32 incomingQuatInt32 = null;

    /**
     * asin limits z to ±90 degrees and the atan2 angles lose precision near there, so z is rebased
     * earlier at 70; x and y wrap at ±180, so they are rebased at 160.
     */
    private static final int LIMIT_DEG_0 = 70;         // for calculated angle
    private static final int LIMIT_DEG_1 = 160;

    private double[] lastQuat;
    private static final long ADJUST_SYNC_RECORDING_NANOS = 1080000000L;
    private static final long MIN_REC_TIME_NANOS = 3000000000L;
    /**
     * Passed to the Redrawer as its repaint rate in Hz.
     */
    private static final int REDRAWER_RATE = 10;
    private static final boolean USE_CONTAINER = false;

    /**
     * Type codes for getOutputMediaFile: 1 gives a .jpg name, 2 gives a .mp4 name.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /*
    * Interface members
    */
    public void accLateral(int value, int timestamp) {

    }

    public void accLongitudinal(int value, int timestamp) {

    }

    public void accVertical(int value, int timestamp) {

    }

    public void batteryStatus(int value, int timestamp) {

    }

    public void cUFWRevision(String revision, int timestamp) {

    }

    public void cUSerialNumber(long serialNumber, int timestamp) {

    }

    public void combinedIMU(int value0, int value1, int value2, int value3, int value4, int value5, int value6) {

    }

    /**
     * Restarts the drawing that connectionLost paused.
     */
    public void connectionCompleted() {
        //resume redrawer..
        if (redrawer != null) {
            redrawer.start();
        }
    }


    public void connectionLost() {
        // The device tells this on its own thread, so the stop is posted to the UI thread where
        // the recorder and views are used.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //stop recording if the connection to the device is lost
                if (isCapturing()) {
                    videoStopCapture();
                }

                if (redrawer != null) {
                    redrawer.pause();
                }
            }
        });
    }

    public void eCGData(int value) {

    }

    public void eCGRaw(int value, int timestamp) {

    }

    public void eCGSignalQuality(int value, int timestamp) {

    }


    /**
     * Adds one sample to both windows. A refresh is sent once a counter has reached its interval
     * and its window is full; otherwise the counter goes up by one. The RMS bar is always updated,
     * while the FFT plot only updates when it is shown.
     */
    private void addRawDataA(double value) {
        // The size check uses <=, so the list reaches 1025 entries before the oldest is removed;
        // with 1025 stored, the copy below skips the newest sample.
        if (inData0.size() <= lengthEmg) {
            inData0.add(value);
        } else {
            inData0.remove(0);
            inData0.add(value);
        }

        if (inDataRms0.size() <= rmsWindow) {
            inDataRms0.add(value);
        } else {
            inDataRms0.remove(0);
            inDataRms0.add(value);
        }

        // While the FFT is hidden the counter does not move, so the first window after showing
        // again is sent with the next sample.
        if (showFftFrame) {
            // If the interval is reached before the window is full, the counter stays at its limit
            // and each new sample tries again.
            if (fftCounter0 >= FFT_UPDATE_INTERVAL) {
                if (inData0.size() >= fftWindow) {
                    fftCounter0 = 0;

                    // The copy's length is fixed at 1024 to match fftWindow, and it takes indices
                    // 0 to 1023.
                    fftDataTemp0 = new double[1024];
                    for (int i = 0; i < 1024; i++) {
                        fftDataTemp0[i] = inData0.get(i);
                    }

                    fftChannelA.addValuesAndPlot(fftDataTemp0);
                }
            } else {
                ++fftCounter0;
            }
        }

        // The RMS copy takes indices 0 to rmsWindow - 1 of up to 1001 stored values.
        if (rmsCounter0 >= RMS_UPDATE_INTERVAL) {
            if (inDataRms0.size() >= rmsWindow) {
                rmsCounter0 = 0;

                rmsDataTemp0 = new double[rmsWindow];
                for (int i = 0; i < rmsWindow; i++) {
                    rmsDataTemp0[i] = inDataRms0.get(i);
                }

                lineChannelA.addValuesAndPlot(rmsDataTemp0);
            }
        } else {
            ++rmsCounter0;
        }
    }

    /**
     * Works like addRawDataA, for channel B's windows, counters and plots.
     */
    private void addRawDataB(double value) {

        // sliding sample window
        if (inData1.size() <= lengthEmg) {
            inData1.add(value);
        } else {
            inData1.remove(0);
            inData1.add(value);
        }

        if (inDataRms1.size() <= rmsWindow) {
            inDataRms1.add(value);
        } else {
            inDataRms1.remove(0);
            inDataRms1.add(value);
        }

        if (showFftFrame) {
            if (fftCounter1 >= FFT_UPDATE_INTERVAL) {
                if (inData1.size() >= fftWindow) {
                    fftCounter1 = 0;

                    fftDataTemp1 = new double[1024];
                    for (int i = 0; i < 1024; i++) {
                        fftDataTemp1[i] = inData1.get(i);
                    }

                    fftChannelB.addValuesAndPlot(fftDataTemp1);
                }
            } else {
                ++fftCounter1;
            }
        }

        if (rmsCounter1 >= RMS_UPDATE_INTERVAL) {
            if (inDataRms1.size() >= rmsWindow) {
                rmsCounter1 = 0;

                rmsDataTemp1 = new double[rmsWindow];
                for (int i = 0; i < rmsWindow; i++) {

                    rmsDataTemp1[i] = inDataRms1.get(i);

                }

                lineChannelB.addValuesAndPlot(rmsDataTemp1);
            }
        } else {
            ++rmsCounter1;
        }
    }

    /**
     * Feeds each value in order, so counters and windows behave as if the samples came one by one.
     */
    private void addRawDataA(double[] values) {
        for (int i = 0; i < values.length; ++i) {
            addRawDataA(values[i]);
        }
    }

    private void addRawDataB(double[] values) {
        for (int i = 0; i < values.length; ++i) {
            addRawDataB(values[i]);
        }
    }

    /**
     * The int sample is widened to double and takes the same path as the microvolt callback.
     */
    public void eMGDataA(int value) {
        addRawDataA(value);
    }

    public void eMGDataB(int value) {
        addRawDataB(value);
    }

    public void eMGRMS(int value0, int value1, int value2) {

    }

    public void eMGRawA(int value, int timestamp) {

    }

    public void eMGRawB(int value, int timestamp) {

    }

    public void eMGSignalQuality(int value, int timestamp) {

    }

    public void emgRmsA(int value, int timestamp) {

    }

    public void emgRmsB(int value, int timestamp) {

    }

    public void gyroPitch(int value, int timestamp) {

    }

    public void gyroRoll(int value, int timestamp) {

    }

    public void gyroYaw(int value, int timestamp) {

    }

    public void heartRate(int value, int timestamp) {

    }

    public void heartRateConfidence(int value, int timestamp) {

    }

    public void imuQuat(double[] quat, int timestamp) {

    }

    public void indication(int code, int timestamp) {

    }

    public void messageOverrun(int value, int timestamp) {

    }

    public void rawActivityLevel(int value, int timestamp) {

    }

    public void referenceClockTime(long time, boolean synced) {

    }

    public void referenceClockTimeSync(int status, long time) {

    }

    /**
     * The bar works out its scale factor from the MVC; nothing happens before the bar exists.
     */
    public void setMvcChA(double mvc0) {
        if (lineChannelA != null) {
            lineChannelA.calculateMvcPlotFactor(mvc0);
        }
    }

    public void setMvcChB(double mvc1) {
        if (lineChannelB != null) {
            lineChannelB.calculateMvcPlotFactor(mvc1);
        }
    }

    public void skinTemperature(int value, int timestamp) {

    }

    public void status(int code, int timestamp) {

    }

    public void emgRawAdcData(ADCData dataAdc) {

    }

    /**
     * The timestamp is not used; the sample only feeds the plots.
     */
    public void emgRawMicroVoltCalcA(double data, long time) {
          addRawDataA(data);      //as is

        if (logToFile) {

        }
    }


    public void emgRawMicroVoltCalcB(double data, long time) {
        addRawDataB(data);
        if (logToFile) {

        }
    }

    /**
     * Sets both bars to zero, resets their ranges and clears isCalibrated. The chronometer base is
     * also reset, so it reads zero but keeps running if it was started.
     */
    public void resetGraphs() {
        if (lineChannelA != null && lineChannelB != null) {
            lineChannelA.setRmsDataValue(0);
            lineChannelB.setRmsDataValue(0);
            lineChannelA.resetPlotBoundary();
            lineChannelB.resetPlotBoundary();
        }

        isCalibrated = false;
        //and timer
        if (chrono != null) {
            chrono.setBase(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Unlike resetGraphs, it has no null check, so it must be called after onCreateView.
     */
    public void resetBarRange() {
        lineChannelA.resetPlotBoundary();
        lineChannelB.resetPlotBoundary();
    }

    /**
     * Both bars get the same percentage; nothing happens before both exist.
     */
    public void setBarRangePercent(int percentMax) {
        if (lineChannelA != null && lineChannelB != null) {
            lineChannelA.setBarMaxRange(percentMax);
            lineChannelB.setBarMaxRange(percentMax);
        }
    }

    /**
     * The order matters: the preview stops before the camera is released. The holder callback is
     * removed so surface events no longer reach the preview, and the preview's camera field is
     * cleared so it cannot use a freed camera. It is safe to call twice, because each step checks
     * for null.
     */
    private synchronized void releaseCameraAndPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        if (mPreview != null) {
            mPreview.removeHolderCallback();
            mPreview.destroyDrawingCache();
            // Clears the preview's own reference to the camera before the release below.
            mPreview.mCamera = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Copies the latest normalized orientation, so later samples do not change the reference; it
     * does nothing before the first IMU sample.
     */
    public void useNewStartQuat() {
        if (lastQuat != null) {
            userResetQuat = lastQuat.clone();
        }
    }

    private void resetXYZSum() {
        xSum = 0;
        ySum = 0;
        zSum = 0;
    }

    @Override
    public void imuQuat(IMUData imuData) {
        if (showImuFrame) {
            addImuData(imuData);
        }
    }

    /**
     * Normalizes the integer quaternion and stores it as lastQuat. It then multiplies its
     * conjugate by the reference to get the rotation relative to the reference, and converts that
     * to Euler angles in degrees. When accumulating, large angles are moved into the running sums
     * before the result is plotted.
     */
    private void addImuData(IMUData imuData) {
        incomingQuatInt32 = imuData.quaternion;
        incomingQuat = new double[4];
        incomingQuat[0] = incomingQuatInt32.w;
        incomingQuat[1] = incomingQuatInt32.x;
        incomingQuat[2] = incomingQuatInt32.y;
        incomingQuat[3] = incomingQuatInt32.z;
        // The components arrive as integers, so normalizing is needed before the conjugate can
        // serve as the inverse.
        incomingQuat = Quaternion.normalize(incomingQuat);
        // Saved before the conjugation below, so useNewStartQuat stores the real orientation.
        lastQuat = incomingQuat.clone();

        // The first sample becomes the reference, so the first angles plotted are all zero.
        if (userResetQuat == null) {
            userResetQuat = incomingQuat.clone();
        }

        // conjugate of the incoming quaternion
        incomingQuat[1] = -incomingQuat[1];
        incomingQuat[2] = -incomingQuat[2];
        incomingQuat[3] = -incomingQuat[3];


        // For unit quaternions the conjugate is the inverse. When the incoming orientation equals
        // the reference, the product is (1, 0, 0, 0).
        incomingQuatNew = Quaternion.multiplicate(incomingQuat, userResetQuat);


        // Normalizing again removes rounding drift from the multiplication before the angle
        // formulas.
        incomingQuatNew = Quaternion.normalize(incomingQuatNew);        // normalized here after multiplication
        // For the identity (1, 0, 0, 0): x = atan2(0, 1) = 0, y = 0, z = asin(0) = 0.
        qw = incomingQuatNew[0];
        qx = incomingQuatNew[1];
        qy = incomingQuatNew[2];
        qz = incomingQuatNew[3];

        /* quaternion to euler angles, in degrees */
        x = Math.atan2(2 * qx * qw - 2 * qy * qz, 1 - 2 * qx * qx - 2 * qz * qz) * scalingFactorQuat;
        y = Math.atan2(2 * qy * qw - 2 * qx * qz, 1 - 2 * qy * qy - 2 * qz * qz) * scalingFactorQuat;
        z = Math.asin(2 * qx * qy + 2 * qz * qw) * scalingFactorQuat;

        // When a limit is passed, the current angles go into the sums and the reference moves to
        // this sample, so later relative angles start near zero and the plot stays continuous. For
        // example, x at 165 gives xSum 165 and a plotted 165; if the next sample turns 2 degrees
        // further from the new reference, the plot shows 167.
        if (accumulateAngles) {
            if (Math.abs(z) > LIMIT_DEG_0) {
                //if out of bounds accumulate current
                useNewStartQuat();
                xSum += x;
                ySum += y;
                zSum += z;

                x = 0;
                y = 0;
                z = 0;
            } else if (Math.abs(x) > LIMIT_DEG_1 || Math.abs(y) > LIMIT_DEG_1) {
                //if out of bounds accumulate current
                useNewStartQuat();
                xSum += x;
                ySum += y;
                zSum += z;

                x = 0;
                y = 0;
                z = 0;
            }
            // Without an overflow the sums are simply added, so the plotted angle is the saved
            // part plus the angle from the current reference.
            x += xSum;
            y += ySum;
            z += zSum;
        }
        // Plots the relative angles, or with accumulation on, the sums plus the relative angles.
        imuPlot.addData(x, y, z);
    }

}
