package com.jalvaza.applib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the saved recordings. Each row of the table "entry" holds one recording: a comment,
 * start and end time (ms since the epoch, as text) and the paths of its data and video files.
 * Rows are listed newest first by entryid, which holds the start time.
 */
public class SavedDataDbHelper extends SQLiteOpenHelper {

    /** Database file name */
    private static final String DATABASE_NAME = "SavedData.db";

    /** Database version, to be raised when the schema changes */
    private static final int DATABASE_VERSION = 1;

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE entry ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "entryid INTEGER,"
                    + "comment TEXT,"
                    + "startdate TEXT,"
                    + "enddate TEXT,"
                    + "rawdata0 TEXT,"
                    + "rawdata1 TEXT,"
                    + "rmsdata TEXT,"
                    + "imudata TEXT,"
                    + "videofile TEXT)";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS entry";

    /**
     * Constructor
     *
     * @param context Context, e.g. the application
     */
    public SavedDataDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * The saved rows are dropped and the table is made again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Stores one recording as a new row. Paths may be null for files that were not written.
     *
     * @param comment   Comment shown for the recording
     * @param startDate Start time in ms, as text
     * @param endDate   End time in ms, as text
     * @param rawData0  Path of the raw EMG file, channel 0
     * @param rawData1  Path of the raw EMG file, channel 1
     * @param rmsData   Path of the RMS file
     * @param imuData   Path of the IMU file
     * @param videoFile Path of the video file
     */
    public void saveDataItem(String comment, String startDate, String endDate, String rawData0,
                             String rawData1, String rmsData, String imuData, String videoFile) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The start time orders the rows, newest first.
        values.put("entryid", startDate);
        values.put("comment", comment);
        values.put("startdate", startDate);
        values.put("enddate", endDate);
        values.put("rawdata0", rawData0);
        values.put("rawdata1", rawData1);
        values.put("rmsdata", rmsData);
        values.put("imudata", imuData);
        values.put("videofile", videoFile);

        db.insert("entry", null, values);
        db.close();
    }
}
