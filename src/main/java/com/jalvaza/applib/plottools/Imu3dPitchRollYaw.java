/*
 * Shows the sensor's orientation, relative to a reference pose, as three angles in degrees, both
 * as text and as rolling line plots. Each quaternion that reaches imuQuat is multiplied by the
 * conjugate of itself and the stored reference, turned into heading, attitude and bank, and
 * appended to three series of fixed length. The reference is taken from the first sample and
 * replaced by the latest sample when the capture button is pressed. onCreateView must run before
 * samples arrive, because it creates the plot, the series and the text views that imuQuat writes
 * to. Every other listener callback is empty.
 */
package com.jalvaza.applib.plottools;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.jalvaza.applib.R;
import com.jalvaza.applib.imu.Quaternion;

import java.text.DecimalFormat;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;

public class Imu3dPitchRollYaw extends Fragment implements NeckSensorDeviceListener{


	/**
	 * Vertical bounds of the plot, in degrees. Angles from atan2 span at most ±180, so they fit
	 * inside.
	 */
	private static int[] plotRange = new int[] { -200, 200 };
	private SimpleXYSeries xSeries; 
	private SimpleXYSeries ySeries;
	private SimpleXYSeries zSeries;
	private XYPlot plot = null;
	/**
	 * Number of points each series keeps. Once a series holds this many, each new sample drops its
	 * oldest point.
	 */
	private int lengthPlot = 200;
	private int color0 = Color.BLACK;
	private int color1 = Color.RED;
	private int color2 = Color.BLUE;
	private double factorMvcPlotA = 1.0;
	private double factorMvcPlotB = 1.0;

	private TextView dataText0 = null;
	private TextView dataText1 = null;
	private TextView dataText2 = null;


	/**
	 * Reference orientation in w,x,y,z order. It stays null until the first sample, which then
	 * becomes the reference.
	 */
	private double[] initialQuat = null;
	/**
	 * Raw copy of the newest sample, taken before conjugation, so that a button press stores a
	 * usable reference.
	 */
	private double[] lastQuat = null;
	
	/**
	 * Degrees per radian. It scales the angles from atan2 and asin into degrees.
	 */
	private double scalingFactorQuat = 57.29577950560105;

	/**
	 * Stores the section number in the arguments under the key "msg".
	 */
	public static Imu3dPitchRollYaw newInstance(int sectionNumber) {
		Imu3dPitchRollYaw fragment = new Imu3dPitchRollYaw();
		Bundle args = new Bundle();
		args.putInt("msg", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().show();
		View v = inflater.inflate(R.layout.imu_graph_layout, container, false);

		plot = (XYPlot) v.findViewById(R.id.emg_rms_plot1);
		// stylePlot returns the plot that is used from here on, so its result replaces the field.
		plot = PlotStyler.stylePlot(plot, Color.WHITE);
		// The colours must be read before initPlot, because addSeries builds its formatters from
		// them.
		color0 = getResources().getColor(R.color.color_imu_plot_x);
		color1 = getResources().getColor(R.color.color_imu_plot_y);
		color2 = getResources().getColor(R.color.color_imu_plot_z);
		
		dataText0 = (TextView) v.findViewById(R.id.text_data_0);
		dataText1 = (TextView) v.findViewById(R.id.text_data_1);
		dataText2 = (TextView) v.findViewById(R.id.text_data_2);
		Button rec = (Button) v.findViewById(R.id.button_capture);
		rec.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					useNewStartQuat();
			}
		});
		
		initPlot();
		return v;
	}


	private void initPlot() {
		addSeries();
	}


	private void addSeries() {
		// Implicit x values make each series index its points 0, 1, 2 and so on, so the plot
		// scrolls as points are removed at the front.
		ySeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_a));
		ySeries.useImplicitXVals();
		zSeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
		zSeries.useImplicitXVals();
		xSeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
		xSeries.useImplicitXVals();
		// The y series (heading) uses color1, the z series (attitude) uses color2 and the x series
		// (bank) uses color0.
		plot.addSeries(ySeries, new LineAndPointFormatter(color1, null, null, null));
		plot.addSeries(zSeries, new LineAndPointFormatter(color2, null, null, null));
		plot.addSeries(xSeries, new LineAndPointFormatter(color0, null, null, null));
		plot.setRangeBoundaries(plotRange[0], plotRange[1], BoundaryMode.FIXED);
		plot.setRangeStep(XYStepMode.SUBDIVIDE, 13);
		populateSeriesWithNullValues();
	}

	/**
	 * Fills each series to lengthPlot zero points so the plot starts at full width. When a series
	 * is empty, size never exceeds i and the loop only appends, up to 200. When a series is
	 * already full, each pass removes one point and adds one zero.
	 */
	private void populateSeriesWithNullValues() {
		for (int i=0; i<lengthPlot; i++) {
			if (ySeries.size() > i) ySeries.removeFirst();
			if (zSeries.size() > i) zSeries.removeFirst();
			if (xSeries.size() > i) xSeries.removeFirst();
			ySeries.addLast(null, 0.0);
			zSeries.addLast(null, 0.0);
			xSeries.addLast(null, 0.0);
		}
	}

	public void setMvcChA(double mvc) {
	}


	public void setMvcChB(double mvc) {
	}


	public void referenceClockTime(long clockTime, boolean continuous) {
	}


	public void fullClockTimeSync(long sysTimeref, boolean continuous) {
	}


	public void referenceClockTimeSync(int timeSyncSeqNum, long time) {
	}


	public void batteryStatus(int status, int timestamp) {
	}


	public void eMGDataA(int value) {
	}


	public void eMGDataB(int value) {
	}


	public void eCGData(int value) {
	}


	public void cUSerialNumber(long number, int timestamp) {
	}


	public void cUFWRevision(String data, int timestamp) {
	}


	public void connectionLost() {
	}


	public void accLongitudinal(int value, int timestamp) {
	}


	public void accLateral(int value, int timestamp) {
	}


	public void accVertical(int value, int timestamp) {
	}


	public void eMGRMS(int rmsA, int rmsB, int timestamp) {
	}


	public void emgRmsB(int value, int timestamp) {

	}


	public void emgRmsA(int value, int timestamp) {

	}


	public void status(int value, int timestamp) {
	}


	public void heartRateConfidence(int value, int timestamp) {

	}


	public void heartRate(int value, int timestamp) {

	}


	public void eCGRaw(int value, int timestamp) {

	}


	public void eMGRawB(int value, int timestamp) {

	}


	public void eMGRawA(int value, int timestamp) {


	}


	public void eMGSignalQuality(int value, int timestamp) {


	}


	public void eCGSignalQuality(int value, int timestamp) {


	}


	public void rawActivityLevel(int value, int timestamp) {


	}


	public void skinTemperature(int value, int timestamp) {


	}


	public void indication(int value, int timestamp) {


	}


	public void messageOverrun(int value, int timestamp) {


	}


	public void combinedIMU(int gyroYaw, int gyroRoll, int gyroPitch, int accLong,
			int accLat, int accVert, int timestamp) {


	}


	public void gyroYaw(int value, int timestamp) {


	}


	public void gyroRoll(int value, int timestamp) {


	}


	public void gyroPitch(int value, int timestamp) {


	}

	/**
	 * Does nothing before the first sample, so the reference set from that first sample is kept.
	 */
	public void useNewStartQuat(){
		if (lastQuat != null){
			initialQuat = lastQuat.clone();
		}
	}
	
	/**
	 * The caller's array is negated in place below, so lastQuat and the first reference are cloned
	 * before that happens.
	 */
	public void imuQuat(double[] quat, int timestamp) {
		lastQuat = quat.clone();
		
		if (initialQuat == null){
			initialQuat = quat.clone();
		}
		// Negating x, y and z gives the conjugate, which is the inverse of a unit quaternion.
		// Multiplying it by the reference yields the rotation between the current pose and the
		// reference pose. For the first sample the reference equals the sample, so the product is
		// [1,0,0,0] and all three angles are 0.
		quat[1] = -quat[1];
		quat[2] = -quat[2];
		quat[3] = -quat[3];
		
		double[] newQuat = Quaternion.multiplicate(quat, initialQuat);
		// Renormalising keeps the product a unit quaternion, which the singularity test and the
		// asin below depend on.
		newQuat = Quaternion.normalize(newQuat);
		
		double heading, attitude, bank;
		// Assuming quaternion is normalised then singularity test is along these lines.
		double test = newQuat[1]*newQuat[2] + newQuat[3]*newQuat[0];
		// When test is near +0.5, attitude is close to +90° and bank can't be separated from
		// heading. Bank is fixed at 0, and heading takes the whole rotation from x and w.
		if (test > 0.499) { // singularity at north pole
			heading = 2 * Math.atan2(newQuat[1],newQuat[0]);
			attitude = Math.PI/2;
			bank = 0;
		} else 	if (test < -0.499) { // singularity at south pole
			heading = -2 * Math.atan2(newQuat[1],newQuat[0]);
			attitude = - Math.PI/2;
			bank = 0;
		} else {
			double sqx = newQuat[1]*newQuat[1];
			double sqy = newQuat[2]*newQuat[2];
			double sqz = newQuat[3]*newQuat[3];
			// The general case. For the identity [1,0,0,0], heading = atan2(0,1) = 0, attitude =
			// asin(0) = 0 and bank = 0.
			heading = Math.atan2(2*newQuat[2]*newQuat[0]-2*newQuat[1]*newQuat[3] , 1 - 2*sqy - 2*sqz);
			attitude = Math.asin(2*test);
			bank = Math.atan2(2*newQuat[1]*newQuat[0]-2*newQuat[2]*newQuat[3] , 1 - 2*sqx - 2*sqz);
		}
		heading *= scalingFactorQuat;
		bank *= scalingFactorQuat;
		attitude *= scalingFactorQuat;

		// The x readout and series show bank, y shows heading and z shows attitude.
		final double xFinal = bank; 
		final double yFinal = heading; 
		final double zFinal = attitude; 

		// TextViews may only be changed on the UI thread, so the text update is posted there. The
		// series are updated on the calling thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				dataText0.setText(new DecimalFormat("#.##").format(xFinal));
				dataText1.setText(new DecimalFormat("#.##").format(yFinal));
				dataText2.setText(new DecimalFormat("#.##").format(zFinal));
			}
		});
		
		// Only ySeries is checked, because all three series always gain and lose points together
		// and stay the same length.
		if (ySeries.size() >= lengthPlot) {
			ySeries.removeFirst();
			zSeries.removeFirst();
			xSeries.removeFirst();
		}
		ySeries.addLast(null, yFinal);
		zSeries.addLast(null, zFinal);
		xSeries.addLast(null, xFinal);
		plot.redraw();
	}

	@Override
	public void emgRawAdcData(ADCData dataADC) {}

	@Override
	public void emgRawMicroVoltCalcA(double data, long timestamp) {}


	@Override
	public void emgRawMicroVoltCalcB(double data, long timestamp) {}
	
	@Override
	public void imuQuat(IMUData data) {imuQuat(new double[]{data.quaternion.w, data.quaternion.x, data.quaternion.y, data.quaternion.z}, data.time);}


}
