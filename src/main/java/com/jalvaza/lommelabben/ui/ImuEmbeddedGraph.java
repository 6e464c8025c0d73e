/*
 * Custom plot view that draws three rolling line traces, X, Y and Z, over a shared window of
 * samples. Each constructor calls initPlot, which adds three series whose x is the sample index,
 * colours them from resources, applies the shared plot styling and fixes the range to -180..180.
 * addData appends one sample to every series and drops the oldest once the window is full, so the
 * three series always stay the same length; reset empties them. showLegend toggles and styles the
 * legend, and setControl stores the fragment and sets the domain label format.
 */
package com.jalvaza.lommelabben.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.jalvaza.applib.plottools.PlotStyler;
import com.jalvaza.applib.plottools.XYPlotLabelFormatter;
import com.jalvaza.lommelabben.R;

public class ImuEmbeddedGraph extends XYPlot {

    /**
     * Line width applied to each of the three trace paints.
     */
    private static final float STROKE_WIDTH = 3;

    private CameraFragment control = null;

    private SimpleXYSeries seriesX = null;
    private SimpleXYSeries seriesY = null;
    private SimpleXYSeries seriesZ = null;

    /**
     * Window size: addData keeps each series at no more than this many samples.
     */
    private int lengthPlot = 200;

    public ImuEmbeddedGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlot();
    }

    public ImuEmbeddedGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPlot();
    }

    public ImuEmbeddedGraph(Context context, String title) {
        super(context, title);
        initPlot();
    }

    private void initPlot () {
        seriesX = new SimpleXYSeries("X");
        // With implicit x values the sample index is the x value, so the oldest sample is always
        // drawn at x 0 and the traces scroll left as old points are dropped.
        seriesX.useImplicitXVals();
        LineAndPointFormatter lpfx = new LineAndPointFormatter(
                getResources().getColor(R.color.color_imu_plot_x), null, null, null);
        lpfx.getLinePaint().setStrokeWidth(STROKE_WIDTH);
        addSeries(seriesX, lpfx);

        seriesY = new SimpleXYSeries("Y");
        seriesY.useImplicitXVals();
        LineAndPointFormatter lpfy = new LineAndPointFormatter(
                getResources().getColor(R.color.color_imu_plot_y), null, null, null);
        lpfy.getLinePaint().setStrokeWidth(STROKE_WIDTH);
        addSeries(seriesY, lpfy);

        seriesZ = new SimpleXYSeries("Z");
        seriesZ.useImplicitXVals();
        LineAndPointFormatter lpfz = new LineAndPointFormatter(
                getResources().getColor(R.color.color_imu_plot_z), null, null, null);
        lpfz.getLinePaint().setStrokeWidth(STROKE_WIDTH);
        addSeries(seriesZ, lpfz);

        PlotStyler.stylePlot(this, Color.WHITE);
        PlotStyler.cleanUp(this,false, true, true, false, true, false, true, false, false, true);
        // Splits the domain axis into 6 steps, whatever the current number of samples.
        setDomainStep(XYStepMode.SUBDIVIDE, 6);
        // The range stays fixed instead of scaling to the data.
        setRangeBoundaries(-180, 180, BoundaryMode.FIXED);
    }

    public void addData(double x, double y, double z)
    {
        // keep at most lengthPlot samples per series
        if (seriesX.size() > lengthPlot -1 ) {
            seriesX.removeFirst();
            seriesY.removeFirst();
            seriesZ.removeFirst();
        }
        // All three series are appended in the same call, so their indices match and reset can
        // loop on seriesX alone.
        seriesX.addLast(null, x);
        seriesY.addLast(null, y);
        seriesZ.addLast(null, z);
    }

    public void reset() {
        // Empties the three series in place; initPlot cannot run twice, since its styling reads
        // paints that its own clean-up removed.
        while (seriesX.size() > 0) {
            seriesX.removeFirst();
            seriesY.removeFirst();
            seriesZ.removeFirst();
        }
    }

    /**
     * The legend is laid out as a table of 3 columns by 1 row for X, Y and Z. It is 25 by 85 dp,
     * pinned to the top-left corner, and drawn over a black background at alpha 140 of 255.
     */
    public void showLegend(boolean show) {
        if (show) {
            getLegendWidget().setTableModel(new DynamicTableModel(3, 1));
            getLegendWidget().setSize(new SizeMetrics(PixelUtils.dpToPix(25), SizeLayoutType.ABSOLUTE, PixelUtils.dpToPix(85), SizeLayoutType.ABSOLUTE));
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.BLACK);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAlpha(140);
            getLegendWidget().setBackgroundPaint(bgPaint);
            getLegendWidget().setPadding(7, 1, 1, 1);
            getLegendWidget().setIconSizeMetrics(new SizeMetrics(PixelUtils.dpToPix(12), SizeLayoutType.ABSOLUTE, PixelUtils.dpToPix(12), SizeLayoutType.ABSOLUTE));
            getLegendWidget().position(PixelUtils.dpToPix(0), XLayoutStyle.ABSOLUTE_FROM_LEFT,
                    PixelUtils.dpToPix(0), YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
            getLegendWidget().getTextPaint().setTextSize(getResources().getDimension(R.dimen.title_font_size));
            getLegendWidget().setVisible(true);
        }
        else {
            // Hiding only clears visibility, so the earlier size and style stay for the next time
            // it is shown.
            getLegendWidget().setVisible(false);
        }
    }
    public void setControl (CameraFragment controlIn)
    {
        control = controlIn;
        // Sets the domain axis label format from XYPlotLabelFormatter using its x-axis and FFT
        // graph format constants.
        setDomainValueFormat(new XYPlotLabelFormatter().getFormat(XYPlotLabelFormatter.XAXIS, XYPlotLabelFormatter.FFT_GRAPH_FORMAT));
    }

}
