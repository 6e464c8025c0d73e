/*
 * Sets up a bar plot showing a single fixed bar for one channel, coloured by the channel number.
 * Both constructors store the channel and plot, then call initPlot. initPlot builds a one-point
 * series (value 30), adds it with a custom formatter so the plot creates MyBarRenderer, fixes the
 * domain to -1..1 and the range to 0..100, and strips the plot's decorations. The series receives
 * no further values here.
 */
package com.jalvaza.lommelabben.ui;

import android.graphics.Color;
import android.view.View;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.jalvaza.lommelabben.MainActivity;

import java.util.Arrays;

public class EmgRmsGraph {

    private XYSeries series1;
    private XYSeries series2;
    private MyBarFormatter formatter1;
    private MyBarFormatter formatter2;
    private MyBarFormatter selectionFormatter;
    private MainActivity mParent;
    private XYPlot mPlot = null;

    private int channel;

    /**
     * Fill colours picked by channel in initPlot: index 0 for channel 0 and index 2 for channel 1.
     */
    private static final int[] BAR_RANGE_COLORS = new int[] { Color.rgb(0,200,0), Color.rgb(255,220,0), Color.rgb(255,45,0) };

    public EmgRmsGraph(View vPlot, int channelIn) {
        channel = channelIn;
        mPlot = (XYPlot)vPlot;
        initPlot();
    }
    public EmgRmsGraph(XYPlot plotIn, int channelIn) {
        channel = channelIn;
        mPlot = plotIn;
        initPlot();
    }

    private void initPlot () {
        // initial y-value to plot:
        Number[] series1Numbers10 = {30};
        // turn the above array into an XYSeries:
        series1 = new SimpleXYSeries(
                Arrays.asList(series1Numbers10),          // SimpleXYSeries takes a List so turn our array into a List
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, // Y_VALS_ONLY means use the element index as the x value
                "Left");                             // Set the display title of the series
        // Channel 0 gets the green fill and channel 1 the red fill; both use a light grey border.
        if (channel == 0)
            formatter1 =
                    new MyBarFormatter(BAR_RANGE_COLORS[0], Color.LTGRAY);
        else if (channel == 1)
            formatter1 =
                    new MyBarFormatter(BAR_RANGE_COLORS[2], Color.LTGRAY);
        // add a new series' to the xyplot:
        mPlot.addSeries(series1, formatter1);
        // The cast holds because the formatter passed to addSeries declares MyBarRenderer, so the
        // plot has created one.
        MyBarRenderer renderer = (MyBarRenderer) mPlot.getRenderer(MyBarRenderer.class);

        renderer.setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE);
        renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH);
        renderer.setBarWidth(50);
        renderer.setBarGap(10);
        // A domain of -1..1 around the single x value 0 places the bar in the middle.
        mPlot.setDomainLowerBoundary(-1, BoundaryMode.FIXED);
        mPlot.setDomainUpperBoundary(1, BoundaryMode.FIXED);

        mPlot.setTicksPerRangeLabel(10);

        mPlot.setTicksPerRangeLabel(10);
        cleanUp();
        // With the range fixed at 0..100, the starting value of 30 fills about a third of the
        // height.
        mPlot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
        mPlot.redraw();
    }

    /**
     * Removes the legend, the domain and range label widgets and the title from the layout, and
     * sets the background, grid, label and origin-line paints to null, leaving only the bar.
     */
    private void cleanUp() {
        mPlot.setBackgroundPaint(null);                         // No background
        mPlot.getGraphWidget().setBackgroundPaint(null);        // grid background
        mPlot.getGraphWidget().setGridBackgroundPaint(null);    // The mesh
        mPlot.getLayoutManager().remove(mPlot.getLegendWidget());               // No Legend
        mPlot.getLayoutManager().remove(mPlot.getDomainLabelWidget());          // No bottom labels
        mPlot.getGraphWidget().setDomainLabelPaint(null);                       // Hide axis labels
        mPlot.getGraphWidget().setDomainOriginLabelPaint(null);
        mPlot.setBorderPaint(null);
        mPlot.getLayoutManager().remove(mPlot.getRangeLabelWidget());           // No left labels
        mPlot.getGraphWidget().setRangeLabelPaint(null);
        mPlot.getGraphWidget().setRangeOriginLabelPaint(null);
        mPlot.getGraphWidget().setDomainOriginLinePaint(null);
        mPlot.getGraphWidget().setRangeOriginLinePaint(null);
        // no title
        mPlot.getLayoutManager().remove(mPlot.getTitleWidget());
    }

    /**
     * Makes the plot build MyBarRenderer for series added with this formatter.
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
         * Each bar uses the series' formatter regardless of its index.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            return getFormatter(series);
        }
    }

}
