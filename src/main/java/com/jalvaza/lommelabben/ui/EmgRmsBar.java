/*
 * Draws one bar showing the root mean square (RMS) of the latest block of samples from one
 * channel. The bar reads as a percentage once a maximum voluntary contraction (MVC) value is set.
 * addValuesAndPlot stores the block in values and starts an AsyncTask that computes the RMS off
 * the UI thread. Its onPostExecute passes the result to setRmsDataValue, which updates the
 * calibration maximum, widens the range bound, replaces the single bar point and posts a new title
 * through the control fragment's activity. initPlot must run before any data arrives, because it
 * creates series1 and the bar renderer.
 */
package com.jalvaza.lommelabben.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.jalvaza.lommelabben.MainActivity;

import java.util.Arrays;

public class EmgRmsBar {

    private SimpleXYSeries series1;
    private SimpleXYSeries series2;
    private MyBarFormatter formatter1;
    private MyBarFormatter formatter2;
    private MyBarFormatter selectionFormatter;
    private MainActivity mParent;
    private XYPlot mPlot = null;
    /**
     * Multiplier applied to each RMS before plotting: 1.0 leaves raw units, otherwise 100/MVC
     * turns the bar into percent of MVC.
     */
    private double factorMvcPlot = 1.0;
    private double plotMaxMoving = 100.0;
    private int barColor = Color.rgb(200,200,200);
    private String channelName = "";
    protected double[] values = null;
    /**
     * Highest plotted value since the last reset; the range's upper bound follows it upward and
     * never shrinks on its own.
     */
    private double maxValue = 0;
    /**
     * Largest RMS seen while calibrating, or the value given to setMvcValue.
     */
    private double loggedMvc = 0;
    /**
     * While true, setRmsDataValue raises loggedMvc to any larger RMS it receives.
     */
    public boolean isCalibrating = false;
    private CameraFragment control = null;

    private int channel;

    public EmgRmsBar(View vPlot, int channelIn) {
        channel = channelIn;
        mPlot = (XYPlot)vPlot;
    }
    public EmgRmsBar(XYPlot plotIn, int channelIn) {
        channel = channelIn;
        mPlot = plotIn;
    }

    public void setColor(int color) {
        barColor = color;
    }
    public void setChannelName(String nameIn) {
        channelName = nameIn;
    }
    public String getChannelName() {
        return channelName;
    }
    /**
     * The series holds one point at index 0 (starting at 30), so the plot shows a single bar,
     * which the domain of -1..1 centres.
     */
    public void initPlot() {
        // initial y-value to plot:
        Number[] series1Numbers10 = {30};
        // turn the above array into an XYSeries:
        series1 = new SimpleXYSeries(
                Arrays.asList(series1Numbers10),          // SimpleXYSeries takes a List so turn our array into a List
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, // Y_VALS_ONLY means use the element index as the x value
                "Left");                             // Set the display title of the series
        formatter1 =
                new MyBarFormatter(barColor, Color.LTGRAY);
        // add a new series' to the xyplot:
        mPlot.addSeries(series1, formatter1);
        // The cast holds because formatter1 names MyBarRenderer as its renderer class, so
        // addSeries must come first to make the plot create that renderer.
        MyBarRenderer renderer = (MyBarRenderer) mPlot.getRenderer(MyBarRenderer.class);

        renderer.setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE);
        renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH);
        renderer.setBarWidth(50);
        renderer.setBarGap(10);
        mPlot.setDomainLowerBoundary(-1, BoundaryMode.FIXED);
        mPlot.setDomainUpperBoundary(1, BoundaryMode.FIXED);
        mPlot.setTicksPerRangeLabel(11);
        cleanUp();
        mPlot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
        mPlot.redraw();
    }

    public XYPlot getPlot() {
        return mPlot;
    }
    private void cleanUp() {
        mPlot.setBackgroundPaint(null);                         // No background
        mPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT); // grid background
        Paint newPaint = new Paint();
        newPaint.setColor(Color.WHITE);
        mPlot.getGraphWidget().setGridBackgroundPaint(newPaint);                 // The mesh
        mPlot.getLayoutManager().remove(mPlot.getLegendWidget());               // No Legend
        mPlot.getLayoutManager().remove(mPlot.getDomainLabelWidget());          // No bottom labels
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);   // Hide axis labels
        mPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
        mPlot.setBorderPaint(null);
        mPlot.getLayoutManager().remove(mPlot.getRangeLabelWidget());           // No left labels
        mPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.TRANSPARENT);
        mPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        mPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
        // setup title
        mPlot.getTitleWidget().getLabelPaint().setColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.argb(255, 255, 255, 255));
        mPlot.getTitleWidget().setBackgroundPaint(white);
        mPlot.getTitleWidget().setPadding(3, 3, 3, 3);
        mPlot.setRangeStep(XYStepMode.SUBDIVIDE, 11);
    }

    /**
     * An MVC of 1.001 or below counts as no calibration; otherwise, for example, mvc 250 gives a
     * factor of 0.4, so an RMS of 125 plots as 50.
     */
    public void calculateMvcPlotFactor(double mvc) {
        if (mvc < 1.001)
            factorMvcPlot = 1.0;
        else
            factorMvcPlot = 100.0 / mvc;
    }

    /**
     * Empty blocks are ignored, so the previous block stays. Each call starts a new task, and
     * values is replaced before the task reads it.
     */
    public void addValuesAndPlot(double[] valuesIn) {
        if (valuesIn.length > 0) {
            values = valuesIn;
            new AsyncTaskComputeRms().execute(this);
        }
    }

    public double getLoggedMvc() {
        return loggedMvc;
    }

    /**
     * Leaves the plot range as it is; with maxValue at 0, the next positive value becomes the new
     * upper bound.
     */
    public void resetLoggedMvc() {
        maxValue = 0;
        loggedMvc = 0;
        factorMvcPlot = 1.0;
    }

    public void setMvcValue(double mvcIn) {
        loggedMvc = mvcIn;
        calculateMvcPlotFactor(mvcIn);
    }

    /**
     * Reached from onPostExecute on the UI thread, and directly from emgRmsA/emgRmsB. Example:
     * maxValue 40 and plotVal 55 set the range to 0..55, while plotVal 30 leaves it at 0..55.
     */
    protected void setRmsDataValue(double value) {
        if (isCalibrating) {
            if (value > loggedMvc)
                loggedMvc = value;
        }
        double plotVal = value * factorMvcPlot;
        if (plotVal > maxValue) {
            maxValue = plotVal;
            mPlot.setRangeBoundaries(0.0, maxValue, BoundaryMode.FIXED);
        }
        // Removing then adding at the front keeps exactly one point, so the bar is replaced rather
        // than a second one added.
        series1.removeFirst();
        series1.addFirst(null, plotVal);
        String sUnit = "";
        // The tolerance band treats a factor of about 1.0 as raw units; any MVC above 1.001 gives
        // a different factor and the percent suffix.
        if (factorMvcPlot < 0.99999 || factorMvcPlot > 1.0001)
            sUnit = " %";

        String textHeader = "RMS: ";
        if (!channelName.equalsIgnoreCase(""))
            textHeader = channelName + " " + textHeader;
        // For example, channel name "A" and plotVal 42.4 with a calibrated factor give "A RMS: 42
        // %"; with an empty name the result is "RMS: 42 %".
        final String titleText = textHeader + String.format("%.0f", plotVal) + sUnit;
        // Title and redraw go through the fragment's activity on the UI thread; without a control
        // or an attached activity, both are skipped even though the series and range already
        // changed.
        if (control != null) {
            if (control.getActivity() != null) {
                control.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlot.setTitle(titleText);
                        mPlot.redraw();
                    }
                });
            }
        }
    }

    /**
     * Setting maxValue together with the range means later values move the bound only when they
     * exceed newMaxRange.
     */
    public void setBarMaxRange(int newMaxRange) {

        maxValue = newMaxRange;
        mPlot.setRangeBoundaries(0.0, newMaxRange, BoundaryMode.FIXED);
    }
    /**
     * The range shrinks to 0..1 and maxValue to 0, so the first positive value sets the new upper
     * bound.
     */
    public void resetPlotBoundary() {
        maxValue = 0;
        mPlot.setRangeBoundaries(0.0, 1.0, BoundaryMode.FIXED);
    }

    public void setControl(CameraFragment controlIn) {
        control = controlIn;
    }

    /**
     * Both channel entry points widen the int to double and pass it straight to setRmsDataValue,
     * without going through the AsyncTask.
     */
    public void emgRmsA(int value, int index) {
        setRmsDataValue(value);
    }
    public void emgRmsB(int value, int index) {
        setRmsDataValue(value);
    }

    /**
     * Binds series to MyBarRenderer, so the plot builds that renderer when a series with this
     * formatter is added.
     */
    class MyBarFormatter extends BarFormatter {

        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);

        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    class MyBarRenderer extends BarRenderer<MyBarFormatter> {

        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * Every bar in a series uses the series' own formatter, whatever its index.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            return getFormatter(series);
        }
    }
    private class AsyncTaskComputeRms extends AsyncTask<EmgRmsBar, Void, Double> {

        private EmgRmsBar caller;

        public AsyncTaskComputeRms() {
           caller = null;
        }

        @Override
        protected Double doInBackground(EmgRmsBar... params) {
            // Kept so onPostExecute can deliver the result to the same bar.
            caller = params[0];
            double rmsValue = 0;
            // work on a local copy of values, read once, since a new block may replace it meanwhile
            double[] values = EmgRmsBar.this.values;
            if (values != null) {
                double useForRms[] = new double[values.length];
                System.arraycopy(values, 0, useForRms, 0, values.length);
                for (int i = 0; i < useForRms.length; i++)
                    rmsValue += useForRms[i] * useForRms[i];
                // RMS is sqrt(sum of squares / n); for example {3, -4} gives sqrt((9+16)/2) ≈
                // 3.54. A null block returns 0, which drops the bar to zero.
                rmsValue = Math.sqrt(rmsValue / useForRms.length);
            }
            return rmsValue;
        }

        @Override
        protected void onPostExecute(Double rmsData) {
            // AsyncTask runs this on the UI thread, so setRmsDataValue touches the plot from that
            // thread.
            caller.setRmsDataValue(rmsData);
        }
    }
}
