/*
 * Shows live spectra and median values for two EMG channels in a fragment with two plots and two
 * text fields. Raw microvolt samples arrive through emgRawMicroVoltCalcA and B, which forward to
 * eMGRawA and B. These keep a rolling buffer per channel and, every 129 samples once a full window
 * is buffered, start a background task. The task copies the buffer when constructed, then
 * normalises, transforms, finds the median bin and smooths the spectrum off the UI thread. Its
 * completion calls fftComputeFinished and updateMedianValue, which replace the plot series and set
 * the text on the UI thread. Series and plots are created in onCreateView, so the view must exist
 * before a computed spectrum arrives.
 */
package com.jalvaza.applib.plottools;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.jalvaza.applib.R;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

/*
 * Class that handles the FFT EMG graph
 */
public class EmgFftGraph extends Fragment implements NeckSensorDeviceListener {

    //
    // Static values
    //
    private static final int FFT_UPDATE_INTERVAL = 128;

    //
    // Active simple xy data series
    //
    private SimpleXYSeries seriesA;
    /**
     * Each series holds lengthFft points with implicit x values, so x is the bin index;
     * fftComputeFinished keeps the size constant by removing one point for each point added.
     */
    private SimpleXYSeries seriesFftPlot0;
    private SimpleXYSeries seriesFftPlot1;

    //
    // Active X-Y plot graph
    //
    private XYPlot plot0 = null;
    private XYPlot plot1 = null;

    //
    // Configuration values for FFT
    //
    private int lengthEmg = 1024;
    /**
     * Spectrum length: for a 1024-sample window, one leading zero, 511 bins and two trailing zeros
     * make 514. lengthEmg is both the buffer threshold and the number of samples the task copies.
     */
    private int lengthFft = 514;
    /**
     * Text fields that show each channel's median, written by updateMedianValue.
     */
    private EditText median0 = null;
    private EditText median1 = null;

    //
    // Configuration values for FFT
    //
    protected int fftWindow = 1024;
    protected int fftPeriod = fftWindow;

    //
    // Currently active values
    //
    protected int fftCounter0 = 0;
    /**
     * Samples counted since the last FFT per channel; see eMGRawA for how the limit of 128 yields
     * one FFT per 129 samples.
     */
    protected int fftCounter1 = 0;

    //
    // EMG data array lists
    //
    private ArrayList<Double> inData0 = new ArrayList<Double>();
    /**
     * Rolling sample buffers, appended on the listener's thread and copied by the task constructor
     * in computeFFT; they grow to lengthEmg + 1 entries.
     */
    private ArrayList<Double> inData1 = new ArrayList<Double>();

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static EmgFftGraph newInstance(int sectionNumber) {
        // The section number is stored in the arguments under the key "msg".
        EmgFftGraph fragment = new EmgFftGraph();
        Bundle args = new Bundle();
        args.putInt("msg", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //
        // Get action bar and show it
        //
        getActivity().getActionBar().show();

        //
        // Make inflater with FFT plot
        //
        View view = inflater.inflate(R.layout.emg_fft_plot_layout, container, false);

        // Plots are looked up and styled before initPlot adds series to them; the value returned
        // by stylePlot replaces the reference that was found.
        plot0 = (XYPlot) view.findViewById(R.id.emg_fft_plot_0);
        plot1 = (XYPlot) view.findViewById(R.id.emg_fft_plot_1);
        plot0 = PlotStyler.stylePlot(plot0, Color.WHITE);
        plot1 = PlotStyler.stylePlot(plot1, Color.WHITE);
        median0 = (EditText) view.findViewById(R.id.emg_fft_median_0_value);
        median1 = (EditText) view.findViewById(R.id.emg_fft_median_1_value);

        //
        // Init this plot
        //
        initPlot();

        //
        // Return view for all plots
        //
        return view;
    }

    /**
     * Method to initiate plot
     */
    private void initPlot() {
        //
        // Add series
        //
        addSeries();

        //
        // Set boundaries
        //
        plot0.setRangeBoundaries(0, 1000, BoundaryMode.AUTO);
        plot1.setRangeBoundaries(0, 1000, BoundaryMode.AUTO);

        //
        // Set value formats
        //
        plot0.setDomainValueFormat(new XYPlotLabelFormatter().
                getFormat(XYPlotLabelFormatter.XAXIS, XYPlotLabelFormatter.FFT_GRAPH_FORMAT));
        plot1.setDomainValueFormat(new XYPlotLabelFormatter().
                getFormat(XYPlotLabelFormatter.XAXIS, XYPlotLabelFormatter.FFT_GRAPH_FORMAT));

        //
        // Set step mode
        //
        plot0.setDomainStep(XYStepMode.SUBDIVIDE, 11);
        plot1.setDomainStep(XYStepMode.SUBDIVIDE, 11);
    }

    /**
     * Method to add series
     */
    private void addSeries() {
        //
        // Init plot series
        //
        seriesFftPlot0 = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_a));
        // Implicit x values make each point's x its position in the series.
        seriesFftPlot0.useImplicitXVals();
        seriesFftPlot1 = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
        seriesFftPlot1.useImplicitXVals();

        //
        // Init plot series format
        //
        plot0.addSeries(
                seriesFftPlot0,
                new LineAndPointFormatter(getResources().getColor(R.color.color_emg_plot_channel_0),
                        null, null, null));
        // Only the line colour is given; the nulls leave out vertex and fill colours and point
        // labels.
        plot1.addSeries(
                seriesFftPlot1,
                new LineAndPointFormatter(getResources().getColor(R.color.color_emg_plot_channel_1),
                        null, null, null));

        //
        // Add zeros to each series
        //
        populateSeriesWithNullValues();

        //
        // Reset series
        //
        resetFftPlotSeries();
    }


    /**
     * Method to populate series with zeros
     */
    private void populateSeriesWithNullValues() {
        int i;
        // Leaves exactly lengthFft zeros. On an empty series nothing is removed, since the size
        // never exceeds i. On a series already at full size, each pass removes one old point
        // before adding a zero.
        for(i = 0; i < lengthFft; i++){
            if(seriesFftPlot0.size() > i){
                seriesFftPlot0.removeFirst();
            }
            seriesFftPlot0.addLast(null, 0.0);
            if(seriesFftPlot1.size() > i){
                seriesFftPlot1.removeFirst();
            }
            seriesFftPlot1.addLast(null, 0.0);
        }
    }

    /**
     * Method to reset FFT plot series
     */
    private void resetFftPlotSeries() {

    }

    // ---------------------------------------------------------------------------------------------
    // NeckSensorDeviceListener needed functions
    // ---------------------------------------------------------------------------------------------
    @Override
    public void eMGRMS(int emgRmsACount, int emgRmsBCount, int timeStamp) {

    }

    /**
     * This and the other empty callbacks ignore their data; the graph is fed only through eMGRawA
     * and eMGRawB, which the microvolt callbacks forward to.
     */
    @Override
    public void accVertical(int accelerometerData, int sampleNumber) {

    }

    @Override
    public void gyroRoll(int gyroValue, int sampleNumber) {
    }

    @Override
    public void gyroPitch(int gyroValue, int sampleNumber) {
    }

    @Override
    public void gyroYaw(int gyroValue, int sampleNumber) {
    }

    @Override
    public void accLateral(int accelerometerData, int sampleNumber) {
    }

    @Override
    public void accLongitudinal(int accelerometerData, int sampleNumber) {
    }

    @Override
    public void rawActivityLevel(int cusumActivity, int LastActivityBlocks) {
    }

    @Override
    public void combinedIMU(int ax, int ay, int az, int gx, int gy, int gz, int sampleNumber) {
    }

    @Override
    public void skinTemperature(int value, int sampleNumber) {
    }

    /**
     * Empty, so buffers, counters and plots keep their last state after a lost connection.
     */
    @Override
    public void connectionLost() {
    }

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
    public void imuQuat(double[] quat, int timestamp) {
    }

    @Override
    public void imuQuat(IMUData data) {
    }

    @Override
    public void eMGDataA(int value) {
    }

    @Override
    public void eMGDataB(int value) {
    }

    @Override
    public void eMGSignalQuality(int value, int timestamp) {
    }

    @Override
    public void emgRawMicroVoltCalcA(double value, long timestamp) {
        // The microvolt value is truncated toward zero and the timestamp is narrowed to int;
        // eMGRawA does not use the sample number.
        eMGRawA((int) value, (int) timestamp);
    }

    @Override
    public void emgRawMicroVoltCalcB(double value, long timestamp) {
        eMGRawB((int) value, (int) timestamp);
    }

    @Override
    public void emgRawAdcData(ADCData dataADC) {
    }

    @Override
    public void setMvcChA(double mvcA) {
    }

    @Override
    public void setMvcChB(double mvcB) {
    }

    @Override
    public void referenceClockTimeSync(int timeSyncSeqNum, long value) {}

    @Override
    public void emgRmsA(int emgRmsACount, int timeStamp) {}

    @Override
    public void emgRmsB(int emgRmsBCount, int timeStamp) {}

    /**
     * Method to perform FFT calculation
     */
    public void computeFFT(int channel){
        //
        // Start a new thread to do the fft calculation
        //
        AsyncTaskComputeFft calculateFft = new AsyncTaskComputeFft(channel);
        // The constructor runs here on the calling thread and copies the buffer, so later samples
        // cannot change this window. execute passes this fragment on as params[0] for the
        // completion callback.
        calculateFft.execute(this);
    }

    /**
     * Callback method for a completed compute EMG FFT
     * @param fftDataIn
     */
    protected void fftComputeFinished(int channel, double[] fftDataIn) {
        //
        // Adjust for 0 position on screen
        //
        int i;
        // Adding each value at the end while dropping the front keeps the series at lengthFft
        // points; a 514-value result replaces every old point in order.
        if(channel == 0) {
            for (i = 0; i < fftDataIn.length; i++) {
                seriesFftPlot0.removeFirst();
                seriesFftPlot0.addLast(null, fftDataIn[i]);
            }
        }else{
            for (i = 0; i < fftDataIn.length; i++) {
                seriesFftPlot1.removeFirst();
                seriesFftPlot1.addLast(null, fftDataIn[i]);
            }
        }

        //
        // Redraw plot
        //
        if(getActivity() != null) {

            // The redraw is posted to the UI thread and skipped when the fragment has no activity;
            // the series above are updated either way.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(channel == 0) {
                        plot0.redraw();
                    }else {
                        plot1.redraw();
                    }
                }
            });
        }
    }

    /**
     * Shows the computed FFT median value for a channel
     * @param median
     */
    protected void updateMedianValue(int channel, int median) {
        // Like the redraw, the text update runs on the UI thread and is dropped when the fragment
        // has no activity; the Runnable captures channel and median.
        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(channel == 0) {
                        median0.setText(Integer.toString(median));
                    }else {
                        median1.setText(Integer.toString(median));
                    }
                }
            });
        }
    }

    //
    // Code for adding data here
    //
    @Override
    public void eMGRawA(int emgDeltaCount, int sampleNumber) {
        //
        // Add data
        //
        if(inData0.size() <= lengthEmg){
            // The buffer keeps growing while its size is at most lengthEmg, so it reaches 1025
            // entries; after that, each sample drops the oldest and the size stays at 1025.
            inData0.add(Double.valueOf(emgDeltaCount));
        }else{
            inData0.remove(0);
            inData0.add(Double.valueOf(emgDeltaCount));
        }
        // The counter climbs to 128, and the next sample triggers an FFT if a full window is
        // buffered, so FFTs come every 129 samples. Until the buffer fills, the counter stays at
        // 128 and each sample checks again.
        if(fftCounter0 >= FFT_UPDATE_INTERVAL) {
            if (inData0.size() >= fftWindow) {
                fftCounter0 = 0;
                computeFFT(0);
            }
        }else{
            fftCounter0++;
        }
    }

    @Override
    public void eMGRawB(int emgDeltaCount, int sampleNumber) {
        //
        // Add data
        //
        if(inData1.size() <= lengthEmg){
            // Same buffering and trigger as channel A, using channel B's buffer and counter.
            inData1.add(Double.valueOf(emgDeltaCount));
        }else{
            inData1.remove(0);
            inData1.add(Double.valueOf(emgDeltaCount));
        }
        if(fftCounter1 >= FFT_UPDATE_INTERVAL) {
            if (inData1.size() >= fftWindow) {
                fftCounter1 = 0;
                computeFFT(1);
            }
        }else{
            fftCounter1++;
        }
    }

    /**
     * Computes one channel's spectrum: the buffer is copied in the constructor, the transform and
     * smoothing run in doInBackground, and onPostExecute delivers the results to the fragment.
     */
    private class AsyncTaskComputeFft extends AsyncTask<EmgFftGraph, Void, double[]> {
        private EmgFftGraph caller = null;
        private double[] fftData = null;
        private double[] valueTemp = null;
        private int medianValue = 0;
        private int channel = -1;

        public AsyncTaskComputeFft(int channelIn) {
            channel = channelIn;
            fftData = new double[lengthFft];
            valueTemp = new double[lengthEmg];
            int i;
            // Copies the oldest lengthEmg samples, which leaves out the newest when the buffer
            // holds 1025. The trigger ensures at least fftWindow entries, which equals lengthEmg.
            // Any other channel leaves the copy all zeros.
            if(channelIn == 0) {
                for (i = 0; i < lengthEmg; i++) {
                    valueTemp[i] = inData0.get(i);
                }
            }
            else if(channelIn == 1) {
                for (i = 0; i < lengthEmg; i++) {
                    valueTemp[i] = inData1.get(i);
                }
            }
        }

        @Override
        protected double[] doInBackground(EmgFftGraph... params) {
            // The fragment passed to execute, kept for onPostExecute.
            caller = params[0];

            int i,j;

            //
            // Scale by the value range
            //
            double max = 0, min = 0;
            // max and min start at 0, so the scaling range always spans 0; samples from 10 to 50
            // give max 50, min 0 and diff 50.
            for(i = 0; i < valueTemp.length; i++){
                if(valueTemp[i] > max){
                    max = valueTemp[i];
                }
                if(valueTemp[i] < min){
                    min = valueTemp[i];
                }
            }
            double diff = max - min;

            // Scaling runs over fftWindow entries, which equals valueTemp's length.
            for(i = 0; i < fftWindow; i++){
                valueTemp[i] = (valueTemp[i] + min) / diff;
            }

            //
            // Init fft object
            //
            DoubleFFT_1D fftDo = new DoubleFFT_1D(valueTemp.length);
            double [] fft = new double[valueTemp.length * 2];
            System.arraycopy(valueTemp, 0, fft, 0, valueTemp.length);
            // The output interleaves real and imaginary parts, with bin k at indices 2k and 2k +
            // 1.
            fftDo.realForwardFull(fft);

            int ctr = 0;
            int amplitude = 0;
            fftData[ctr] = 0;
            ctr++;
            // Bins 1 to 511 of the 1024-point transform fill indices 1 to 511; the two zeros that
            // follow fill 512 and 513, exactly lengthFft entries.
            for(i = 2; i < fftWindow; i += 2){
                amplitude = (int)(50.0 * Math.sqrt(fft[i] * fft[i] + fft[i + 1] * fft[i + 1]));
                fftData[ctr] = amplitude;
                ctr++;
            }
            fftData[ctr] = 0;
            ctr++;
            fftData[ctr] = 0;
            ctr++;

            //
            // Get area under graph
            //
            double areaUnderGraph = 0;
            for(j = 0; j < fftData.length; j++){
                areaUnderGraph += fftData[j];
            }

            //
            // Get half of area under graph
            //
            double halfOfArea = areaUnderGraph * 0.5;

            //
            // Find FFT median
            //
            double tempSum = 0;
            // The comparison is strict, so a spectrum summing to 0 leaves the median at 0.
            // AsyncTask makes medianValue, set here, visible in onPostExecute.
            medianValue = 0;
            for(j = 0; j < fftData.length; j++){
                tempSum += fftData[j];
                if(tempSum > halfOfArea){
                    medianValue = j;
                    break;
                }
            }
            // The bin index is rescaled so that bin 512 maps to 500: bin 100 gives round(97.66) =
            // 98. The median is taken from the spectrum before filtering.
            medianValue = (int)Math.round(500.0 * ((double)medianValue / 512.0));

            //
            // Apply a digital filter on the FFT
            // to decrease variance
            //
            int k;
            int lengthData = fftData.length;
            int limitFilter = 5;
            double [] filteredData = new double[lengthData];
            for(j = 0; j < lengthData; j++){
                // In the middle range, j > 6 keeps j - 5 at least 2, and j <= lengthData - 6 keeps
                // j + 5 within the array (508 + 5 = 513). Averages fftData[j] with the neighbours at
                // offsets 1 to 5 on each side.
                if(j > 6 && j <= lengthData - limitFilter - 1){
                    double tempSumFilter = 0;
                    for(k = 0; k < limitFilter; k++){
                        tempSumFilter += fftData[j - k - 1];
                        tempSumFilter += fftData[j + k + 1];
                    }
                    filteredData[j] =
                            (tempSumFilter + fftData[j]) / (2 * limitFilter + 1.0);
                }else if(j <= 6){
                    double tempSumFilter = 0;
                    for(k = 0; k <= j; k++){
                        tempSumFilter += fftData[k];
                    }
                    filteredData[j] = tempSumFilter / (k + 0.0);
                }else if(j > lengthData - limitFilter - 1){
                    double tempSumFilter = 0;
                    for(k = 0; k < limitFilter; k++){
                        tempSumFilter += fftData[j - k - 1];
                    }
                    for(k = 0; j + k < lengthData; k++){
                        tempSumFilter += fftData[j + k];
                    }
                    filteredData[j] = tempSumFilter / (k + 5.0);
                }
            }

            //
            // Return filtered FFT data
            //
            return filteredData;
        }

        @Override
        protected void onPostExecute(double[] fftData) {
            // onPostExecute runs on the UI thread, so the series are replaced there first and the
            // median text is updated after.
            caller.fftComputeFinished(channel, fftData);
            caller.updateMedianValue(channel, medianValue);
        }
    }
}
