/*
 * Starts the service under Robolectric, as a start command would, and checks the notification it
 * runs in the foreground with. One case passes an app name extra; the other passes nothing.
 */
package com.jalvaza.applib.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeckSensorHolderServiceTest {

    /**
     * Creates the service and delivers one start command, then reads back the foreground
     * notification through the shadow.
     */
    private static Notification start(Intent intent) {
        NeckSensorHolderService service = Robolectric.buildService(NeckSensorHolderService.class, intent)
                .create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void startRunsInTheForegroundWithOrWithoutTheAppName() {
        // The notification title comes from the "app_name" extra.
        assertEquals("Lommelabben", start(new Intent().putExtra("app_name", "Lommelabben"))
                .extras.getString(Notification.EXTRA_TITLE));
        // Without the extra, only the presence of a notification is checked.
        assertNotNull(start(new Intent()));
    }
}
