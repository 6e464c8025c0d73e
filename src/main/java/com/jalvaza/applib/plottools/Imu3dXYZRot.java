/*
 * Shows the sensor's rotation about x, y and z in degrees, as text and rolling plots, and lets it
 * run past the range of a single angle. Each sample is expressed relative to a reference
 * quaternion. When the z angle passes 70° in magnitude, or x or y passes 160°, the current pose
 * becomes the new reference and the angles reached so far are added to running sums. The displayed
 * value is the angle relative to the reference plus those sums. The capture button sets the
 * reference to the latest sample and zeroes the sums. onCreateView must run before imuQuat, and
 * the other listener callbacks are empty.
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

public class Imu3dXYZRot extends Fragment implements NeckSensorDeviceListener{


	/**
	 * Fixed plot bounds in degrees. Accumulated angles can go beyond them, and with
	 * BoundaryMode.FIXED the range does not widen to follow.
	 */
	private static int[] plotRange = new int[] { -200, 200 };
	private SimpleXYSeries xSeries; 
	private SimpleXYSeries ySeries;
	private SimpleXYSeries zSeries;
	private XYPlot plot = null;
	private int lengthPlot = 200;
	private int color0 = Color.BLACK;
	private int color1 = Color.RED;
	private int color2 = Color.BLUE;
	private double factorMvcPlotA = 1.0;
	private double factorMvcPlotB = 1.0;

	private TextView dataText0 = null;
	private TextView dataText1 = null;
	private TextView dataText2 = null;


	private double[] userResetQuat = null; // change with button to map different poses to horizontal
	private double[] lastQuat = null;
	
	/**
	 * Degrees collected at each re-reference. They are added to every later output so that the
	 * curves continue instead of jumping back to 0.
	 */
	private double xSum = 0;
	private double ySum = 0;
	private double zSum = 0;

	private double scalingFactorQuat = 57.29577950560105;

	public static Imu3dXYZRot newInstance(int sectionNumber) {
		Imu3dXYZRot fragment = new Imu3dXYZRot();
		Bundle args = new Bundle();
		args.putInt("msg", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().show();
		View v = inflater.inflate(R.layout.imu_graph_layout, container, false);

		plot = (XYPlot) v.findViewById(R.id.emg_rms_plot1);
		plot = PlotStyler.stylePlot(plot, Color.WHITE);
		color0 = getResources().getColor(R.color.color_imu_plot_x);
		color1 = getResources().getColor(R.color.color_imu_plot_y);
		color2 = getResources().getColor(R.color.color_imu_plot_z);
		
		dataText0 = (TextView) v.findViewById(R.id.text_data_0);
		dataText1 = (TextView) v.findViewById(R.id.text_data_1);
		dataText2 = (TextView) v.findViewById(R.id.text_data_2);
		Button rec = (Button) v.findViewById(R.id.button_capture);
		// Pressing the button both re-references and zeroes the sums, so the current pose reads 0
		// on all axes.
		rec.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					useNewStartQuat();
					resetXYZSum();
			}
		});
		
		initPlot();
		return v;
	}


	private void initPlot() {
		addSeries();
	}


	private void addSeries() {
		ySeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_a));
		ySeries.useImplicitXVals();
		zSeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
		zSeries.useImplicitXVals();
		xSeries = new SimpleXYSeries(getString(R.string.plot_rms_legend_ch_b));
		xSeries.useImplicitXVals();
		plot.addSeries(ySeries, new LineAndPointFormatter(color1, null, null, null));
		plot.addSeries(zSeries, new LineAndPointFormatter(color2, null, null, null));
		plot.addSeries(xSeries, new LineAndPointFormatter(color0, null, null, null));
		plot.setRangeBoundaries(plotRange[0], plotRange[1], BoundaryMode.FIXED);
		plot.setRangeStep(XYStepMode.SUBDIVIDE, 13);
		populateSeriesWithNullValues();
	}

	/**
	 * Pads each series with lengthPlot zeros, replacing existing points one for one if a series is
	 * already full.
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


	public void combinedIMU(int gyroYaw, int gyroRoll, int gyroPitch, int accLong,int accLat, int accVert, int timestamp) {


	}


	public void gyroYaw(int value, int timestamp) {


	}


	public void gyroRoll(int value, int timestamp) {


	}


	public void gyroPitch(int value, int timestamp) {


	}

	/**
	 * Takes the newest normalised sample as the reference. It also runs from imuQuat when a limit
	 * is crossed. It does nothing before the first sample.
	 */
	private void useNewStartQuat(){
		if (lastQuat != null){
			userResetQuat = lastQuat.clone();
		}
	}

	private void resetXYZSum(){
		xSum = 0;
		ySum = 0;
		zSum = 0;		
	}
	
	public void imuQuat(double[] quat, int timestamp) {
		// Normalize quaternion
		quat = Quaternion.normalize(quat);
		lastQuat = quat.clone();
		
		if (userResetQuat == null){
			userResetQuat = quat.clone();
		}
		// The conjugate times the reference gives the rotation from the reference pose to the
		// current one.
		quat[1] = -quat[1];
		quat[2] = -quat[2];
		quat[3] = -quat[3];
		
		double[] newQuat = Quaternion.multiplicate(quat, userResetQuat);
		newQuat = Quaternion.normalize(newQuat);
		
		double qw = newQuat[0];
		double qx = newQuat[1];
		double qy = newQuat[2];
		double qz = newQuat[3];		
		
		// x and y come from atan2 and span ±180°. z comes from asin and spans only ±90°, which is
		// why z has the smaller limit.
		double xSensor = Math.atan2 (2.0 * (qx*qw-qy*qz), 1.0-2.0*(qx*qx+qz*qz));
		double ySensor = Math.atan2(2.0 * (qy*qw-qx*qz), 1.0 - 2.0*(qy*qy + qz*qz));
		double zSensor = Math.asin( 2.0 * (qx*qy + qz*qw));
		
		xSensor *= scalingFactorQuat;
		ySensor *= scalingFactorQuat;
		zSensor *= scalingFactorQuat;

		// past these limits the current pose becomes the new reference and the angles so far are accumulated
		int limitDeg = 70;  		// limit for z
		int limitDeg2 = 160;		// limit for x and y
		if (Math.abs(zSensor)>limitDeg ){
			useNewStartQuat();
			xSum += xSensor;
			ySum += ySensor;
			zSum += zSensor;
			xSensor = 0;
			ySensor = 0;
			zSensor = 0;
		} else if (Math.abs(xSensor)>limitDeg2 || Math.abs(ySensor)>limitDeg2 ){
			useNewStartQuat();
			xSum += xSensor;
			ySum += ySensor;
			zSum += zSensor;	
			xSensor = 0;
			ySensor = 0;
			zSensor = 0;
		}
		// When no limit was crossed, the output is the relative angle plus the sums. After a
		// re-reference it is just the updated sums.
		xSensor += xSum;
		ySensor += ySum;
		zSensor += zSum;


		final double xFinal = xSensor; 
		final double yFinal = ySensor; 
		final double zFinal = zSensor; 

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				dataText0.setText(new DecimalFormat("#.##").format(xFinal));
				dataText1.setText(new DecimalFormat("#.##").format(yFinal));
				dataText2.setText(new DecimalFormat("#.##").format(zFinal));
			}
		});
		
		// All three series stay the same length, so checking ySeries is enough to keep each series
		// at lengthPlot points.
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
