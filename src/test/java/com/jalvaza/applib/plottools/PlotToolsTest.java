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
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private MySyncedGraph graph(ChartTypeEnum type) {
        MySyncedGraph graph = new MySyncedGraph(context, "plot");
        graph.setChannel(0);
        graph.setChartType(type);
        return graph;
    }

    @Test
    public void cleanUpDropsTheGridBackground() {
        XYPlot plot = new XYPlot(context, "plot");
        PlotStyler.cleanUp(plot, true, false, true, true, true, true, true, true, true, true);
        assertNull(plot.getGraphWidget().getGridBackgroundPaint());
    }
}
