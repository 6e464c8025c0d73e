/*
 * Draws time series on an androidplot XYPlot and handles touch: one finger pans, two fingers zoom,
 * and a tap places a vertical time marker. Each new X window and marker time is passed to every
 * linked plot, and taps also seek an optional video view and controller. Data comes in through
 * addSeriesToPlot, which widens the X/Y extents and the drawn window, or through setAllData. For
 * raw and IMU chart types, the setAllData arrays are resampled into the plotted series by
 * rawPlotCheckPlot whenever the window changes. setChannel must run before data is added, since it
 * creates the series list and the linked-plot list. An inner AsyncTask writes a
 * semicolon-separated export that joins data from linked plots.
 */
package com.jalvaza.applib.plottools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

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
import com.jalvaza.applib.R;
import com.jalvaza.applib.gui.AnalyzeDataFragment;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * extends XYPlot and re-implements the onTouch method to handel scrolling/zooming. Also handles
 * links to other plots.
 *
 */

public class MySyncedGraph extends XYPlot implements View.OnTouchListener {

	/**
	 * Upper bound on points drawn for raw charts; a wider visible window is thinned to every n-th
	 * sample, where n is the visible count divided by this value, rounded down.
	 */
	private static final int DRAW_SIZE = 1000;
	/**
	 * Visible-sample count under which IMU charts copy every sample; above it, the thinning stride
	 * is still computed from DRAW_SIZE.
	 */
	private static final int DRAW_SIZE_IMU = 500;
	/**
	 * Gesture states held in mode: no gesture, one-finger pan or tap, and two-finger zoom.
	 */
	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;
	/**
	 * Selects the branch taken in resampling, range search, legend sizing, titles and export.
	 */
	private ChartTypeEnum type = ChartTypeEnum.UNDEFINED;
	/**
	 * Series currently registered with the plot; stays null until setChannel, so both
	 * addSeriesToPlot overloads need that call first.
	 */
	private ArrayList<SimpleXYSeries> seriesList = null;
	// holds the information which section of the original data is drawn
	private double[] drawnDomainBoundaries = null;
	// holds Y range boundaries (min, max) for drawn series
	private double[] drawnRangeBoundaries = { Double.MAX_VALUE, Double.MIN_VALUE };
	// holds Y range boundaries (min, max) for multiple drawn series
	private ArrayList<double[]> drawnRangeBoundariesMultipleSeries = new ArrayList<double[]>();
	/**
	 * Two points sharing one X value, drawn as the vertical time marker; created lazily by
	 * setSyncTimerMarkerPosition.
	 */
	private SimpleXYSeries timeMarkerSeries = null;
	/**
	 * True once any series has been added; clearPlot resets it.
	 */
	private boolean dataAdded = false;
	private int channel = -1;
	/**
	 * Line color used only by the one-argument addSeriesToPlot.
	 */
	private int color_2 = Color.rgb(0, 0, 255);
	// contains other MySyncedGraph plots if this plot is linked to others with respect to zooming and
	// scrolling changes
	private ArrayList<MySyncedGraph> linkedPlots = null;
	/**
	 * Set by showLegend(true) and never cleared here; only while it is set does
	 * findAndAdjustRangeBoundaries change range boundaries and titles.
	 */
	private boolean bigPlot = false;
	/**
	 * Current gesture state, moved between NONE, ONE_FINGER_DRAG and TWO_FINGERS_DRAG by onTouch.
	 */
	private int mode = NONE;
	// overall minimum X value of all data in series
	private double minX = Double.MAX_VALUE;
	// overall maximum X value of all data in series
	private double maxX = Double.MIN_VALUE;
	// overall minimum Y value of all data in series
	private double minY = Double.MAX_VALUE;
	// overall maximum Y value of all data in series
	private double maxY = Double.MIN_VALUE;
	// index of minimum Y value
	@SuppressWarnings("unused")
	private int minYIndex = Integer.MAX_VALUE;
	// index of maximum Y value
	@SuppressWarnings("unused")
	private int maxYIndex = Integer.MIN_VALUE;

	// optional links to a video player and its controller
	private VideoView videoView = null;
	/**
	 * Receives microsecond seek requests when the plot is tapped.
	 */
	private AnalyzeDataFragment controller = null;

	// holds the original data for the plot
	private double[][] allData = null;

	// optional do not show y values as raw data (microV) but rather as percentage of a mvc
	public boolean showAsPercent = false;

	/**
	 * Horizontal finger travel in pixels, summed over a one-finger drag and positive when the
	 * finger moves left; it is applied as one scroll on release.
	 */
	private float lastScrolling;

	/* Scrolling and Zooming Block */
	private float oldDistanceBetweenFingers = 0;
	/**
	 * Signed horizontal gap between the two pointers, summed across moves of a two-finger gesture;
	 * its ratio to the previous sum gives the zoom factor.
	 */
	private float distBetweenFingers;

	/**
	 * Position of the first finger, replaced on every one-finger move, so on release it holds the
	 * last position rather than the touch-down point.
	 */
	private PointF firstFinger;

	private double syncTimerPosition = 0;
	/**
	 * When true, each marker move rewrites the series titles with the value at the marker time.
	 */
	private boolean maximized = false;

	/**
	 * The constructors only forward to XYPlot; setChannel still has to be called before any series
	 * is added.
	 */
	public MySyncedGraph(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public MySyncedGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MySyncedGraph(Context context, String title) {
		super(context, title);
	}

	/*
	 * setter method for plot type
	 */
	public void setChartType(ChartTypeEnum typeIn) {
		this.type = typeIn;
	}

	/*
	 * getter method for plot type
	 */
	public ChartTypeEnum getChartType() {
		return type;
	}

	/*
	 * sets channel; 0-1 for emg channels, (-1)-(-3) for IMU X-Z
	 */
	public void setChannel(int channelIn) {
		// A fresh, empty list that both addSeriesToPlot overloads and clearPlot work on.
		seriesList = new ArrayList<SimpleXYSeries>();
		this.channel = channelIn;
		PlotStyler.stylePlot(this, -1);
		initPlot();
		// Existing links are kept, so calling setChannel again does not drop plots added through
		// addLinkedPlot.
		if (this.linkedPlots == null)
			this.linkedPlots = new ArrayList<MySyncedGraph>();
	}

	/*
	 * shows / hide legend
	 */
	public void showLegend(boolean show) {
		// Showing the legend also switches the plot into big-plot mode, which later range searches
		// rely on to set boundaries and titles.
		if (show) {
			bigPlot = true;
			// Runs with bigPlot already set, so the range and the title match the drawn window
			// right away.
			findAndAdjustRangeBoundaries();

			// The legend table is sized for the number of series each type shows: one for raw,
			// three for IMU, two for the rest.
			if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2)
				this.getLegendWidget().setTableModel(new DynamicTableModel(1, 1));
			else if (type == ChartTypeEnum.IMU) {
				this.getLegendWidget().setTableModel(new DynamicTableModel(1, 3));
			} else
				this.getLegendWidget().setTableModel(new DynamicTableModel(1, 2));

			// Frame sizes are in dp and converted by dpToPix. Raw charts use 20x120, IMU charts
			// 60x120, and other types 40x120.
			int surroundingFrameHeight = 120;
			int surroundingFrameWidth = 40;

			if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2) {
				surroundingFrameWidth = 20;
			} else if (type == ChartTypeEnum.IMU) {
				surroundingFrameWidth = 60;
				surroundingFrameHeight = 120;
			}

			this.getLegendWidget().setSize(
					new SizeMetrics(PixelUtils.dpToPix(surroundingFrameWidth),
							SizeLayoutType.ABSOLUTE, PixelUtils.dpToPix(surroundingFrameHeight),
							SizeLayoutType.ABSOLUTE));

			// Translucent black background: alpha 80 of 255 lets the curves show through.
			Paint bgPaint = new Paint();
			bgPaint.setColor(Color.BLACK);
			bgPaint.setStyle(Paint.Style.FILL);
			bgPaint.setAlpha(80);
			this.getLegendWidget().setBackgroundPaint(bgPaint);
			this.getLegendWidget().setPadding(7, 1, 1, 1);
			this.getLegendWidget().setIconSizeMetrics(
					new SizeMetrics(PixelUtils.dpToPix(10), SizeLayoutType.ABSOLUTE, PixelUtils
							.dpToPix(10), SizeLayoutType.ABSOLUTE));

			// Pinned to the bottom-right corner, offset inward by the legend margin dimensions.
			this.getLegendWidget().position(
					getResources().getDimension(R.dimen.plot_margin_legend_right), XLayoutStyle.ABSOLUTE_FROM_RIGHT,
					getResources().getDimension(R.dimen.plot_margin_legend_bottom), YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
					AnchorPosition.RIGHT_BOTTOM);
			this.getLegendWidget().getTextPaint().setTextSize(
					getResources().getDimension(R.dimen.title_font_size_small));
			this.getLegendWidget().setVisible(true);
		} else {
			this.getLegendWidget().setVisible(false);
		}
	}

	/**
	 * Scroll, zoom, reset and the linked-plot calls all pass through this override, so the local
	 * window copy and the Y extents follow every boundary change.
	 */
	@Override
	public void setDomainBoundaries(Number rangeMin, Number rangeMax, BoundaryMode mode) {
		super.setDomainBoundaries(rangeMin, rangeMax, mode);
		this.drawnDomainBoundaries = new double[] { rangeMin.doubleValue(), rangeMax.doubleValue() };
		findAndAdjustRangeBoundaries();
	}

	/**
	 * Refills the plotted series from allData for the samples inside drawnDomainBoundaries. The
	 * series are emptied and refilled in place, so the objects the plot already holds show the new
	 * points. Other chart types are left unchanged and not redrawn.
	 */
	private void rawPlotCheckPlot() {
		if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2) {
			if (this.drawnDomainBoundaries != null) {
				double startDraw = this.drawnDomainBoundaries[0];
				double stopDraw = this.drawnDomainBoundaries[1];
				if (this.allData != null) {
					int indexStart = 0;
					int indexStop = 0;
					// indexStart is the first sample whose timestamp is strictly greater than the
					// window start; it stays 0 if none is.
					for (int i = 0; i < this.allData[0].length; i++) {
						if (this.allData[0][i] > startDraw) {
							indexStart = i;
							break;
						}
					}
					// Example: timestamps 0.0, 0.1, 0.2 and so on, with window [0.25, 0.55], give
					// indexStart 3 and indexStop 6, so samples 3 to 5 (0.3 to 0.5) are drawn.
					for (int i = 0; i < this.allData[0].length; i++) {
						if (this.allData[0][i] > stopDraw) {
							indexStop = i;
							break;
						}
					}
					// A value of 0 means no timestamp passed the window end, so the range runs to
					// the last sample.
					if (indexStop == 0)
						indexStop = this.allData[0].length - 1;
					int numberOfDataPoints = indexStop - indexStart;
					SimpleXYSeries series = this.seriesList.get(0);
					while (series.size() > 0) {
						series.removeLast();
					}
					// Example: 3000 visible samples give a stride of 3, drawing about 1000 points.
					if (numberOfDataPoints < DRAW_SIZE) {
						for (int i = 0; i < numberOfDataPoints; i++) {
							series.addLast(this.allData[0][i + indexStart],
									this.allData[1][i + indexStart]);
						}
					} else {
						int ctr = indexStart;
						int dropCount = (int) Math
								.floor(((double) numberOfDataPoints / DRAW_SIZE));
						// Stops at indexStop or at the end of the data rows, whichever comes
						// first.
						while ((ctr < indexStop) && (ctr < this.allData[1].length)) {
							series.addLast(this.allData[0][ctr], this.allData[1][ctr]);
							ctr = ctr + dropCount;
						}
					}

				}
			}
			// Redraws even when nothing was resampled because the window or data is missing.
			this.redraw();
		} else if (this.type == ChartTypeEnum.IMU) {
			// Same selection as the raw branch, applied to three value rows at once.
			if (this.drawnDomainBoundaries != null) {
				double startDraw = this.drawnDomainBoundaries[0];
				double stopDraw = this.drawnDomainBoundaries[1];
				if (this.allData != null) {
					int indexStart = 0;
					int indexStop = 0;
					for (int i = 0; i < this.allData[0].length; i++) {
						if (this.allData[0][i] > startDraw) {
							indexStart = i;
							break;
						}
					}
					for (int i = 0; i < this.allData[0].length; i++) {
						if (this.allData[0][i] > stopDraw) {
							indexStop = i;
							break;
						}
					}
					if (indexStop == 0)
						indexStop = this.allData[0].length - 1;
					int numberOfDataPoints = indexStop - indexStart;
					// Expects series 0, 1 and 2 to exist and to match value rows 1, 2 and 3 of
					// allData.
					SimpleXYSeries seriesX = this.seriesList.get(0);
					SimpleXYSeries seriesY = this.seriesList.get(1);
					SimpleXYSeries seriesZ = this.seriesList.get(2);
					while (seriesX.size() > 0) {
						seriesX.removeLast();
					}
					while (seriesY.size() > 0) {
						seriesY.removeLast();
					}
					while (seriesZ.size() > 0) {
						seriesZ.removeLast();
					}
					// Under 500 visible samples, every sample is copied into all three series.
					if (numberOfDataPoints < DRAW_SIZE_IMU) {
						for (int i = 0; i < numberOfDataPoints; i++) {
							seriesX.addLast(this.allData[0][i + indexStart],
									this.allData[1][i + indexStart]);
							seriesY.addLast(this.allData[0][i + indexStart],
									this.allData[2][i + indexStart]);
							seriesZ.addLast(this.allData[0][i + indexStart],
									this.allData[3][i + indexStart]);
						}
					} else {
						int ctr = indexStart;
						// Example: 800 visible samples give floor(800 / 1000) = 0, which is raised
						// to 1 below so every sample is drawn; 2500 samples give a stride of 2.
						int dropCount = (int) Math
								.floor(((double) numberOfDataPoints / DRAW_SIZE));
						if (dropCount == 0)
							dropCount = 1;
						while ((ctr < indexStop) && (ctr < this.allData[0].length)) {
							seriesX.addLast(this.allData[0][ctr], this.allData[1][ctr]);
							seriesY.addLast(this.allData[0][ctr], this.allData[2][ctr]);
							seriesZ.addLast(this.allData[0][ctr], this.allData[3][ctr]);
							ctr = ctr + dropCount;
						}
					}
				}
			}
			this.redraw();
		}
	}

	/**
	 * Links go one way: for two plots to follow each other, each must add the other. Adding the
	 * same plot twice makes it receive every update twice.
	 */
	public void addLinkedPlot(MySyncedGraph add) {
		if (linkedPlots == null)
			linkedPlots = new ArrayList<MySyncedGraph>();
		linkedPlots.add(add);
	}

	/**
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeLinkedPlot(MySyncedGraph remove) {
		if (linkedPlots != null)
			linkedPlots.remove(remove);
	}

	/**
	 * Both targets are optional; a tap seeks whichever ones are non-null.
	 */
	public void addLinkedVideoController(VideoView videoViewIn, AnalyzeDataFragment controllerIn) {
		this.videoView = videoViewIn;
		this.controller = controllerIn;
	}

	/**
	 * Touch handling is off until this is called with true; false detaches the listener.
	 */
	public void activateDeactivateOnTouchListener(boolean activate) {
		if (activate) {
			setOnTouchListener(this);
		} else {
			setOnTouchListener(null);
		}
	}

	/**
	 * Applies tick-label sizes and graph margins from dimension resources, skipped when the graph
	 * widget is not yet available.
	 */
	private void initPlot() {
		addDefaultSeries();

		if (getGraphWidget() != null) {
			this.getGraphWidget().getDomainLabelPaint()
					.setTextSize(getResources().getDimension(R.dimen.plot_tick_label_font_size));
			this.getGraphWidget().getRangeLabelPaint()
					.setTextSize(getResources().getDimension(R.dimen.plot_tick_label_font_size));
			this.getGraphWidget().setMarginLeft(
					getResources().getDimension(R.dimen.plot_margin_left));
			this.getGraphWidget().setMarginBottom(
					getResources().getDimension(R.dimen.plot_margin_bottom));
			this.getGraphWidget()
					.setMarginTop(getResources().getDimension(R.dimen.plot_margin_top));

		}

	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this plot's
	 * bookkeeping.
	 */
	public ArrayList<SimpleXYSeries> getPlottedSeries() {
		return seriesList;
	}

	private void addDefaultSeries() {
	}

	/*
	 * adds a Data series to the plot and adds all individual x, y values into whole window
	 * boundaries lists
	 */
	public void addSeriesToPlot(SimpleXYSeries seriesAdd) {
		// Clears everything first, so this overload leaves only the given series on the plot, with
		// fresh extents and no time marker.
		clearPlot();
		LineAndPointFormatter lpf = new LineAndPointFormatter(color_2, null, null, null);
		addSeries(seriesAdd, lpf);
		seriesList.add(seriesAdd);
		dataAdded = true;

		// Widens the overall X extent that scroll, zoom and reset clamp against.
		for (int i = 0; i < seriesAdd.size(); i++) {
			if (seriesAdd.getX(i).doubleValue() < minX)
				minX = seriesAdd.getX(i).doubleValue();
			if (seriesAdd.getX(i).doubleValue() > maxX)
				maxX = seriesAdd.getX(i).doubleValue();
		}
		for (int i = 0; i < seriesAdd.size(); i++) {
			if (seriesAdd.getY(i).doubleValue() < minY) {
				minY = seriesAdd.getY(i).doubleValue();
				minYIndex = i;
			}
			if (seriesAdd.getY(i).doubleValue() > maxY) {
				maxY = seriesAdd.getY(i).doubleValue();
				maxYIndex = i;
			}
		}

		// clearPlot has just nulled the window, so it becomes the X extent of this series.
		if (drawnDomainBoundaries == null) {
			drawnDomainBoundaries = new double[] { minX, maxX };
		} else {
			drawnDomainBoundaries = new double[] {
					Math.min(minX, drawnDomainBoundaries[0]),
					Math.max(maxX, drawnDomainBoundaries[1]) };
		}
		findAndAdjustRangeBoundaries();
		redraw();

	}

	/*
	 * removes all data series
	 */
	public void clearPlot() {
		// Removes from the back so the remaining indexes stay valid while the list shrinks.
		if (seriesList != null) {
			int length = seriesList.size();
			for (int i = length - 1; i >= 0; i--) {
				removeSeries(seriesList.get(i));
				seriesList.remove(i);
			}
		}
		// The marker is dropped too; the next setSyncTimerMarkerPosition creates and adds a new
		// one.
		removeSeries(timeMarkerSeries);
		timeMarkerSeries = null;
		// Sentinel extents let the next added series or setAllData define new ones.
		minX = Double.MAX_VALUE;
		maxX = Double.MIN_VALUE;
		minY = Double.MAX_VALUE;
		maxY = Double.MIN_VALUE;
		drawnDomainBoundaries = null;
		dataAdded = false;
	}

	/**
	 * Row 0 holds timestamps in ascending order; raw plots read row 1 and IMU plots rows 1 to 3.
	 * minX and maxX are taken from the first and last timestamp; data without samples keeps them.
	 */
	public void setAllData(double[][] allDataIn) {
		this.allData = allDataIn;
		// Only the X extents are overwritten, replacing any taken from earlier series; the Y
		// extents are kept.
		if (allData != null && allData[0].length > 0) {
			minX = allData[0][0];
			maxX = allData[0][allData[0].length - 1];
		}
	}

	public double[][] getAllData() {
		return allData;
	}

	/*
	 * Y axis labels normally show raw data in mircro volts, optional you can ask to show data as
	 * percentage of an MVC
	 */
	public void toggleShowAsPercent(boolean showAsPercentIn) {
		this.showAsPercent = showAsPercentIn;
		Format newFormat;
		if (this.showAsPercent) {
			newFormat = new YLabelFormat();
		} else {
			newFormat = new YLabelDefaultFormat();
		}
		setRangeValueFormat(newFormat);
	}

	/**
	 * Runs the export off the UI thread. Only a RAW1 plot writes rows, and it reads the RAW2 and
	 * IMU data from its linked plots.
	 */
	public void exportData(AnalyzeDataFragment parent, String path, int[] rmsParameters, double mvcA, double mvcB) {
		ExportDataAsyncTask task = new ExportDataAsyncTask();
		task.setCaller(parent);
		task.setRmsParameters(rmsParameters);
		task.setMvcValues(mvcA, mvcB);
		task.execute(path);
	}

	/**
	 * Unlike the one-argument overload, this adds to what is already plotted. Color follows the
	 * channel code: 0 and 1 are EMG, and -1 to -3 are IMU X to Z. Any other code gets opaque black
	 * (0xFF000000).
	 */
	public void addSeriesToPlot(int channelIn, SimpleXYSeries seriesAdd) {
		int colorCh;
		if (channelIn == 0)
			colorCh = getResources().getColor(R.color.color_emg_plot_channel_0);
		else if (channelIn == 1)
			colorCh = getResources().getColor(R.color.color_emg_plot_channel_1);
		else if (channelIn == -1)
			colorCh = getResources().getColor(R.color.color_imu_plot_x);
		else if (channelIn == -2)
			colorCh = getResources().getColor(R.color.color_imu_plot_y);
		else if (channelIn == -3)
			colorCh = getResources().getColor(R.color.color_imu_plot_z);
		else
			colorCh = 0xFF000000;
		LineAndPointFormatter lpf = new LineAndPointFormatter(colorCh, null, null, null);
		addSeries(seriesAdd, lpf);
		seriesList.add(seriesAdd);
		dataAdded = true;

		// Extents only grow across calls until clearPlot resets them.
		for (int i = 0; i < seriesAdd.size(); i++) {
			if (seriesAdd.getX(i).doubleValue() < minX)
				minX = seriesAdd.getX(i).doubleValue();
			if (seriesAdd.getX(i).doubleValue() > maxX)
				maxX = seriesAdd.getX(i).doubleValue();
		}
		for (int i = 0; i < seriesAdd.size(); i++) {
			if (seriesAdd.getY(i).doubleValue() < minY)
				minY = seriesAdd.getY(i).doubleValue();
			if (seriesAdd.getY(i).doubleValue() > maxY)
				maxY = seriesAdd.getY(i).doubleValue();
		}
		// The window grows to cover both the earlier window and the new series.
		if (drawnDomainBoundaries == null) {
			drawnDomainBoundaries = new double[] { minX, maxX };
		} else {
			drawnDomainBoundaries = new double[] {
					Math.min(minX, drawnDomainBoundaries[0]),
					Math.max(maxX, drawnDomainBoundaries[1]) };
		}
		findAndAdjustRangeBoundaries();
		redraw();

	}

	public boolean hasData() {
		return this.dataAdded;
	}

	private void populateSeriesWithNullValues() {
		int length = this.seriesList.size();
		for (int j = 0; j < length; j++) {
			SimpleXYSeries series = seriesList.get(j);
			int lengthSeries = series.size();
			for (int i = 0; i < lengthSeries; i++) {
				if (series.size() > i)
					series.removeFirst();
				series.addLast(null, 0.0);
			}
		}
	}

	/**
	 * Keeps a small gesture state machine. Down starts a one-finger gesture. A second pointer with
	 * enough horizontal spread switches to zoom. Moves accumulate pan or spread, and the final up
	 * applies a tap, one scroll or one zoom. It always returns true, so the view consumes every
	 * event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Masking strips the pointer-index bits, so pointer down and up events match for any
		// finger.
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			firstFinger = new PointF(motionEvent.getX(), motionEvent.getY());
			mode = ONE_FINGER_DRAG;
			break;
		case MotionEvent.ACTION_UP:
			// A one-finger gesture whose net horizontal travel stays under 50 px either way counts
			// as a tap at the last recorded finger x.
			float sensitivity = 50;
			if ((mode == ONE_FINGER_DRAG) && (lastScrolling < sensitivity)
					&& (lastScrolling > -sensitivity)) {
				float tapPos = firstFinger.x;
				plotTapped(tapPos);
			} else if (mode == TWO_FINGERS_DRAG) {
				// Example: a spread of 100 at pointer down, then moves measuring 110 and 120,
				// leaves old = 210 and sum = 330. The scale is 210 / 330 ≈ 0.64, so the window
				// narrows to about 64% of its span.
				zoom(oldDistanceBetweenFingers / distBetweenFingers);
				// Clamps only the local window copy to the data extents; the plot's own boundaries
				// were set by zoom.
				fixBoundariesForZoom();
				distBetweenFingers = 0;
				redraw();
			} else if (mode == ONE_FINGER_DRAG) {
				// The pan is applied once, on release, from the travel summed during the moves.
				scroll(lastScrolling);
				lastScrolling = 0;
				fixBoundariesForScroll();
				redraw();
			}
			lastScrolling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG) {
				// Refreshes the plot's calculated extents, which scroll and zoom read through
				// getCalculatedMinX and getCalculatedMaxX.
				calculateMinMaxVals();
				PointF oldFirstFinger = firstFinger;
				firstFinger = new PointF(motionEvent.getX(), motionEvent.getY());
				// Moving left adds positive travel, which shifts the window toward later X values.
				lastScrolling = lastScrolling + oldFirstFinger.x - firstFinger.x;
			} else if ((mode == TWO_FINGERS_DRAG) && (motionEvent.getPointerCount() > 1)) {
				calculateMinMaxVals();
				float oldDist = distBetweenFingers;
				float newDist = distance(motionEvent);
				oldDistanceBetweenFingers = oldDist;
				// A sign change means the fingers crossed, so that move is not added to the sum;
				// the previous sum has already been stored as the old distance.
				if (((oldDist > 0) && (newDist < 0)) || ((oldDist < 0) && (newDist > 0)))
					break;
				distBetweenFingers = distBetweenFingers + newDist;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A horizontal spread of 5 px or less keeps the gesture in one-finger mode.
			distBetweenFingers = distance(motionEvent);
			if ((distBetweenFingers > 5f) || (distBetweenFingers < -5f)) {
				mode = TWO_FINGERS_DRAG;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// A two-finger gesture keeps its mode until the last finger's ACTION_UP zooms, and
			// moves of the finger left are skipped.
			if (mode != TWO_FINGERS_DRAG)
				mode = ONE_FINGER_DRAG;
			break;
		}
		return true;
	}

	/*
	 * locates min and max values for Y axes, for all data and for data shown at any one point
	 * inside the window.
	 */
	private void findAndAdjustRangeBoundaries() {
		// Starting the maximum at -Double.MAX_VALUE lets all-negative data register a maximum.
		drawnRangeBoundaries = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
		drawnRangeBoundariesMultipleSeries = new ArrayList<double[]>();

		if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2) {
			if (allData != null) {
				// Raw charts scan row 1 over the half-open window [start, end).
				for (int i = 0; i < allData[1].length; i++) {
					if ((allData[0][i] >= drawnDomainBoundaries[0])
							&& (allData[0][i] < this.drawnDomainBoundaries[1])) {
						if (allData[1][i] < drawnRangeBoundaries[0])
							drawnRangeBoundaries[0] = allData[1][i];
						if (allData[1][i] > drawnRangeBoundaries[1])
							drawnRangeBoundaries[1] = allData[1][i];
					}
				}
			}
		} else if (type == ChartTypeEnum.IMU) {
			if (allData != null) {
				double min = Double.MAX_VALUE;
				double max = -Double.MAX_VALUE;
				// IMU charts merge rows 1 to 3 into one min and max, over the open window (start,
				// end).
				for (int i = 1; i < 4; i++) {
					for (int j = 0; j < allData[0].length; j++) {
						if (allData[0][j] > drawnDomainBoundaries[0]
								&& allData[0][j] < drawnDomainBoundaries[1]) {
							if (allData[i][j] < min)
								min = allData[i][j];
							if (allData[i][j] > max)
								max = allData[i][j];
						}
					}
				}
				drawnRangeBoundaries[0] = min;
				drawnRangeBoundaries[1] = max;
			}
		} else {
			// Other types collect the overall min and max of the visible points, plus a per-series
			// mean and maximum for the titles. A series with no visible points divides by zero, so
			// its mean is NaN.
			for (int i = 0; i < seriesList.size(); i++) {
				SimpleXYSeries seriesTemp = seriesList.get(i);
				double[] meanMaxRms = { 0, Double.MIN_VALUE };
				int numberOfDataValues = 0;
				for (int j = 0; j < seriesTemp.size(); j++) {
					if ((seriesTemp.getX(j).doubleValue() > drawnDomainBoundaries[0])
							&& (seriesTemp.getX(j).doubleValue() < drawnDomainBoundaries[1])) {
						numberOfDataValues++;
						if (seriesTemp.getY(j).doubleValue() < drawnRangeBoundaries[0])
							drawnRangeBoundaries[0] = seriesTemp.getY(j).doubleValue();
						if (seriesTemp.getY(j).doubleValue() > drawnRangeBoundaries[1])
							drawnRangeBoundaries[1] = seriesTemp.getY(j).doubleValue();
						if (seriesTemp.getY(j).doubleValue() > meanMaxRms[1])
							meanMaxRms[1] = seriesTemp.getY(j).doubleValue();
						meanMaxRms[0] += seriesTemp.getY(j).doubleValue();
					}
				}
				meanMaxRms[0] = meanMaxRms[0] / numberOfDataValues;
				drawnRangeBoundariesMultipleSeries.add(meanMaxRms);
			}
		}

		// Example: a visible min of -300 and max of 120 give 300, so raw charts span -300 to 300
		// and stay centered on zero.
		double minMaxMax = Math.max(Math.abs(drawnRangeBoundaries[0]),
				Math.abs(drawnRangeBoundaries[1]));
		// big plot
		if (this.bigPlot) {

			if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2) {
				setRangeBoundaries(-minMaxMax, minMaxMax, BoundaryMode.FIXED);
				String title = "";
				if (type == ChartTypeEnum.RAW1)
					title = getResources().getString(R.string.plot_title_analyze_raw0);
				if (type == ChartTypeEnum.RAW2)
					title = getResources().getString(R.string.plot_title_analyze_raw1);
				title = title + " min: "
						+ String.format("%.0f", drawnRangeBoundaries[0])
						+ ", max: "
						+ String.format("%.0f", drawnRangeBoundaries[1]);
				this.setTitle(title);
			} else if (type == ChartTypeEnum.RMS) {
				String addPercent = "";
				if (this.showAsPercent)
					addPercent = "%";
				String title = getResources().getString(R.string.plot_title_analyze_rms);
				for (int i = 0; i < this.drawnRangeBoundariesMultipleSeries.size(); i++) {
					title = title
							+ " Ch"
							+ Integer.toString(i + 1)
							+ ": mean: "
							+ String.format("%.0f", drawnRangeBoundariesMultipleSeries.get(i)[0])
							+ addPercent
							+ ", max: "
							+ String.format("%.0f", drawnRangeBoundariesMultipleSeries.get(i)[1])
							+ addPercent;
				}
				this.setTitle(title);
			} else if (type == ChartTypeEnum.FFT) {
				String title = getResources().getString(R.string.plot_title_analyze_fft);
				for (int i = 0; i < this.drawnRangeBoundariesMultipleSeries.size(); i++) {
					title = title
							+ " Ch"
							+ Integer.toString(i + 1)
							+ ", max: "
							+ String.format("%.0f", drawnRangeBoundariesMultipleSeries.get(i)[1]);
				}
				this.setTitle(title);
			} else {
				// Covers IMU and any other type: AUTO mode with the visible min and max.
				setRangeBoundaries(drawnRangeBoundaries[0], drawnRangeBoundaries[1],
						BoundaryMode.AUTO);
			}
		}
	}
	

	/*
	 * The position along the x-axis associated with the pan.
	 */
	private float calculateOffset(float pan) {
		// Converts a pan in pixels to X units. Example: a span of 10 over a 1000 px wide view is
		// 0.01 per pixel, so 50 px becomes 0.5.
		float calculatedMinX = getCalculatedMinX().floatValue();
		float calculatedMaxX = getCalculatedMaxX().floatValue();
		float domainSpan = calculatedMaxX - calculatedMinX;
		float step = domainSpan / (float) getWidth();
		float offset = (pan * step);
		return offset;
	}

	/**
	 * Shifts both ends by the converted pan and clamps each end on its own, so the window can
	 * shrink at the edges. Example: window [0, 10], minX 0 and a pan of -100 px at 0.01 per pixel
	 * give [-1, 9], clamped to [0, 9].
	 */
	private void scroll(float pan) {
		float calculatedMinX = getCalculatedMinX().floatValue();
		float calculatedMaxX = getCalculatedMaxX().floatValue();
		float offset = calculateOffset(pan);
		Number newMinX = calculatedMinX + offset;
		Number newMaxX = calculatedMaxX + offset;
		if (newMinX.doubleValue() < minX)
			newMinX = minX;
		if (newMaxX.doubleValue() > maxX)
			newMaxX = maxX;
		setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
		this.findAndAdjustRangeBoundaries();
		this.rawPlotCheckPlot();
		// Each linked plot gets the same window. The list is null unless setChannel or
		// addLinkedPlot has run.
		for (MySyncedGraph l : linkedPlots)
			l.scrollFromLinked(newMinX.doubleValue(), newMaxX.doubleValue());
	}

	private void fixBoundariesForScroll() {
		// Moves the window back inside [minX, maxX] while keeping its width. Example: [-2, 8] with
		// minX 0 becomes [0, 10].
		double diff = drawnDomainBoundaries[1] - drawnDomainBoundaries[0];
		if (drawnDomainBoundaries[0] < minX) {
			drawnDomainBoundaries[0] = minX;
			drawnDomainBoundaries[1] = drawnDomainBoundaries[0] + diff;
		}
		if (drawnDomainBoundaries[1] > maxX) {
			drawnDomainBoundaries[1] = maxX;
			drawnDomainBoundaries[0] = drawnDomainBoundaries[1] - diff;
		}
	}

	private void fixBoundariesForZoom() {
		// The sentinel checks skip clamping while no data has set the extents.
		if (minX != Double.MAX_VALUE)
			if (drawnDomainBoundaries[0] < minX) {
				drawnDomainBoundaries[0] = minX;
			}
		if (maxX != Double.MIN_VALUE)
			if (drawnDomainBoundaries[1] > maxX) {
				drawnDomainBoundaries[1] = maxX;
			}
	}


	private float distance(MotionEvent event) {
		// Only the signed x gap between pointers 0 and 1 is used; vertical separation is ignored.
		// The event must carry two pointers.
		float x = event.getX(0) - event.getX(1);
		return x;
	}

	/*
	 * re: scrolling and zooming: these functions can be activated by linked plots with plot as
	 * parameter
	 */
	public void scrollFromLinked(double newFrom, double newTo) {
		// Does not notify this plot's own links, so mutually linked plots do not bounce updates
		// back and forth.
		this.drawnDomainBoundaries = new double[] { newFrom, newTo };
		setDomainBoundaries(newFrom, newTo, BoundaryMode.FIXED);
		this.findAndAdjustRangeBoundaries();
		this.rawPlotCheckPlot();
		redraw();
	}

	/*
	 * moves the time marker to the time specified and seeks the linked video to it
	 */
	private void setSyncTimeAndSeekVideo(double value) {
		// value is in seconds. Example: 1.2345 seeks the VideoView to 1235 ms (Math.round(1234.5))
		// and the controller to 1234500 µs.
		this.setSyncTimerMarkerPosition(value);
		if (this.videoView != null)
			this.videoView.seekTo((int) Math.round(value * 1000));
		if (this.controller != null)
			this.controller.videoSeekToMicroSec(Math.round(value * 1E6));
	}

	public void setSyncTimeFromLinked(double value) {
		// Moves only the marker: no video seek and no further propagation.
		this.setSyncTimerMarkerPosition(value);
	}

	public void zoomFromLinkedList(double newFrom, double newTo) {
		// Same steps as scrollFromLinked; the zoom-specific name is kept for callers.
		this.drawnDomainBoundaries = new double[] { newFrom, newTo };
		setDomainBoundaries(newFrom, newTo, BoundaryMode.FIXED);
		this.findAndAdjustRangeBoundaries();
		this.rawPlotCheckPlot();
		redraw();
	}

	/*
	 *
	 * resets domain boundaries to the whole data range
	 *
	 */

	public void resetDomainBoundaries() {
		// Shows the full X extent, then refills the resampled series and moves the marker back to
		// 0.
		this.drawnDomainBoundaries = new double[] { minX, maxX };
		setDomainBoundaries(minX, maxX, BoundaryMode.FIXED);
		this.findAndAdjustRangeBoundaries();
		this.drawnDomainBoundaries[0] = this.minX;
		this.drawnDomainBoundaries[1] = this.maxX;
		this.rawPlotCheckPlot();
		this.setSyncTimerMarkerPosition(0);
		this.redraw();
	}

	public double[] getDomainBoundaries() {
		// Returns the internal array, so callers that write to it change this plot's window copy.
		if (drawnDomainBoundaries != null) {
			return drawnDomainBoundaries;
		}
		return new double[] { minX, maxX };
	}

	public double[] getDrawnDomainRange() {
		if (drawnDomainBoundaries == null)
			return getDomainBoundaries();
		return drawnDomainBoundaries;
	}

	public void setMaximized(boolean maximizedIn) {
		this.maximized = maximizedIn;
	}

	public void setSyncTimerMarkerPosition(double currentPos) {
		// Draws the marker as a vertical line spanning the current Y extents, symmetric about zero
		// for raw charts to match their range. The series is added to the plot once and afterwards
		// refilled in place.
		this.syncTimerPosition = currentPos;
		double[] timeMarkerMinMaxY = new double[2];
		if (this.type == ChartTypeEnum.RAW1 || this.type == ChartTypeEnum.RAW2) {
			timeMarkerMinMaxY[0] = -Math.max(Math.abs(this.drawnRangeBoundaries[0]),
					Math.abs(this.drawnRangeBoundaries[1]));
			timeMarkerMinMaxY[1] = Math.max(Math.abs(this.drawnRangeBoundaries[0]),
					Math.abs(this.drawnRangeBoundaries[1]));
		} else {
			timeMarkerMinMaxY[0] = this.drawnRangeBoundaries[0];
			timeMarkerMinMaxY[1] = this.drawnRangeBoundaries[1];
		}
		if (timeMarkerSeries == null) {
			timeMarkerSeries = new SimpleXYSeries("timeMarkerSeries");
			timeMarkerSeries.addLast(currentPos, timeMarkerMinMaxY[0]);
			timeMarkerSeries.addLast(currentPos, timeMarkerMinMaxY[1]);
			addSeries(timeMarkerSeries,
					new LineAndPointFormatter(Color.BLACK, null, null, null));
		} else {

			// Points are cleared only when the series holds more than one; the two new points are
			// then appended.
			if (timeMarkerSeries.size() > 1) {
				try {
					while (timeMarkerSeries.size() > 0) {
						timeMarkerSeries.removeFirst();
					}
				} catch (NoSuchElementException e) {

				}
			}
			timeMarkerSeries.addLast(currentPos, timeMarkerMinMaxY[0]);
			timeMarkerSeries.addLast(currentPos, timeMarkerMinMaxY[1]);
		}
		if (maximized)
			setDataValueInLegendText(currentPos);
		redraw();
	}

	private String findValueForTime(int seriesNumber, double time) {
		// Returns the first sample whose X is strictly greater than time, formatted to two
		// decimals, or "0.00" if none is. Raw charts read allData row 1 whatever seriesNumber is.
		// Example: time 0.25 with X values 0.0, 0.1, 0.2, 0.3 returns the value at 0.3.
		double retValue = 0;
		if (type == ChartTypeEnum.RAW1 || type == ChartTypeEnum.RAW2) {
			for (int i = 0; i < allData[0].length; i++) {
				if (allData[0][i] > time) {
					retValue = allData[1][i];
					break;
				}
			}
		} else {
			SimpleXYSeries series = this.seriesList.get(seriesNumber);
			for (int i = 0; i < series.size(); i++) {
				if (series.getX(i).doubleValue() > time) {
					retValue = series.getY(i).doubleValue();
					break;
				}
			}
		}
		String ret = String.format("%.2f", retValue);
		return ret;
	}

	private void setDataValueInLegendText(double syncLinePos) {
		// Retitles each plotted series by chart type and position. Indexes with no matching case
		// leave series null, so their titles stay unchanged.
		for (int i = 0; i < this.seriesList.size(); i++) {
			SimpleXYSeries series = null;
			String title = Double.toString(syncLinePos);
			String addPercent = "";
			if (this.showAsPercent)
				addPercent = "%";
			switch (type) {
			case RAW1: {
				series = this.seriesList.get(i);
				title = getResources().getString(R.string.plot_series_name_raw1)
						+ " t: "
						+ String.format("%.2f", syncLinePos)
						+ ", val: "
						+ findValueForTime(0, syncLinePos);
				break;
			}
			case RAW2: {
				series = this.seriesList.get(i);
				title = getResources().getString(R.string.plot_series_name_raw2)
						+ " t: "
						+ String.format("%.2f", syncLinePos)
						+ ", val: "
						+ findValueForTime(1, syncLinePos);
				break;
			}
			case IMU: {
				switch (i) {
				case 0: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_imux)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(0, syncLinePos);
					break;
				}
				case 1: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_imuy)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(1, syncLinePos);
					break;
				}
				case 2: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_imuz)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(2, syncLinePos);
					break;
				}
				}
				break;
			}
			case RMS: {
				switch (i) {
				case 0: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_rms1)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(0, syncLinePos)
							+ addPercent;
					break;
				}
				case 1: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_rms2)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(1, syncLinePos)
							+ addPercent;
					break;
				}
				}
				break;
			}
			case FFT: {
				switch (i) {
				case 0: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_fft1)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(0, syncLinePos);
					break;
				}
				case 1: {
					series = this.seriesList.get(i);
					title = getResources().getString(R.string.plot_series_name_fft2)
							+ " t: "
							+ String.format("%.2f", syncLinePos)
							+ ", val: "
							+ findValueForTime(1, syncLinePos);
					break;
				}
				}
				break;
			}
			default:
				break;
			}
			if (series != null)
				series.setTitle(title);
		}

	}

	public double getSyncTimerMarkerPosition() {
		// Reads the X of the marker's first point, or 0 when no marker exists.
		if (this.timeMarkerSeries != null)
			return this.timeMarkerSeries.getX(0).doubleValue();
		return 0;
	}

	/*
	 * when tapped, this plot, the linked plots and the connected videoplayer will position
	 * their timers at the tap time.
	 */
	private void plotTapped(float tapPos) {
		// Converts the pixel x to a domain value, moves this plot's marker, seeks the video and
		// updates the markers of the linked plots. Positions the widget rejects with
		// IllegalArgumentException are ignored.
		if (tapPos >= 0) {
			try {
				float newSyncLinePos = getGraphWidget().getXVal(tapPos).floatValue();
				this.setSyncTimeAndSeekVideo(newSyncLinePos);
				if (controller != null)
					controller.videoSeekToMicroSec(Math.round(newSyncLinePos * 1E6f));
				for (MySyncedGraph l : linkedPlots) {
					l.setSyncTimeFromLinked(newSyncLinePos);
				}
			} catch (IllegalArgumentException e) {
				// invalid tap position, ignored
			}
		}
	}

	/* Zooming Block */

	private void zoom(float scale) {
		// Rejects infinite or NaN factors (a zero finger spread gives those) and factors within
		// ±0.001 of zero.
		if (!Float.isInfinite(scale) && !Float.isNaN(scale) && (scale <= -.001 || scale >= .001)) {
			float calculatedMinX = getCalculatedMinX().floatValue();
			float calculatedMaxX = getCalculatedMaxX().floatValue();
			float domainSpan = calculatedMaxX - calculatedMinX;
			// Zooms about the window center. Example: window [2, 12] with scale 0.5 gives span 10,
			// midpoint 7 and offset 2.5, so the new window is [4.5, 9.5] before clamping.
			float domainMidPoint = calculatedMaxX - domainSpan / 2.0f;
			float offset = domainSpan * scale / 2.0f;

			Number newMinX = domainMidPoint - offset;
			Number newMaxX = domainMidPoint + offset;
			if (newMinX.doubleValue() < minX)
				newMinX = minX;
			if (newMaxX.doubleValue() > maxX)
				newMaxX = maxX;

			setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);

			// Linked plots get the same clamped window before this plot refreshes its own range
			// and resampled series.
			for (int i = 0; i < linkedPlots.size(); i++) {
				linkedPlots.get(i).zoomFromLinkedList(newMinX.doubleValue(),
						newMaxX.doubleValue());
			}
			findAndAdjustRangeBoundaries();
			this.rawPlotCheckPlot();
		}
	}

	/*
	 * own classes for formatting the condition to use "%" instead of raw microV
	 */
	private class YLabelFormat extends Format {

		private DecimalFormat myPercentageFormat1 = new DecimalFormat("#");
		private DecimalFormat myPercentageFormat2 = new DecimalFormat("#.#");

		@Override
		public StringBuffer format(Object object, StringBuffer buffer,
				FieldPosition field) {
			Double value = Double.valueOf(object.toString());
			StringBuffer ret = new StringBuffer();
			if (value < 10)
				ret.append(myPercentageFormat2.format(object, buffer, field));
			else
				ret.append(myPercentageFormat1.format(object, buffer, field));
			ret.append("%");
			return ret;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			// Parsing is not supported; labels are only ever formatted.
			return null;
		}

	}

	/**
	 * Shows raw Y labels with at most one decimal and no unit.
	 */
	private class YLabelDefaultFormat extends Format {

		private DecimalFormat myPercentageFormat1 = new DecimalFormat("#");
		private DecimalFormat myPercentageFormat2 = new DecimalFormat("#.#");

		@Override
		public StringBuffer format(Object object, StringBuffer buffer,
				FieldPosition field) {
			StringBuffer ret = new StringBuffer();
			ret.append(myPercentageFormat2.format(object, buffer, field));
			return ret;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}

	}

	/*
	 * extends AsyncTask to export data to a file in the background
	 */
	private class ExportDataAsyncTask extends AsyncTask<String, Integer, Boolean> {

		private AnalyzeDataFragment caller = null;
		private String filename = "";
		private int[] rmsParameters = null;
		private double mvcA = 0;
		private double mvcB = 0;
		private double progress = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			filename = params[0];

			try {
				// Only a RAW1 plot writes a file. Other types return true without writing, and the
				// caller is still told the export completed.
				if (type == ChartTypeEnum.RAW1) {
					FileWriter writer = new FileWriter(filename);
					writer.append("Exported data\n");
					double[][] allData0 = allData;
					double[][] allData1 = null;
					double[][] allData2 = null;
					// Picks up the second EMG channel and the IMU data from the linked plots; if
					// several links share a type, the last one wins.
					for (MySyncedGraph l : linkedPlots) {
						if (l.getChartType() == ChartTypeEnum.RAW2) {
							allData1 = l.getAllData();
						}
						if (l.getChartType() == ChartTypeEnum.IMU) {
							allData2 = l.getAllData();
						}
					}
					try {
						exportDataRaw(writer, allData0, allData1, allData2);
						writer.flush();
					} finally {
						writer.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		public void setRmsParameters(int[] rmsParametersIn) {
			rmsParameters = rmsParametersIn;
		}

		public void setMvcValues(double mvcAIn, double mvcBIn) {
			mvcA = mvcAIn;
			mvcB = mvcBIn;
		}
			
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Forwards the percentage published every 100 rows.
			if (caller != null) {
				caller.updateExportProgress(progress[0]);
			}
		}

		/**
		 * Writes one header line, then one row per first-channel sample. Rows stop before any
		 * timestamp passes the earliest end time among raw, RMS and IMU data.
		 */
		private void exportDataRaw(FileWriter writer, double[][] raw0, double[][] raw1,
				double[][] imu) throws IOException {
			writer.append("Time;");
			writer.append("EMG Raw Data Ch1 (microV);");
			writer.append("EMG Raw Data Ch2 (microV);");
			writer.append("EMG RMS Data Ch1 (microV), mvc: "
					+ String.format("%.2f", mvcA) + ";");
			writer.append("EMG RMS Data Ch2 (microV), mvc: "
					+ String.format("%.2f", mvcB) + ";");
			writer.append("Freq. spectrum median Ch1 (Hz);");
			writer.append("Freq. spectrum median Ch2 (Hz);");
			writer.append("Rotation X;");
			writer.append("Rotation Y;");
			writer.append("Rotation Z");
			writer.append('\n');

			// Only the second entry of rmsParameters is passed on to the RMS calculation.
			double[][] rms0 = CalculateTools.calculateRms(raw0, 1, rmsParameters[1]);
			double[][] rms1 = CalculateTools.calculateRms(raw1, 1, rmsParameters[1]);
			double[][] fft0 = CalculateTools.calculateFft(raw0, 1, 1024);
			double[][] fft1 = CalculateTools.calculateFft(raw1, 1, 1024);

			// find least range shared among data

			double lengthRaw0 = raw0[0][raw0[0].length - 1] - raw0[0][0];
			double lengthRaw1 = raw1[0][raw1[0].length - 1] - raw1[0][0];
			double lengthIMU = imu[0][imu[0].length - 1] - imu[0][0];
			double lengthRms0 = rms0[0][rms0[0].length - 1] - rms0[0][0];
			double lengthRms1 = rms1[0][rms1[0].length - 1] - rms1[0][0];
			double minLength = Math.min(lengthRaw0, lengthRaw1);
			minLength = Math.min(minLength, lengthIMU);
			minLength = Math.min(minLength, lengthRms0);
			minLength = Math.min(minLength, lengthRms1);

			// minEnd is the earliest final timestamp across the sources, so rows stop where the
			// shortest source ends.
			double endRaw0 = raw0[0][raw0[0].length - 1];
			double endRaw1 = raw1[0][raw1[0].length - 1];
			double endIMU = imu[0][imu[0].length - 1];
			double endRms0 = rms0[0][rms0[0].length - 1];
			double endRms1 = rms1[0][rms1[0].length - 1];
			double minEnd = Math.min(endRaw0, endRaw1);
			minEnd = Math.min(minEnd, endIMU);
			minEnd = Math.min(minEnd, endRms0);
			minEnd = Math.min(minEnd, endRms1);

			int ctrImu = 0;
			int ctrInterpolation = 0;

			for (int i = 0; i < raw0[0].length; i++) {
				

				// Past the end of the second channel its column writes NA.
				if ((raw0[0][i] > minEnd) || ((i < raw1[0].length) && (raw1[0][i] > minEnd))
						|| (imu[0][ctrImu] > minEnd))
					break;

				// publish progress
				if(i%100==0)
					publishProgress( (int)Math.round(((double)i/(double)raw0[0].length)*100.0));
				
				// Time is written with three decimals, values with two; each field ends with ';'.
				writer.append(String.format("%.3f", raw0[0][i]) + ";");
				writer.append(String.format("%1$.2f", raw0[1][i]) + ";");
				if (i < raw1[0].length) {
					writer.append(String.format("%.2f", raw1[1][i]) + ";");
				} else
					writer.append("NA;");
				// RMS columns write NA once the row index passes the end of the RMS data.
				if (i < rms0[0].length)
					writer.append(String.format("%.2f", rms0[1][i]) + ";");
				else
					writer.append("NA;");
				if (i < rms1[0].length)
					writer.append(String.format("%.2f", rms1[1][i]) + ";");
				else
					writer.append("NA;");
				// Spectrum columns repeat their last value once the rows outnumber the spectrum
				// points.
				if (i < fft0[0].length) {
					writer.append(String.format("%.2f", fft0[1][i]) + ";");
				} else
					writer.append(String.format("%.2f", fft0[1][fft0[0].length - 1]) + ";");
				if (i < fft1[0].length)
					writer.append(String.format("%.2f", fft1[1][i]) + ";");
				else
					writer.append(String.format("%.2f", fft1[1][fft1[0].length - 1]) + ";");
				// IMU values, interpolated between IMU samples
				if (ctrImu < imu[0].length - 1) {
					// The first row writes the first IMU sample directly and moves to the next
					// one.
					if (ctrImu == 0) {
						writer.append(String.format("%.2f", imu[1][ctrImu]) + ";");
						writer.append(String.format("%.2f", imu[2][ctrImu]) + ";");
						writer.append(String.format("%.2f", imu[3][ctrImu]) + ";");
						ctrImu = ctrImu + 1;
					} else {
						// While raw time is still before the current IMU timestamp, the step count
						// grows; otherwise it resets to 0 and the next IMU sample becomes the
						// base.
						if (raw0[0][i] < imu[0][ctrImu]) {
							ctrInterpolation = ctrInterpolation + 1;
						} else {
							ctrInterpolation = 0;
							ctrImu = ctrImu + 1;
						}
						double valX, valY, valZ;
						// Interpolation moves 1/20 of the way per step toward the next sample.
						// Example: a base of 10, a next value of 30 and 5 steps give 10 + 0.25 ×
						// 20 = 15. The last two samples are held without interpolation.
						if (ctrImu < imu[0].length - 2) {
							valX = imu[1][ctrImu] + (ctrInterpolation / 20.0)
									* (imu[1][ctrImu + 1] - imu[1][ctrImu]);
							valY = imu[2][ctrImu] + (ctrInterpolation / 20.0)
									* (imu[2][ctrImu + 1] - imu[2][ctrImu]);
							valZ = imu[3][ctrImu] + (ctrInterpolation / 20.0)
									* (imu[3][ctrImu + 1] - imu[3][ctrImu]);
						} else {
							valX = imu[1][ctrImu];
							valY = imu[2][ctrImu];
							valZ = imu[3][ctrImu];
						}
						writer.append(String.format("%.2f", valX) + ";");
						writer.append(String.format("%.2f", valY) + ";");
						writer.append(String.format("%.2f", valZ) + ";");
					}
				} else {
					// Once the counter reaches the last IMU sample, every later row writes NA in
					// the three rotation columns.
					writer.append("NA;");
					writer.append("NA;");
					writer.append("NA;");
				}
				writer.append('\n');
			}
		}

		/**
		 * Must be set before execute, because onPostExecute calls it without a null check.
		 */
		public void setCaller(AnalyzeDataFragment callerIn) {
			caller = callerIn;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only a successful run notifies the caller; failures stay silent apart from the
			// logged stack trace.
			if (success)
				caller.exportCompleted(true, this.filename);
		}

	}

}
