/*
 * Plots the frequency spectrum of EMG sample blocks, with a vertical line at the spectrum's median
 * point. addValuesAndPlot keeps a 1024-sample block in values and starts an AsyncTask. In the
 * background the block is normalized and transformed with a JTransforms real FFT, then reduced to
 * scaled magnitudes. The task then finds the bin that splits the spectrum's area in half and
 * smooths the magnitudes with a moving mean. onPostExecute loads the smoothed spectrum into series
 * and redraws the median line and title; setControl supplies the axis label format and the title
 * prefix, which stays empty until it is called.
 */
package com.jalvaza.lommelabben.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.jalvaza.applib.plottools.PlotStyler;
import com.jalvaza.applib.plottools.XYPlotLabelFormatter;
import com.jalvaza.lommelabben.R;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public class EmgFftEmbeddedGraph extends XYPlot {
	private CameraFragment control = null;
	private int channel = -1;
	
	private SimpleXYSeries series = null;
	private SimpleXYSeries verticalLine = null;
	
	/**
	 * Set by addValuesAndPlot on the UI thread and read by the background task, which writes its
	 * normalized samples back into this same array, the one the caller passed in.
	 */
	protected double[] values = null;
	/**
	 * 514 bins: one zero, then 511 magnitudes, then two zeros, as filled in doInBackground.
	 */
	protected int lengthFft = 512 + 2;
	protected int lengthEmg = 1024;
	protected int fftWindow = 1024;
	
	private String fftMedianTitle = "";
	
	public EmgFftEmbeddedGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initPlot();
	}

	public EmgFftEmbeddedGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.initPlot();
	}

	public EmgFftEmbeddedGraph(Context context, String title) {
		super(context, title);
		
		this.initPlot();
	}
	
	private void initPlot() {
		this.series = new SimpleXYSeries("Data");
		this.series.useImplicitXVals();
		addSeries(series, new LineAndPointFormatter(this.getResources().getColor(R.color.color_emg_plot_channel_0), null, null, null));
		
		this.verticalLine = new SimpleXYSeries("Median");
		addSeries(verticalLine, new LineAndPointFormatter(this.getResources().getColor(R.color.color_emg_fft_vertical_line), null, null, null));
		
		PlotStyler.stylePlot(this,	Color.WHITE);
		
		PlotStyler.cleanUp(this, false, true, false, false, true, false, true, true, false, true);
		
		this.setDomainStep(XYStepMode.SUBDIVIDE, 6);
	}
	
	public void reset() {
		// Empties both series in place; initPlot cannot run twice, since its styling reads paints
		// that its own clean-up removed.
		while (this.series.size() > 0) {
			this.series.removeFirst();
		}
		while (this.verticalLine.size() > 0) {
			this.verticalLine.removeFirst();
		}
	}
	
	public void addValuesAndPlot(double[] valuesIn) {
		// Blocks of any other length are ignored and no task is started.
		if (valuesIn.length == 1024) {
			this.values = valuesIn;
			
			new AsyncTaskComputeFft().execute(this);
		}
	}

	private DoubleFFT_1D fftDoTemp;
	private double[] fftTemp;
	
	/**
	 * The series is capped at fftData.length points, so each point added to a full series drops
	 * the oldest. After one call, a series that held 514 points holds only the new spectrum.
	 */
	protected void fftComputeFinished(double[] fftData) {
		for (int i=0; i < fftData.length; i++) {
			if (series.size() > fftData.length - 1) {
				series.removeFirst();
			}
			series.addLast(0,  fftData[i]);
		}
	}
	
	/**
	 * The line is two points, (x, 0) and (x, height), so both old points are removed together. The
	 * height is read from fftData at index medianValue.
	 */
	protected void updateMedianValue(double[] fftData, int medianValue) {
			// Without a prior setControl call the prefix is empty and the title is just the
			// number.
			this.setTitle(fftMedianTitle + Integer.toString(medianValue));
			
			if (verticalLine.size() > 0) {
				verticalLine.removeFirst();
				verticalLine.removeFirst();
			}
			
			verticalLine.addLast(medianValue, 0);
			verticalLine.addLast(medianValue, (int) Math.round(fftData[medianValue]));
	}
	
	public void setControl(CameraFragment controlIn, int channelIn) {
		this.control = controlIn;
		
		this.channel = channelIn;
		
		this.setDomainValueFormat(new XYPlotLabelFormatter().getFormat(XYPlotLabelFormatter.XAXIS, XYPlotLabelFormatter.FFT_GRAPH_FORMAT));
		
		this.fftMedianTitle = this.getResources().getString(R.string.fft_mean_title_pre) + Integer.toString(channel + 1) + " " + this.getResources().getString(R.string.fft_mean_title_start) + ": ";
	}
	
	private class AsyncTaskComputeFft extends AsyncTask<EmgFftEmbeddedGraph, Void, double[]> {
		private EmgFftEmbeddedGraph caller = null;
		private double[] fftData = null;
		private int medianValue = 0;
		private int channel = -1;
		
		public AsyncTaskComputeFft() {
			this.fftData = new double[lengthFft];
		}
		
		@Override
		protected double[] doInBackground(EmgFftEmbeddedGraph... params) {
			// params[0] is this graph itself, as passed by addValuesAndPlot.
			this.caller = params[0];
			// Read once, since a new block may replace the field meanwhile.
			double[] values = EmgFftEmbeddedGraph.this.values;
			
			if (values != null) {
				double max = 0;
				double min = 0;
				for (int i=0; i < values.length; i++) {
					if (values[i] > max) {
						max = values[i];
					}
					if (values[i] < min) {
						min = values[i];
					}
				}
				// diff is 0 when every sample is 0, which makes each normalized sample NaN.
				double diff = max - min;
				for (int i=0; i < fftWindow; i++) {
					values[i] = (values[i] + min) / diff;
				}
				
				fftDoTemp = new DoubleFFT_1D(values.length);
				// realForwardFull works in place on an array of twice the sample count, leaving
				// complex bin k with its real part at 2k and its imaginary part at 2k+1.
				fftTemp = new double[values.length*2];
				System.arraycopy(values, 0, fftTemp, 0, values.length);
				fftDoTemp.realForwardFull(fftTemp);
				
				int ctr = 0;
				
				// Index 0, the zero-frequency bin, is set to 0 rather than to its magnitude.
				fftData[ctr] = 0;
				ctr++;
				
				for (int i=2; i<fftWindow; i+=2) {
					// Bins 1 to 511 become their magnitude times 50, truncated to int.
					int amplitude = (int) (Math.sqrt(fftTemp[i]*fftTemp[i] + fftTemp[i+1]*fftTemp[i+1]) * 50);
					
					fftData[ctr] = amplitude;
					ctr++;
				}
				
				// Two trailing zeros fill indices 512 and 513, so ctr ends at 514, the array
				// length.
				fftData[ctr] = 0;
				ctr++;
				
				fftData[ctr] = 0;
				ctr++;
				
				// median value
				double areaUnderGraph = 0;
				for (int i=0; i<fftData.length; i++) {
					areaUnderGraph += fftData[i];
				}
				double halfOfArea = areaUnderGraph * 0.5;
				double tempSum = 0;
				medianValue = 0;
				for (int i=0; i<fftData.length; i++) {
					tempSum += fftData[i];
					// The first bin whose running sum passes half the total is the median. If
					// every bin is 0, the sum never passes and the median stays 0.
					if (tempSum > halfOfArea) {
						medianValue = i;
						break;
					}
				}
				// Rescales the bin index from 512 steps to 500, so bin 256 becomes 250. The result
				// is also used later as an index into the smoothed data.
				medianValue = (int) Math.round(500 * (medianValue / 512.0));
				
				// moving mean
				
				
				int lengthData = fftData.length;
				int limitFilter = 5;
				double[] filteredData = new double[lengthData];
				for (int i=0; i<lengthData; i++) {
					
					// Interior bins (7 to 508) add the centre and the bins 2 to 5 away on each
					// side, then divide by these 9 values.
					if ((i>6) && (i<=lengthData-limitFilter-1)) {
						double tempSumFilter = 0;
						for (int j=1; j<limitFilter; j++) {
							tempSumFilter += fftData[i - j - 1];
							tempSumFilter += fftData[i + j + 1];
						}
						filteredData[i] = (tempSumFilter + fftData[i]) / 9;
					} else if (i <= 6) {
						double tempSumFilter = 0;
						int j = 0;
						for (j=0; j<=i; j++) {
							tempSumFilter += fftData[j];
						}
						filteredData[i] = tempSumFilter / j;
					} else if (i > lengthData-limitFilter-1) {
						double tempSumFilter = 0;
						int j=1;
						for (j=1; j<limitFilter; j++) {
							tempSumFilter += fftData[i - j - 1];
						}
						for (j=0; i+j<lengthData;j++) {
							tempSumFilter += fftData[i+j];
						}
						filteredData[i] = tempSumFilter / (j+4);
					}
				}
				
				return filteredData;
			} else {
				// With no block stored, a zeroed 1024-entry array is plotted and the median stays
				// 0.
				return new double[1024];
			}
		}
		
		@Override
		protected void onPostExecute(double[] fftData) {
			// Runs on the UI thread, so the series and title are changed there.
			this.caller.fftComputeFinished(fftData);
			this.caller.updateMedianValue(fftData, medianValue);
		}
	}
}
