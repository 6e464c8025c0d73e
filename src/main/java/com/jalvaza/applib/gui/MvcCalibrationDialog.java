/*
 * Shows a modal dialog that plots two channels of noise-subtracted EMG RMS values and turns the
 * peak of each channel into calibration values. As a device listener, only emgRmsA and emgRmsB
 * act: each appends a sample to its rolling series of lengthPlot points and redraws the plot while
 * addData is true. showDialog must run first, because it creates the plot and the series these
 * callbacks use; until then the series are null and samples are ignored. Restart zeroes both
 * series and starts a 20 s timer whose task clears addData, which freezes the plot. Save sends the
 * maximum of each series to the receiver registered with addMvcCalibrationReceiver, and Cancel or
 * Save stop any timer and close the dialog.
 */
package com.jalvaza.applib.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.jalvaza.applib.R;
import com.jalvaza.applib.drivers.InternalNoiseSubtraction;
import com.jalvaza.applib.drivers.MvcCalibrationReceiver;
import com.jalvaza.applib.plottools.PlotStyler;

import java.util.Timer;
import java.util.TimerTask;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

public class MvcCalibrationDialog implements NeckSensorDeviceListener {

    Context context;



    private int channel;
    /**
     * Multiplier applied to the noise-subtracted RMS before emgRmsA and emgRmsB plot it; at its
     * default of 1 the value is plotted unchanged.
     */
    private double factorMvcPlotA = 1;
    private double factorMvcPlotB = 1;

    /**
     * Read only when showDialog builds the dialog, so setTitle must come before showDialog to take
     * effect.
     */
    private String title = "Dialog";

    /**
     * Gets the result when Save is tapped; with a single slot, a second addMvcCalibrationReceiver
     * call replaces the first receiver.
     */
    MvcCalibrationReceiver receiver = null;

    public MvcCalibrationDialog(Context contextIn) {
        context = contextIn;
        receiver = null;

    }

    public void setTitle(String titleIn){
        title = titleIn;
    }

    public void addMvcCalibrationReceiver(MvcCalibrationReceiver addedReceiver) {
        receiver = addedReceiver;
    }

    /**
     * Each call builds a new Dialog and new series and replaces the references that the RMS
     * callbacks write to.
     */
    public void showDialog() {

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.mvc_calibration_dialog);
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);

        // The colors are read before initPlot because addSeries passes them to the line
        // formatters.
        colorA = context.getResources().getColor(R.color.color_emg_plot_channel_0);
        colorB = context.getResources().getColor(R.color.color_emg_plot_channel_1);

        myPlot = (XYPlot) dialog.findViewById(R.id.emg_rms_dialog_plot);
        myPlot = PlotStyler.stylePlot(myPlot,-1);

        // Must follow the assignment of myPlot and the colors, since addSeries adds its series to
        // myPlot in those colors.
        initPlot();

        Button cancel = (Button) dialog.findViewById(R.id.button_cancel_calibration);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel calibration
                if (timeCalib != null)
                    timeCalib.cancel();
                dialog.dismiss();
            }
        });

        Button restart = (Button) dialog.findViewById(R.id.button_restart_calibration);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addData is false only after the timer task has run, so timeCalib is non-null
                // here. The else branch covers the first start, when no timer exists yet, and a
                // restart during a running window.
                if (!addData) {
                    populateSeriesWithNullValues();
                    // Set before the new timer starts, so samples flow again for the whole new 20
                    // s window.
                    addData = true;
                    // The ended timer still holds its thread until cancelled.
                    timeCalib.cancel();
                    startTimer();
                }
                else {
                    //restart showing the plot
                    populateSeriesWithNullValues();
                    if (timeCalib != null)
                        timeCalib.cancel();
                    startTimer();
                }

            }
        });

        Button save = (Button) dialog.findViewById(R.id.button_save_calibration);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both peaks start at zero, so a channel whose samples are all zero or negative
                // reports 0. intValue truncates, so peaks of 312.7 and 95.2 give {312, 95}.
                int[] calibrationValues = {0, 0};

                // Indexes 0 to lengthPlot - 1 exist because addSeries fills each series with
                // lengthPlot points and the RMS callbacks keep it at that size.
                for (int i = 0; i < lengthPlot; i++) {
                    if (seriesA.getY(i).intValue() > calibrationValues[0])
                        calibrationValues[0] = seriesA.getY(i).intValue();

                    if (seriesB.getY(i).intValue() > calibrationValues[1])
                        calibrationValues[1] = seriesB.getY(i).intValue();

                }
                // Index 0 holds channel A's peak and index 1 holds channel B's.
                receiver.mvcCalibrationComplete(calibrationValues);
                if (timeCalib != null)
                    timeCalib.cancel();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Marks the end of the recording window. It only flips addData, so the data on screen stays
     * available for Save.
     */
    private class MvcCalibTimerTask extends TimerTask {
        public MvcCalibTimerTask() {
        }

        @Override
        public void run() {
            addData = false;
        }
    }

    private TimerTask timerTask = null;
    private Timer timeCalib = null;

    /**
     * Shared by the timer thread and the RMS callbacks; while true, samples enter the series. It
     * starts true and nothing clears it until Restart has started a timer.
     */
    private boolean addData = true;
    private void startTimer() {


        timeCalib = new Timer();
        timerTask = new MvcCalibTimerTask();
        // The delay is in milliseconds, so 20000 gives a 20 s window.
        timeCalib.schedule(timerTask, 20000);
    }


    private XYPlot myPlot = null;
    /**
     * Points per series, used by the zero fill, the rolling trim in the RMS callbacks and the Save
     * scan.
     */
    private int lengthPlot = 200;
    private SimpleXYSeries seriesA, seriesB;

    private Dialog dialog;
    private int colorA, colorB;

    private void initPlot() {
        addSeries();
    }

    /**
     * With useImplicitXVals each point is plotted at its index, which is why the points can be
     * added with null x values.
     */
    private void addSeries() {
        seriesA = new SimpleXYSeries(
                context.getResources().getString(R.string.plot_rms_legend_ch_a));
        seriesA.useImplicitXVals();
        seriesB = new SimpleXYSeries(
                context.getResources().getString(R.string.plot_rms_legend_ch_b));
        seriesB.useImplicitXVals();

        myPlot.addSeries(seriesA, new LineAndPointFormatter(
                colorA, null, null, null));
        myPlot.addSeries(seriesB, new LineAndPointFormatter(
                colorB, null, null, null));

        populateSeriesWithNullValues();
    }

    /**
     * Resets a series to lengthPlot zeros whatever it held, up to lengthPlot points.
     */
    private void populateSeriesWithNullValues() {
        // On an empty series nothing is removed, so 200 passes add 200 zeros. On a full series of
        // 200, each pass removes the oldest point and appends a zero, so after 200 passes every
        // point is zero.
        for (int i = 0; i < lengthPlot; i++) {
            if (seriesA.size() > i)
                seriesA.removeFirst();
            if (seriesB.size() > i)
                seriesB.removeFirst();

            seriesA.addLast(null, 0.0);
            seriesB.addLast(null, 0.0);
        }
    }


    /**
     * Of the listener callbacks, only emgRmsA and emgRmsB act; every other one ignores its data.
     */
    @Override
    public void cUSerialNumber(long value, int timestamp) {

    }

    @Override
    public void cUFWRevision(String value, int timestamp) {

    }

    @Override
    public void batteryStatus(int value, int timestamp) {

    }

    @Override
    public void indication(int value, int timestamp) {

    }

    @Override
    public void status(int value, int timestamp) {

    }

    @Override
    public void messageOverrun(int value, int timestamp) {

    }

    @Override
    public void referenceClockTime(long value, boolean seconds) {

    }

    @Override
    public void fullClockTimeSync(long value, boolean seconds) {

    }

    @Override
    public void heartRate(int value, int timestamp) {

    }

    @Override
    public void heartRateConfidence(int value, int timestamp) {

    }

    @Override
    public void eCGData(int value) {

    }

    @Override
    public void eCGSignalQuality(int value, int timestamp) {

    }

    @Override
    public void eCGRaw(int value, int timestamp) {

    }

    @Override
    public void eMGDataA(int value) {

    }

    @Override
    public void eMGRawA(int value, int timestamp) {

    }

    @Override
    public void eMGDataB(int value) {

    }

    @Override
    public void eMGRawB(int value, int timestamp) {

    }

    @Override
    public void eMGSignalQuality(int value, int timestamp) {

    }

    @Override
    public void eMGRMS(int channelA, int channelB, int timestamp) {

    }

    @Override
    public void emgRmsA(int channelA, int timestamp) {
        // Trims once lengthPlot points are held, so the series settles at lengthPlot points: each
        // sample then removes one and adds one.
        if (addData &&(seriesA != null)) {
            if (seriesA.size() >= lengthPlot) {
                seriesA.removeFirst();
            }

            // Passes 0 as the channel index for A; emgRmsB passes 1.
            int customSubtractedRmsValue = InternalNoiseSubtraction.subtractNoiseChannel(0, channelA);

            seriesA.addLast(null, customSubtractedRmsValue*factorMvcPlotA);
            //todo: check status of plot
            myPlot.redraw();
        }
    }

    @Override
    public void emgRmsB(int channelB, int timestamp) {

        // Follows the same steps as emgRmsA, but on seriesB with noise channel index 1.
        if (addData &&(seriesB != null)) {
            if (seriesB.size() >= lengthPlot) {
                seriesB.removeFirst();
            }

            int customSubtractedRmsValue = InternalNoiseSubtraction.subtractNoiseChannel(1, channelB);
            seriesB.addLast(null, customSubtractedRmsValue * factorMvcPlotA);

            // Every sample of either channel redraws the whole plot.
            myPlot.redraw();

        }
    }

    @Override
    public void gyroPitch(int value, int timestamp) {

    }

    @Override
    public void gyroRoll(int value, int timestamp) {

    }

    @Override
    public void gyroYaw(int value, int timestamp) {

    }

    @Override
    public void accLateral(int value, int timestamp) {

    }

    @Override
    public void accLongitudinal(int value, int timestamp) {

    }

    @Override
    public void accVertical(int value, int timestamp) {

    }

    @Override
    public void rawActivityLevel(int value, int timestamp) {

    }

    @Override
    public void combinedIMU(int accLat, int accLon, int accVert, int gyroPitch, int gyroRoll, int gyroYaw, int timestamp) {

    }

    @Override
    public void imuQuat(double[] quat, int timestamp) {

    }

    @Override
    public void skinTemperature(int value, int timestamp) {

    }

    @Override
    public void connectionLost() {

    }

    @Override
    public void referenceClockTimeSync(int timeSyncSeqNum, long time_ms) {

    }

    @Override
    public void setMvcChA(double mvcChA) {

    }

    @Override
    public void setMvcChB(double mvcChB) {

    }

    @Override
    public void emgRawAdcData(ADCData dataADC) {

    }

    @Override
    public void emgRawMicroVoltCalcA(double microVolt, long timeStamp) {

    }

    @Override
    public void emgRawMicroVoltCalcB(double microVolt, long timeStamp) {

    }

    @Override
    public void imuQuat(IMUData data) {

    }
}
