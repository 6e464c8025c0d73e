/*
 * Shows two scrolling line traces of EMG RMS values, one per channel, inside a fragment that
 * listens to the sensor device. onCreateView builds the plot and fills both series with zeros.
 * Each RMS callback passes the value through InternalNoiseSubtraction, multiplies it by that
 * channel's MVC factor, appends it, trims the oldest point and redraws. Setting a channel's MVC
 * recomputes its factor as 100 / mvc, then updateInitPlot rebuilds both traces with a fixed 0 to
 * 100 range. Until an MVC is set both factors stay 1, so values are plotted unscaled.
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
import com.androidplot.xy.XYStepMode;
import com.jalvaza.applib.R;
import com.jalvaza.applib.drivers.InternalNoiseSubtraction;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

public class EmgRmsGraph extends Fragment implements NeckSensorDeviceListener {

    private XYPlot plot = null;
    private SimpleXYSeries seriesA;
    private SimpleXYSeries seriesB;
    /**
     * Number of zero points each series starts with; trimming starts only once a series exceeds
     * it, so a full series holds 201 points.
     */
    private int lengthPlot = 200;

    /**
     * Last MVC received for each channel; a factor is derived from it only inside setMvcChA or
     * setMvcChB.
     */
    private double mvcA = 0;
    private double mvcB = 0;
    /**
     * Multipliers applied to each noise-subtracted RMS value before it is appended; they stay 1
     * until an MVC arrives.
     */
    private double factorMvcPlotA = 1;
    private double factorMvcPlotB = 1;

    private int channel;
    private int colorA;
    private int colorB;

    private PlotTouchListener plotTouchListener = null;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static EmgRmsGraph newInstance(int sectionNumber) {
        EmgRmsGraph fragment = new EmgRmsGraph();
        Bundle b = new Bundle();
        b.putInt("msg", sectionNumber);
        fragment.setArguments(b);
        return fragment;
    }

    public EmgRmsGraph() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // show the action bar
        getActivity().getActionBar().show();
        View v = inflater.inflate(R.layout.rms_plot_layout, container, false);
        // addSeries reads colorA and colorB, so the colours are loaded before initPlot.
        colorA = getResources().getColor(R.color.color_emg_plot_channel_0);
        colorB = getResources().getColor(R.color.color_emg_plot_channel_1);
        plot = (XYPlot) v.findViewById(R.id.emg_rms_plot);
        plot = PlotStyler.stylePlot(plot, Color.WHITE);
        initPlot();
        return v;
    }

    /**
     * Initialize the plot
     */
    private void initPlot() {
        addSeries();
    }

    /**
     * Runs after every MVC change. resetPlot drops the current traces and seeds new zero-filled
     * series, then the labels, steps and touch handling are applied. The range is then fixed to 0
     * to 100, since scaled values are percentages of the MVC.
     */
    private void updateInitPlot() {
        resetPlot();
        setPlottingFormat();
        // Resource and label lookups need an attached fragment, so the axes are configured only
        // while isAdded is true.
        if(isAdded()) {
            plot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
            plot.setRangeValueFormat(new XYPlotLabelFormatter().getFormat(XYPlotLabelFormatter.YAXIS, XYPlotLabelFormatter.EMG_PERCENTAGE_FORMAT));
            plot.setDomainValueFormat(new XYPlotLabelFormatter().getFormat(XYPlotLabelFormatter.XAXIS, XYPlotLabelFormatter.EMG_PERCENTAGE_FORMAT));
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Set the axis labels and steps, the plot style and the touch listener.
     */
    //--------------------------------------------------------------------------------------------------

    public void setPlottingFormat(){
        if(isAdded()) {
            this.plot.setDomainLabel(getString(R.string.plot_rms_axis_label_time));
            this.plot.setRangeLabel(getString(R.string.plot_rms_axis_label_emg));
            this.plot.setDomainStepValue(5);
            PlotStyler.stylePlot(this.plot, Color.WHITE);
            // Each call binds a new touch listener to the plot, replacing the previous one.
            plotTouchListener = new PlotTouchListener(this.plot);
            this.plot.setOnTouchListener(plotTouchListener);
            // Range ticks every 10 give eleven labels, 0, 10, up to 100, on the fixed range set by
            // updateInitPlot.
            this.plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 10);
        }
    }

    /**
     * Reset the subscribers plots and set new values to its axis.
     */
    public void resetPlot(){
        // plot is null before onCreateView, so there is nothing to detach then.
        if (plot != null) {
            // remove series from the plot
            plot.removeSeries(seriesA);
            plot.removeSeries(seriesB);
        }
        // addSeries loads legend strings through getResources, which needs the fragment to be
        // attached.
        if(isAdded()){
            addSeries();
        }
    }

    private void addSeries() {
        seriesA  = new SimpleXYSeries(getResources().getString(R.string.plot_rms_legend_ch_a));
        seriesA.useImplicitXVals();
        seriesB  = new SimpleXYSeries(getResources().getString(R.string.plot_rms_legend_ch_b));
        seriesB.useImplicitXVals();
        plot.addSeries(seriesA, new LineAndPointFormatter(colorA, null, null, null));
        plot.addSeries(seriesB, new LineAndPointFormatter(colorB, null, null, null));
        populateSeriesWithNullValues();
    }

    /**
     * To invoke scrolling of the line we drop values that are added and added new once
     */
    private void populateSeriesWithNullValues() {
        // Each call works on series just created by addSeries, whose size equals i at every step,
        // so no point is removed. The loop appends lengthPlot zero points, a flat line across the
        // full width.
        for (int i = 0; i < lengthPlot; i++) {
            if (seriesA.size() > i) { seriesA.removeFirst(); }
            if (seriesB.size() > i) { seriesB.removeFirst(); }
            seriesA.addLast(null, 0.0);
            seriesB.addLast(null, 0.0);
        }
    }

    private void calculateMvcPlotFactorA() {
        // Example: an MVC of 400 gives a factor of 0.25, so an RMS value of 200 is plotted as 50,
        // meaning 50 percent of MVC.
        factorMvcPlotA = 100 / mvcA;
    }

    private void calculateMvcPlotFactorB() {
        factorMvcPlotB = 100 / mvcB;
    }

    /**
     * Callbacks other than the RMS ones and the MVC setters are empty.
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
        // Both series are null before onCreateView, so values that arrive earlier are discarded.
        if (seriesA != null && seriesB != null) {
            //todo check the rate before adding
            if (seriesA.size() > lengthPlot) {
                // Both trims depend only on seriesA's length, so they stay paired as long as both
                // series grow together, as they do when this method feeds them.
                seriesA.removeFirst();
                seriesB.removeFirst();
            }
            // Channel indices 0 and 1 select A and B for the noise subtraction, which runs before
            // the MVC scaling.
            channelA = InternalNoiseSubtraction.subtractNoiseChannel(0, channelA);
            channelB = InternalNoiseSubtraction.subtractNoiseChannel(1, channelB);
            seriesA.addLast(null, (channelA) * factorMvcPlotA);
            seriesB.addLast(null, (channelB) * factorMvcPlotB);
            // The plot redraws on every value, unlike the thinned refresh in the raw graph.
            plot.redraw();
        }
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
    public void emgRmsA(int channel, int timestamp) {
        // Single-channel variant: only seriesA changes, trimmed by its own length, with the same
        // noise subtraction then scaling order as eMGRMS.
        if (seriesA != null) {
            //todo check the rate before adding
            if (seriesA.size() > lengthPlot) {
                seriesA.removeFirst();
            }
            channel = InternalNoiseSubtraction.subtractNoiseChannel(0, channel);
            seriesA.addLast(null, (channel) * factorMvcPlotA);
            plot.redraw();
        }
    }

    @Override
    public void emgRmsB(int channel, int timestamp) {
        // Mirror of emgRmsA using channel index 1 and factorMvcPlotB.
        if (seriesB != null) {
            //todo check the rate before adding
            if (seriesB.size() > lengthPlot) {
                seriesB.removeFirst();
            }
            channel = InternalNoiseSubtraction.subtractNoiseChannel(1, channel);
            seriesB.addLast(null, (channel) * factorMvcPlotB);
            plot.redraw();
        }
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

    }

    @Override
    public void emgRawMicroVoltCalcB(double  rawUV, long  timestamp) {

    }

    @Override
    public void setMvcChA(double mvc) {
        // The factor is recomputed before updateInitPlot, so values appended to the rebuilt series
        // are scaled to the new MVC. Setting one channel also clears and re-seeds both traces.
        mvcA = mvc;
        calculateMvcPlotFactorA();
        updateInitPlot();
    }

    @Override
    public void setMvcChB(double mvc) {
        // Same order for channel B; the reset again clears both channels' traces.
        mvcB = mvc;
        calculateMvcPlotFactorB();
        updateInitPlot();
    }
}
