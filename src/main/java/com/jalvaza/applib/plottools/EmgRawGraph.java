/*
 * Shows two scrolling line traces of raw EMG microvolt samples, one per channel, inside a fragment
 * that listens to the sensor device. onCreateView builds and styles the plot, then creates both
 * series and fills them with zeros. Until then the series fields are null and incoming samples are
 * ignored. Only the two microvolt callbacks use their input: each keeps one sample in twenty,
 * appends it and trims the oldest point, and only channel A's callback redraws the plot.
 */
package com.jalvaza.applib.plottools;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.jalvaza.applib.R;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

public class EmgRawGraph extends Fragment implements NeckSensorDeviceListener {

    private XYPlot plot = null;
    private SimpleXYSeries seriesA;
    private SimpleXYSeries seriesB;
    /**
     * Number of zero points each series starts with. A series is trimmed only once it exceeds
     * this, so a full series holds lengthPlot + 1 points: 500 seeded, the first append makes 501,
     * and each later append is paired with a removal.
     */
    private int lengthPlot = 500;

    private double factorMvcPlotA = 1;
    private double factorMvcPlotB = 1;

    private int channel;
    private int colorA;
    private int colorB;

    // drop count to limit the plot update
    private int dropCountRawA = 0;
    private int dropCountRawB = 0;

    // refresh rate also drop mechanism
    private static final int DROP_COUNT = 19;
    private static final int REFRESH_RATE = 20;  // refresh plot every 20th added value
    /**
     * Advanced only by channel A's callback and only for plotted samples, so one redraw happens
     * per 20 × 20 = 400 incoming channel A samples.
     */
    private int refreshRateCounter = 0;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static EmgRawGraph newInstance(int sectionNumber) {
        // Stores the section number in the arguments bundle under the key "msg", which Android
        // keeps when it re-creates the fragment through the empty constructor.
        EmgRawGraph fragment = new EmgRawGraph();
        Bundle b = new Bundle();
        b.putInt("msg", sectionNumber);
        fragment.setArguments(b);
        return fragment;
    }

    public EmgRawGraph() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // show the action bar
        getActivity().getActionBar().show();
        View v = inflater.inflate(R.layout.emg_raw_plot_layout, container, false);
        // The colours must be loaded before initPlot, because addSeries builds the line formatters
        // from colorA and colorB.
        colorA = getResources().getColor(R.color.color_emg_plot_channel_0);
        colorB = getResources().getColor(R.color.color_emg_plot_channel_1);
        plot = (XYPlot) v.findViewById(R.id.emg_raw_plot);
        plot = PlotStyler.stylePlot(plot, Color.WHITE);
        initPlot();
        return v;
    }

    /**
     * Initialize the plot
     */
    private void initPlot() {
        addSeries();
        // A fixed range from -1000 to 1000 keeps the vertical scale steady while samples scroll,
        // instead of rescaling to the data.
        plot.setRangeBoundaries(-1000, 1000, BoundaryMode.FIXED);
    }

    private void addSeries() {
        seriesA  = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_a));
        // With implicit x values each point's x is its index in the series, so the null x passed
        // to addLast carries nothing. Removing the first point shifts the whole line left.
        seriesA.useImplicitXVals();
        seriesB  = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
        seriesB.useImplicitXVals();
        plot.addSeries(seriesA, new LineAndPointFormatter(colorA, null, null, null));
        plot.addSeries(seriesB, new LineAndPointFormatter(colorB, null, null, null));
        populateSeriesWithNullValues();
    }

    /**
     * To invoke scrolling of the line we drop values that are added and added new once
     */
    private void populateSeriesWithNullValues() {
        // On a freshly created series the size equals i at every step, so neither removeFirst
        // runs. The loop just appends lengthPlot zero points per series, giving a flat full-width
        // line that new samples scroll in over.
        for (int i = 0; i < lengthPlot; i++) {
            if (seriesA.size() > i) { seriesA.removeFirst(); }
            if (seriesB.size() > i) { seriesB.removeFirst(); }
            seriesA.addLast(null, 0.0);
            seriesB.addLast(null, 0.0);
        }
    }

    /**
     * The callbacks from here to emgRawAdcData are empty; this view reacts only to the microvolt
     * samples.
     */
    @Override
    public void connectionLost() {
    }

    @Override
    public void status(int status, int timestamp) {
    }

    @Override
    public void cUSerialNumber(long serialNumber, int timestamp) {
    }

    @Override
    public void cUFWRevision(String revision, int timestamp) {

    }

    @Override
    public void referenceClockTime(long refreshPeriod, boolean isFirstTimeIncrement) {

    }

    @Override
    public void referenceClockTimeSync(int cuId, long refClockTimeMsec) {

    }

    @Override
    public void fullClockTimeSync(long fullClockMsec, boolean isFirstTimeIncrement) {

    }

    @Override
    public void batteryStatus(int voltageRange, int timestamp) {

    }

    @Override
    public void eMGRMS(int channelA, int channelB, int timestamp) {

    }

    @Override
    public void eMGRawA(int value, int timestamp) {

    }

    @Override
    public void eMGRawB(int value, int timestamp) {

    }

    @Override
    public void eMGSignalQuality(int channel, int quality) {

    }

    @Override
    public void eCGRaw(int rawValue, int timestamp) {

    }

    @Override
    public void eCGSignalQuality(int value, int timestamp) {

    }

    @Override
    public void eCGData(int value) {

    }

    @Override
    public void heartRate(int value, int timestamp) {

    }

    @Override
    public void heartRateConfidence(int value, int timestamp) {

    }

    @Override
    public void gyroYaw(int value, int timestamp) {

    }

    @Override
    public void gyroRoll(int value, int timestamp) {

    }

    @Override
    public void gyroPitch(int value, int timestamp) {

    }

    @Override
    public void accLongitudinal(int value, int timestamp) {

    }

    @Override
    public void accLateral(int value, int timestamp) {

    }

    @Override
    public void accVertical(int value, int timestamp) {

    }

    @Override
    public void rawActivityLevel(int value, int timestamp) {

    }

    @Override
    public void indication(int value, int timestamp) {

    }

    @Override
    public void skinTemperature(int temperature, int timestamp) {

    }

    @Override
    public void messageOverrun(int missedMessageCounts, int timestamp) {

    }

    @Override
    public void emgRmsA(int channelA, int timestamp) {

    }

    @Override
    public void emgRmsB(int channelB, int timestamp) {

    }

    @Override
    public void imuQuat(double[] quad, int timestamp) {

    }

    @Override
    public void imuQuat(IMUData imuData) {

    }

    @Override
    public void combinedIMU(int i0, int i1, int i2, int i3, int i4, int i5, int i6) {

    }

    @Override
    public void eMGDataA(int emg) {

    }

    @Override
    public void eMGDataB(int emg) {

    }

    @Override
    public void emgRawAdcData(ADCData data) {

    }

    @Override
    public void emgRawMicroVoltCalcA(double  rawUV, long  timestamp) {
        // seriesA is null until onCreateView runs, so samples that arrive before the view exists
        // are dropped.
        if (seriesA != null) {
            // limit the plot update
            if (dropCountRawA >= DROP_COUNT) {
                // Trimming before the append keeps the series at lengthPlot + 1 points once it is
                // full.
                if (seriesA.size() > lengthPlot) {
                    seriesA.removeFirst();
                }
                seriesA.addLast(null, rawUV);
                refreshRateCounter++;
                if (refreshRateCounter >= REFRESH_RATE) {
                    refreshRateCounter = 0;
                    // Redraw a plot due to simplified series manipulation
                    plot.redraw();
                }
                // The counter resets only after a plotted sample, so the next 19 samples are
                // skipped again.
                dropCountRawA = 0;
            } else {dropCountRawA++;}

        }
    }

    @Override
    public void emgRawMicroVoltCalcB(double  rawUV, long  timestamp){
        // Channel B uses the same one-in-twenty thinning with its own counter but never redraws.
        // New B points appear when channel A's callback next redraws the plot.
        if (seriesB != null) {
            if (dropCountRawB >= DROP_COUNT) {
                if (seriesB.size() > lengthPlot) {
                    seriesB.removeFirst();
                }
                seriesB.addLast(null, rawUV);
                dropCountRawB = 0;
            } else { dropCountRawB++; }
        }
    }

    /**
     * MVC values are ignored here; raw samples are plotted in microvolts without scaling.
     */
    @Override
    public void setMvcChA(double mvc) {

    }

    @Override
    public void setMvcChB(double mvc) {

    }
}
