/*
 * Touch listener that lets a one-finger vertical drag switch the plot's Y maximum between a fixed
 * list of values, with the minimum pinned at 0. selectedStep indexes steps, and maxXY.y is kept
 * equal to steps[selectedStep] by both setRangeMax and scrollY. ACTION_DOWN resets the drag total.
 * Each ACTION_MOVE adds to it, lets scrollY decide whether to change the step, and reapplies the Y
 * boundaries. Once the step changes, the rest of that gesture is ignored until the next DOWN.
 */
package com.jalvaza.applib.plottools;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

public class PlotTouchListener implements View.OnTouchListener {
	private XYPlot plot = null;

	private PointF minXY;
	private PointF maxXY;

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;
	private int mode = NONE;

	private PointF firstFinger;
	private float lastScrolling;
	private float lastYScrolling;
	private float distBetweenFingers;
	private float lastZooming;
	private boolean changingPlot = false;
	/**
	 * Selectable Y maxima; the default index 3 gives a maximum of 100.
	 */
	private int [] steps = { 10, 20, 50, 100, 150};
	private int selectedStep = 3;

	//Constructor:
	public PlotTouchListener(XYPlot plot) {
	    this.plot = plot;
	    // The calculated bounds are read just below, so they are computed first.
	    plot.calculateMinMaxVals();
	    minXY = new PointF(plot.getCalculatedMinX().floatValue(),
              plot.getCalculatedMinY().floatValue());
	    maxXY = new PointF(plot.getCalculatedMaxX().floatValue(),
              plot.getCalculatedMaxY().floatValue());
	}

    public float getRangeMax() {
        // Reads the maximum from steps, not from the plot, so it reports the selected step.
        return steps[selectedStep];
    }

    public void setRangeMax(int value) {
        // A value that is not in steps leaves selectedStep as it was, so for example 30 reapplies
        // the current maximum.
        for (int i = 0; i < steps.length; i++) {
            if (value == steps[i]) {
                selectedStep = i;
                break;
            }
        }

        maxXY.y = steps[selectedStep];
        if (plot != null) {
            plot.setRangeBoundaries(0, steps[selectedStep],
                    BoundaryMode.FIXED);
            // Eleven subdivisions give gridlines at every tenth of the range, the same spacing the
            // drag path sets with INCREMENT_BY_VAL.
            plot.setRangeStep(XYStepMode.SUBDIVIDE, 11);
            plot.redraw();
        }
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// handle touch events here
  
		plot = (XYPlot) v;
		
		// The mask strips the pointer index bits, so the cases match the bare action code.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			changingPlot = false;
			lastYScrolling = 0;
			firstFinger = new PointF(event.getX(), event.getY());
			mode = ONE_FINGER_DRAG;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG) {
				int oldStep = selectedStep;

				// only one range change per touch gesture
				if(!changingPlot)
				{
					PointF oldFirstFinger = firstFinger;

					firstFinger = new PointF(event.getX(), event.getY());
					// Adds up the moves since DOWN, so small first moves still reach the threshold.
					lastYScrolling = lastYScrolling + oldFirstFinger.y - firstFinger.y;
					// scrollY may move selectedStep and maxXY.y; the boundaries below are then
					// reapplied, changed or not.
					scrollY(lastYScrolling);
					plot.setRangeBoundaries(minXY.y, maxXY.y,
							BoundaryMode.FIXED);
					// The span divided by 10 gives gridlines every tenth, e.g. 0..100 steps by 10.
					plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, (maxXY.y - minXY.y) / (11-1));
					plot.redraw();
				}
				
				
				// Set once the step has changed, so the rest of the gesture is ignored until the
				// next DOWN.
				if (selectedStep != oldStep)
					changingPlot = true;
			} 
			break;

		default:
			break;
		}

		// Every event is consumed, so the view keeps sending MOVE events after DOWN.
		return true;
	}

	private void scrollY(float pan) {
		//adjust min/max vals by scroll amount:
		float rangeSpan = maxXY.y - minXY.y;
		float rangeMid = maxXY.y - rangeSpan / 2;
		
		minXY.y = 0;
		// The threshold is one tenth of the current span. For example, at 0..100 an upward drag of
		// 15 px gives pan 15 > 10, so the step goes from 3 to 2 and the maximum falls to 50.
		if (Math.abs(pan) > (rangeSpan / 10.0)) {
			if (pan > 0) {
				if (selectedStep != 0) {
					selectedStep--;
					maxXY.y = steps[selectedStep];
				}
			} else {
				// Index 4 is the last of the five steps, so the maximum stops at 150; index 0
				// stops it at 10 above.
				if (selectedStep != 4) {
					selectedStep++;
					maxXY.y = steps[selectedStep];
				}
			}
		}
	}
}
