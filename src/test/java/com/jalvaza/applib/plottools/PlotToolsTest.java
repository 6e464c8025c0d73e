/*
 * Tests plot helpers in Robolectric without an activity. EmgFftGraph is fed raw samples, and its
 * result is caught through an overridden callback. MySyncedGraph and PlotTouchListener get
 * hand-built MotionEvents, and PlotStyler.cleanUp is applied to a bare XYPlot. The FFT test runs
 * AsyncTasks inline, and tearDown resets that after every test.
 */
package com.jalvaza.applib.plottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The plots' own work: FFT smoothing, touch gestures and styling. */
@RunWith(RobolectricTestRunner.class)
public class PlotToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** A touch event with one pointer per x, all at height y */
    private static MotionEvent touch(int action, float y, float... xs) {
        PointerProperties[] properties = new PointerProperties[xs.length];
        PointerCoords[] coords = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // The pointer count equals the number of xs. The caller adds pointer-index bits to the
        // action to say which finger went down or up.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private MySyncedGraph graph(ChartTypeEnum type) {
        MySyncedGraph graph = new MySyncedGraph(context, "plot");
        graph.setChannel(0);
        graph.setChartType(type);
        return graph;
    }

    @Test
    public void fftSmoothingKeepsAFlatSpectrumFlat() {
        // An impulse has the same magnitude, 50 after scaling, in every bin.
        double[][] result = new double[1][];
        EmgFftGraph fft = new EmgFftGraph() {
            @Override
            protected void fftComputeFinished(int channel, double[] fftData) {
                result[0] = fftData;
            }

            @Override
            protected void updateMedianValue(int channel, int median) {
            }
        };
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A single 1000 at sample 0 and 1023 zeros give a 1024-sample window.
        for (int i = 0; i < 1024; i++)
            fft.eMGRawA(i == 0 ? 1000 : 0, i);
        // Idling the main looper delivers `fftComputeFinished`, which stores the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(514, result[0].length);
        // Only bins 7 to 506 are checked, each within 1 of 50.
        for (int j = 7; j <= 506; j++)
            assertEquals("bin " + j, 50, result[0][j], 1);
    }

    @Test
    public void pinchZoomsWhenTheFingersLift() {
        MySyncedGraph graph = graph(ChartTypeEnum.RMS);
        SimpleXYSeries series = new SimpleXYSeries("rms");
        for (int i = 0; i <= 10; i++)
            series.addLast(i, 10 * i);
        // The series spans x 0 to 10, which sets the domain the pinch scales.
        graph.addSeriesToPlot(0, series);
        // Fingers go down at 100 and 300, spread to 50 and 350, and the second lifts. The first
        // then moves and lifts, and the zoom shows only after that final UP.
        graph.onTouch(graph, touch(MotionEvent.ACTION_DOWN, 200, 100));
        graph.onTouch(graph, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100, 300));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 200, 50, 350));
        graph.onTouch(graph, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 50, 350));
        graph.onTouch(graph, touch(MotionEvent.ACTION_MOVE, 200, 55));
        graph.onTouch(graph, touch(MotionEvent.ACTION_UP, 200, 55));
        // The distances -200 and -500 give a scale of 0.4 around the midpoint 5.
        assertEquals(3, graph.getDomainBoundaries()[0], 1e-6);
        // A scale of 0.4 on the width of 10 gives 4, centred on 5: 3 to 7.
        assertEquals(7, graph.getDomainBoundaries()[1], 1e-6);
    }

    @Test
    public void swipeChangesTheRangeStepFromTheSelectedStep() {
        XYPlot plot = new XYPlot(context, "plot");
        plot.setDomainBoundaries(0, 10, BoundaryMode.FIXED);
        plot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
        PlotTouchListener listener = new PlotTouchListener(plot);
        // Up by 3 px and then 27 more: past the 10 px threshold, 100 becomes 50.
        listener.onTouch(plot, touch(MotionEvent.ACTION_DOWN, 500, 100));
        listener.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 497, 100));
        listener.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 470, 100));
        listener.onTouch(plot, touch(MotionEvent.ACTION_UP, 470, 100));
        // The first 3 px stay below the threshold, and the total of 30 px passes it.
        assertEquals(50, listener.getRangeMax(), 0);
        // At the smallest step an upward swipe keeps 10.
        listener.setRangeMax(10);
        listener.onTouch(plot, touch(MotionEvent.ACTION_DOWN, 500, 100));
        listener.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 470, 100));
        // Recomputing the bounds lets the fixed range maximum of 10 be read back.
        plot.calculateMinMaxVals();
        assertEquals(10, plot.getCalculatedMaxY().doubleValue(), 0);
    }

    @Test
    public void cleanUpDropsTheGridBackground() {
        XYPlot plot = new XYPlot(context, "plot");
        PlotStyler.cleanUp(plot, true, false, true, true, true, true, true, true, true, true);
        assertNull(plot.getGraphWidget().getGridBackgroundPaint());
    }
}
