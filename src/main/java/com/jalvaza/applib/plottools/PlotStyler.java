/*
 * Static helpers that restyle an androidplot XYPlot in place, with no state of their own.
 * stylePlot hides the legend, squares the border, paints every label and title black, makes the
 * grid area white and picks one background colour from a small code. cleanUp strips the widgets,
 * labels and paints whose flag is false, and then always sets the range step to 10 or 8
 * subdivisions. Each method changes only the plot it is given.
 */
package com.jalvaza.applib.plottools;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.Plot;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

public class PlotStyler {

    /**
     * Method to make sure the graph plots have the correct style
     *
     * @param plot XYPlot
     * @param ch -1 white background, 0 blue background, 1 red background, otherwise transparent
     * @return XYPlot
     */
    public static XYPlot stylePlot(XYPlot plot, int ch){				//Hides the legend, sets the border and changes the background and text colours

        plot.getLegendWidget().setVisible(false);
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);


        plot.getRangeLabelWidget().pack();
        // Opaque black (alpha 255, all channels 0), shared by every axis label, origin label and
        // title paint below.
        int textColor = Color.argb(255, 0, 0, 0);
        plot.getGraphWidget().getDomainLabelPaint().setColor(textColor);
        plot.getGraphWidget().getRangeLabelPaint().setColor(textColor);

        plot.getGraphWidget().getGridBackgroundPaint().setColor(textColor);
        plot.getGraphWidget().getRangeLabelPaint().setColor(textColor);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(textColor);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(textColor);


        plot.getTitleWidget().getLabelPaint().setColor(textColor);
        plot.getRangeLabelWidget().getLabelPaint().setColor(textColor);
        plot.getDomainLabelWidget().getLabelPaint().setColor(textColor);

        // This runs after the grid background was given the text colour above, so the grid area
        // ends up white whatever ch is.
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);


        // ch sets the outer plot and the graph widget to the same colour; any value other than -1,
        // 0 or 1 falls through to transparent.
        if (ch == -1) {

            plot.getGraphWidget().getBackgroundPaint().setColor(Color.rgb(255, 255, 255));
            plot.getBackgroundPaint().setColor(Color.rgb(255,255,255));
        }
        else if (ch == 0) {

            // Light blue (130, 130, 255); the red case below swaps the red and blue channels.
            plot.getGraphWidget().getBackgroundPaint().setColor(Color.rgb(130, 130, 255));
            plot.getBackgroundPaint().setColor(Color.rgb(130, 130,255));

        }
        else if (ch == 1) {

            plot.getGraphWidget().getBackgroundPaint().setColor(Color.rgb(255, 130, 130));
            plot.getBackgroundPaint().setColor(Color.rgb(255, 130,130));

        }
        else {

            plot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
            plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        }
        // Returns the same instance that was passed in, so the call can be chained.
        return plot;
    }

    /**
     * Each false flag removes or blanks one element, while a true flag leaves it as it is. The
     * exceptions are a kept title, which gets a white background and 3 px padding, and the range
     * step, which is set whatever bStandardRangeStep is.
     */
    public static void cleanUp(XYPlot aplot,
                               boolean bBackground,
                               boolean bGridBackground,
                               boolean bLegend,
                               boolean bRangeLabels,
                               boolean bDomainLabels,
                               boolean bBorder,
                               boolean bGrid,
                               boolean bTitle,
                               boolean bMargins, boolean bStandardRangeStep) {

        // Opaque white paint, used only when the title is kept.
        Paint whitepaint = new Paint();

        whitepaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        if (!bBackground) {
            // Setting both paints to null leaves the outer and the graph backgrounds undrawn.
            aplot.setBackgroundPaint(null);
            aplot.getGraphWidget().setBackgroundPaint(null);
        }

        if (!bGridBackground) {
            if (aplot.getGraphWidget().getGridBackgroundPaint() != null) {
                aplot.getGraphWidget().setGridBackgroundPaint(null);
            }
        }

        if (!bLegend) {
            // Removing the widget from the layout manager takes it out of the plot layout.
            aplot.getLayoutManager().remove(aplot.getLegendWidget());
            aplot.getLegendWidget().setVisible(true);
        }

        if (!bRangeLabels) {
            aplot.getLayoutManager().remove(aplot.getRangeLabelWidget());
            aplot.getGraphWidget().setRangeLabelPaint(null);
            aplot.getGraphWidget().setRangeOriginLabelPaint(null);
            // A zero width frees the space the range tick labels took, on top of nulling their
            // paints.
            aplot.getGraphWidget().setRangeLabelWidth(0);
        }

        if (!bDomainLabels) {
            aplot.getLayoutManager().remove(aplot.getDomainLabelWidget());
            aplot.getGraphWidget().setDomainLabelPaint(null);
            // The domain labels get the same treatment as the range labels above: their widget is
            // removed, their paints are nulled and their width is set to zero.
            aplot.getGraphWidget().setDomainLabelWidth(0);
            aplot.getGraphWidget().setDomainOriginLabelPaint(null);
        }

        if (!bBorder) {
            aplot.setBorderPaint(null);
        }

        if (!bGrid) {
            aplot.getGraphWidget().setDomainOriginLinePaint(null);
            aplot.getGraphWidget().setRangeOriginLinePaint(null);
        }

        if (!bTitle) {
            aplot.getLayoutManager().remove(aplot.getTitleWidget());
        } else {
            aplot.getTitleWidget().setBackgroundPaint(whitepaint);
            aplot.getTitleWidget().setPadding(3, 3, 3, 3);
        }

        if (!bMargins) {
            // Zeroing both the grid padding and the widget margins lets the grid reach the edges
            // of the graph widget.
            aplot.getGraphWidget().setGridPadding(0, 0 ,0 ,0);
            aplot.getGraphWidget().setMargins(0, 0, 0, 0);
        }

        // With SUBDIVIDE the range is split into a fixed count of steps, 10 here or 8 otherwise,
        // rather than stepped by a value.
        if (bStandardRangeStep) {
            aplot.setRangeStep(XYStepMode.SUBDIVIDE, 10);
        } else {
            aplot.setRangeStep(XYStepMode.SUBDIVIDE, 8);
        }
    }



}
