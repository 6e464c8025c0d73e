/*
 * Buffers timestamped sensor samples in memory, either single raw EMG values or IMU quaternions,
 * and writes a chosen time window of them to a text file on a background AsyncTask. The format is
 * a header line "0 <mvc>" followed by one line per sample: seconds since the window start, then
 * the value or values. All parts are separated by single spaces and use German decimal commas. A
 * caller constructs the logger with a data type, feeds addData, sets the file path and MVC value,
 * then calls writeDataToFile. readData parses such a file back into rows of doubles.
 */
package com.jalvaza.applib.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvaza.applib.imu.Quaternion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import jalvaza.common.protocol.ADCDataRMS;
import jalvaza.common.protocol.IMUData;

public class SensorFileLogger {

    public static final int DATA_TYPE_EMG_RAW_0 = 0;
    public static final int DATA_TYPE_EMG_RAW_1 = 1;
    public static final int DATA_TYPE_EMG_RMS_0 = 2;
    public static final int DATA_TYPE_EMG_RMS_1 = 3;
    public static final int DATA_TYPE_IMU_QUAT = 4;
    public static final int DATA_TYPE_IMU_ACC = 5;

    // File Names
    public static final String FILE_NAME_RAW_0 = "Raw_EMG_data_ch0";
    public static final String FILE_NAME_RAW_1 = "Raw_EMG_data_ch1";
    public static final String FILE_NAME_RMS_0 = "RMS_EMG_data_ch0";
    public static final String FILE_NAME_RMS_1 = "RMS_EMG_data_ch1";
    public static final String FILE_NAME_IMU_QUAT = "IMU_quat_data";
    public static final String FILE_NAME_IMU_ACC = "IMU_acc_data";

    // Variables for file storage
    private int dataType = -1;
    /**
     * This list is parallel to rawData or imuQuats: index i in both lists belongs to the same
     * sample, and the writer relies on that.
     */
    private ArrayList<Long> timestampArrayList = null;
    private ArrayList<Double> rawData = null;
    /**
     * Each entry holds four values in the order w, x, y, z.
     */
    private ArrayList<double[]> imuQuats = null;
    private File file = null;
    private OutputStreamWriter osw = null;
    private BufferedWriter bw = null;
    private String filePath =  null;
    /**
     * This value is written into the header line and read back by readData into ret[1][0].
     */
    private int mvcCalibrationValue = 0;
    private ProgressDialog waitDialog = null;

    /**
     * Leaves every list null, so only readData, which uses none of the fields, is usable on such
     * an instance.
     */
    public SensorFileLogger(){
    }

    /**
     * Only EMG_RAW_0 and EMG_RAW_1 get rawData, and only IMU_QUAT gets imuQuats. This decides
     * which addData overload fits the instance.
     */
    public SensorFileLogger(int dataTypeIn, Context context){
        this.dataType = dataTypeIn;
        timestampArrayList = new ArrayList<>();

        switch (this.dataType){
            case DATA_TYPE_EMG_RAW_0:
                rawData = new ArrayList<>();
                break;
            case DATA_TYPE_EMG_RAW_1:
                rawData = new ArrayList<>();
                break;
            case DATA_TYPE_IMU_QUAT:
                imuQuats = new ArrayList<>();
                break;
        }
    }

    /**
     * The value is copied into the task when writeDataToFile runs, so it must be set before that
     * call.
     */
    public void setMvcValue(int mvcCalibIn){
        this.mvcCalibrationValue = mvcCalibIn;
    }



    public void setFilePath(String filePathIn){
        this.filePath = filePathIn;
    }

    public String getAbsoluteFilePath(){
        return this.filePath;
    }

    /**
     * Returns at once; the file is written on the AsyncTask. The window is inclusive and in
     * milliseconds. For example, start 1000 and end 5000 keep a sample at 3500, which is written
     * as 2,500 seconds.
     */
    public void writeDataToFile(long startTimeMs, long endTimeMs, ProgressDialog waitDialogIn){
        this.waitDialog = waitDialogIn;
        long[] params = {startTimeMs,endTimeMs};
        SaveDataToFileAsyncTask saveDataToFileAsyncTask = new SaveDataToFileAsyncTask();
        saveDataToFileAsyncTask.setMvc(mvcCalibrationValue);
        saveDataToFileAsyncTask.execute(params);
    }
    /**
     * Samples without a quaternion are skipped entirely, so the timestamp list stays aligned with
     * imuQuats.
     */
    public void addData(IMUData imuData){
        if (imuData.hasQuaternion){
            timestampArrayList.add((long) imuData.time);
            imuQuats.add(new double[]{imuData.quaternion.w,imuData.quaternion.x,imuData.quaternion.y,imuData.quaternion.z});
        }
    }
    /**
     * Meant for the raw EMG types, whose constructor created rawData.
     */
    public void addData(long timeStamp, double data){
        timestampArrayList.add(timeStamp);
        rawData.add(data);
    }
    public void addData(ADCDataRMS adcdata){

    }


    /**
     * Each row of the result is one column of the file. Row 0 holds times relative to the first
     * sample, and rows 1 to 4 hold the value or the normalized w, x, y, z. Column 0 is reserved:
     * ret[0][0] is 0 and ret[1][0] is the MVC value from the header. When the file can't be opened
     * or read, the exception is printed and null is returned.
     */
    public double[][] readData(int dataTypeIn, String filePath){
        double[][] ret = null;
        BufferedReader br = null;
        //Methode zum Einlesen der Daten aus einer Datei, an dem übergebenen dataType angepasst
        try{
            ArrayList<Double> timeStamps = new ArrayList<>();
            ArrayList<Double> dataValuesRaw = new ArrayList<>();
            ArrayList<double[]> dataValuesImuQuat = new ArrayList<>();
            int lineCtr = 0;
            FileReader fr = new FileReader(new File(filePath));
            br = new BufferedReader(fr);
            String line = br.readLine();
            // The header is "0 <mvc>", so everything after the first blank is the MVC integer.
            int firstBlank = line.indexOf(" ");
            int mvcValueRead = 0;
            mvcValueRead = Integer.valueOf(line.substring(firstBlank + 1));
            line = br.readLine();

            while (line != null){
                lineCtr++;
                firstBlank = line.indexOf(" ");
                // The text before the first blank is the time. Commas become dots so
                // Double.valueOf accepts the German-formatted output, e.g. "2,500" becomes 2.5.
                timeStamps.add(Double.valueOf(line.substring(0,firstBlank).replace(",",".")));
                switch (dataTypeIn) {
                    case DATA_TYPE_EMG_RAW_0:
                        dataValuesRaw.add(Double.valueOf(line.substring(firstBlank + 1).replace(",",".")));
                        break;
                    case DATA_TYPE_EMG_RAW_1:
                        dataValuesRaw.add(Double.valueOf(line.substring(firstBlank + 1).replace(",",".")));
                        break;
                    case DATA_TYPE_IMU_QUAT:
                        double[] temp = new double[4];
                        firstBlank = line.indexOf(" ");
                        // Each later blank is searched for in the rest of the line and then
                        // shifted back by its start offset. For "0,1 1,0 0,0 0,0 0,0" the blanks
                        // sit at 3, 7, 11 and 15.
                        int secondBlank = firstBlank + 1 + line.substring(firstBlank + 1).indexOf(" ");
                        int thirdBlank = secondBlank + 1 + line.substring(secondBlank + 1).indexOf(" ");
                        int fourthBlank = thirdBlank + 1 + line.substring(thirdBlank + 1).indexOf(" ");
                        temp[0] = Double.valueOf(line.substring(firstBlank + 1,secondBlank).replace(",","."));
                        temp[1] = Double.valueOf(line.substring(secondBlank + 1,thirdBlank).replace(",","."));
                        temp[2] = Double.valueOf(line.substring(thirdBlank + 1,fourthBlank).replace(",","."));
                        temp[3] = Double.valueOf(line.substring(fourthBlank + 1).replace(",","."));
                        dataValuesImuQuat.add(temp);
                        break;
                }
                line = br.readLine();
            }

            switch (dataTypeIn) {
                case DATA_TYPE_EMG_RAW_0:
                    // One extra column is reserved for the time origin and MVC value, hence
                    // lineCtr + 1.
                    ret = new double[2][lineCtr + 1];
                    break;
                case DATA_TYPE_EMG_RAW_1:
                    ret = new double[2][lineCtr + 1];
                    break;
                case DATA_TYPE_IMU_QUAT:
                    ret = new double[5][lineCtr + 1];
                    break;
            }

            // A file holding only the header gives just the reserved column.
            double timeStamp0 = timeStamps.isEmpty() ? 0 : timeStamps.get(0);
            ret[0][0] = 0;
            ret[1][0] = mvcValueRead;

            for (int i = 0; i < timeStamps.size(); i++){
                // This shifts the times so the first sample lands at 0: file times 0.1 and 0.2
                // become 0.0 and 0.1.
                ret[0][i + 1] = timeStamps.get(i) - timeStamp0;
                switch (dataTypeIn) {
                    case DATA_TYPE_EMG_RAW_0:
                        ret[1][i + 1] = dataValuesRaw.get(i);
                        break;
                    case DATA_TYPE_EMG_RAW_1:
                        ret[1][i + 1] = dataValuesRaw.get(i);
                        break;
                    case DATA_TYPE_IMU_QUAT:
                        // Quaternions are normalized here; the stored values were rounded to three
                        // decimals when written.
                        double[] nQuat = Quaternion.normalize(new double[]{dataValuesImuQuat.get(i)[0],
                                dataValuesImuQuat.get(i)[1],
                                dataValuesImuQuat.get(i)[2],
                                dataValuesImuQuat.get(i)[3]});
                        ret[1][i + 1] = nQuat[0];
                        ret[2][i + 1] = nQuat[1];
                        ret[3][i + 1] = nQuat[2];
                        ret[4][i + 1] = nQuat[3];
                        break;
                }


            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            // Closed on every path, also when a line can't be read or parsed.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
    /**
     * Runs off the UI thread and uses the outer logger's fields: dataType, filePath, the sample
     * lists and waitDialog.
     */
    private class SaveDataToFileAsyncTask extends AsyncTask<long[], Void, Void> {
        private int saveMvcValue = 0;
        public void setMvc(int mvcCalibIn){
            this.saveMvcValue = mvcCalibIn;
        }
        @Override
        protected Void doInBackground(long[]... params) {
            try {
                long[] data = params[0];
                long startTime = data[0];
                long endTime = data[1];
                long tempTimeStamp;
                double[] tempQuat;
                // FileOutputStream without append mode truncates, so an existing file at filePath
                // is overwritten.
                file = new File(filePath);
                osw = new  OutputStreamWriter(new FileOutputStream(file),"UTF-8");
                bw = new BufferedWriter(osw);
                // The leading "0" is only a placeholder so the header has the same two-field shape
                // that readData splits at its first blank.
                bw.append("0"+ " " + Integer.toString(saveMvcValue) + "\n");
                for (int i = 0; i < timestampArrayList.size(); i++){
                    tempTimeStamp = timestampArrayList.get(i);
                    // Both bounds are inclusive, and samples outside the window are dropped.
                    if (tempTimeStamp >= startTime && tempTimeStamp <= endTime){
                        // This converts milliseconds to seconds relative to startTime.
                        // Locale.GERMANY prints a decimal comma, e.g. 2500 ms becomes "2,500".
                        bw.append(String.format(Locale.GERMANY, "%.3f", (tempTimeStamp - startTime)*0.001));
                        switch (dataType) {
                            case DATA_TYPE_EMG_RAW_0:
                                bw.append(" " + String.format(Locale.GERMANY,"%.3f",rawData.get(i)) + "\n");
                                break;
                            case DATA_TYPE_EMG_RAW_1:
                                bw.append(" " + String.format(Locale.GERMANY,"%.3f",rawData.get(i)) + "\n");
                                break;
                            case DATA_TYPE_IMU_QUAT:
                                tempQuat = imuQuats.get(i);
                                bw.append(" " + String.format(Locale.GERMANY, "%.3f",tempQuat[0])
                                        + " " + String.format(Locale.GERMANY,"%.3f",tempQuat[1])
                                        + " " + String.format(Locale.GERMANY,"%.3f",tempQuat[2])
                                        + " " + String.format(Locale.GERMANY,"%.3f",tempQuat[3])
                                        + "\n");
                                break;
                        }
                    }
                }
                bw.flush();
                bw.close();
                // The dialog is dismissed only after a successful close; after an IOException it
                // stays open.
                if (waitDialog != null) waitDialog.dismiss();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
