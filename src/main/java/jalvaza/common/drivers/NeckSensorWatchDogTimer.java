/*
 * TimerTask whose run, executed on the Timer's thread when the task fires, closes the
 * NeckSensorDevice passed in at construction.
 */
package jalvaza.common.drivers;

import java.util.ArrayList;
import java.util.TimerTask;

public class NeckSensorWatchDogTimer extends TimerTask {

    private ArrayList<NeckSensorDeviceListener> listeners;
    private NeckSensorDevice device;

    public NeckSensorWatchDogTimer(ArrayList<NeckSensorDeviceListener> listenerListIn, NeckSensorDevice deviceIn) {
        listeners = listenerListIn;
        device = deviceIn;
    }

    @Override
    public void run() {
        device.close();
    }
}
