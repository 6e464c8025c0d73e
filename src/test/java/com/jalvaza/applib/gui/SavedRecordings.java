/*
 * Test helper for the saved-recordings screen: writes recordings as the end of a capture does
 * (SensorFileLogger files and a SavedDataDbHelper row) and plays a person's taps on the list,
 * menu and dialogs.
 */
package com.jalvaza.applib.gui;

import android.content.Context;

import com.jalvaza.applib.database.SavedDataDbHelper;
import com.jalvaza.applib.files.MyFileManager;
import com.jalvaza.applib.files.SensorFileLogger;
import com.jalvaza.lommelabben.R;
import com.jalvaza.stubs.AppHost;


import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.QuaternionInt32;

import org.robolectric.shadows.ShadowPausedAsyncTask;

final class SavedRecordings {

    /** One saved recording: start (ms) and its files */
    static final class Recording {
        long start;
        int seconds;
        String raw0, raw1, imu, video;
    }

    private SavedRecordings() {
    }

    /** EMG samples (µV) at ms t: whole numbers, so an export shows them exactly */
    static int emg0(int t) {
        return t % 200 - 100;
    }

    static int emg1(int t) {
        return 2 * (t % 50 - 25);
    }

    /**
     * Writes EMG at 1 ms and IMU quaternions (a slow turn about z) at 20 ms for the given seconds,
     * an empty video file, and the database row.
     */
    static Recording write(Context context, int year, int month, int day, int hour, int minute,
                           int seconds, int mvcA, int mvcB) throws IOException {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        Recording r = new Recording();
        r.start = calendar.getTimeInMillis();
        r.seconds = seconds;
        String stamp = String.format("%04d%02d%02d_%02d%02d00", year, month, day, hour, minute);
        File data = new File(MyFileManager.getExternalPublicDirectory(MyFileManager.DOCUMENTS, context), "PocketLabData");
        File movies = MyFileManager.getExternalPublicDirectory(MyFileManager.MOVIES, context);
        data.mkdirs();
        r.raw0 = new File(data, SensorFileLogger.FILE_NAME_RAW_0 + "_" + stamp + ".txt").getPath();
        r.raw1 = new File(data, SensorFileLogger.FILE_NAME_RAW_1 + "_" + stamp + ".txt").getPath();
        r.imu = new File(data, SensorFileLogger.FILE_NAME_IMU_QUAT + "_" + stamp + ".txt").getPath();
        r.video = new File(movies, "VID_" + stamp + ".mp4").getPath();

        SensorFileLogger logger0 = new SensorFileLogger(SensorFileLogger.DATA_TYPE_EMG_RAW_0, context);
        SensorFileLogger logger1 = new SensorFileLogger(SensorFileLogger.DATA_TYPE_EMG_RAW_1, context);
        SensorFileLogger loggerImu = new SensorFileLogger(SensorFileLogger.DATA_TYPE_IMU_QUAT, context);
        int end = seconds * 1000;
        for (int t = 0; t <= end; t++) {
            logger0.addData(t, emg0(t));
            logger1.addData(t, emg1(t));
            if (t % 20 == 0) {
                double half = 0.5 * Math.toRadians(10.0 * t / 1000);
                IMUData imu = new IMUData();
                imu.time = t;
                imu.hasQuaternion = true;
                imu.quaternion = new QuaternionInt32((int) (Math.cos(half) * (1 << 30)), 0, 0,
                        (int) (Math.sin(half) * (1 << 30)));
                loggerImu.addData(imu);
            }
        }
        // The loggers write in an AsyncTask: here on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            writeLog(logger0, r.raw0, mvcA, end);
            writeLog(logger1, r.raw1, mvcB, end);
            writeLog(loggerImu, r.imu, 0, end);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        new File(r.video).createNewFile();
        new SavedDataDbHelper(context).saveDataItem("Test", Long.toString(r.start),
                Long.toString(r.start + end), r.raw0, r.raw1, null, r.imu, r.video);
        return r;
    }

    private static void writeLog(SensorFileLogger logger, String path, int mvc, int end) {
        logger.setFilePath(path);
        logger.setMvcValue(mvc);
        logger.writeDataToFile(0, end, null);
    }

    /** Cancels the opening paired-sensor dialog: the saved recordings need no sensor. */
    static void cancelSensorDialog(AppHost host) {
        AppHost.openDialog().findViewById(R.id.dialog_cancel_connect).performClick();
        host.idle();
    }
}
