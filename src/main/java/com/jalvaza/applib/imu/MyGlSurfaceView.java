/*
 * Holds a SensorRenderer field and a constructor that ignores its arguments.
 */
package com.jalvaza.applib.imu;

import android.content.Context;
import android.util.AttributeSet;

public class MyGlSurfaceView {
    private SensorRenderer mMyRenderer;

    public MyGlSurfaceView(Context context, AttributeSet attrs)
    {

    }

}
