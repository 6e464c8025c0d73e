/*
 * The host's part of Android for running the app under Robolectric, a stand-in for the phone: it
 * grants the app's permissions, registers the camera, pairs the sensor stand-in, starts the
 * sensor service as the system would on the app's startService and hands its binder to the app's
 * bindService, then starts MainActivity. Time runs for real (the sensor streams in real time)
 * while the main looper is idled along with it.
 */
package com.jalvaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.MenuView;
import com.jalvaza.applib.drivers.NeckSensorHolderService;
import com.jalvaza.lommelabben.MainActivity;
import com.jalvaza.lommelabben.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class AppHost {
    private static final long STEP_MS = 20;

    public final NeckSensorStandIn sensor;
    public final ActivityController<MainActivity> controller;

    private AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraStandIn.install();
        sensor = NeckSensorStandIn.pair();
        Intent intent = new Intent(app, NeckSensorHolderService.class)
                .putExtra("app_name", app.getString(R.string.app_name));
        NeckSensorHolderService service = Robolectric.buildService(NeckSensorHolderService.class, intent)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NeckSensorHolderService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /** Pairs the sensor, starts the service and MainActivity. */
    public static AppHost start() {
        return new AppHost();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs the app for the given time: real time for the sensor, looper time for the app. */
    public void run(double seconds) {
        runUntil(() -> false, seconds);
    }

    /** Runs the app until the condition holds (checked on the main thread), at most maxSeconds. */
    public boolean runUntil(BooleanSupplier condition, double maxSeconds) {
        long end = System.nanoTime() + (long) (maxSeconds * 1e9);
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
        return condition.getAsBoolean();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the menu item with that id: its button on the action bar, else in the overflow menu. */
    public void menu(int id) {
        View button = actionButton(activity().getWindow().getDecorView(), id);
        if (button != null)
            button.performClick();
        else
            shadowOf(activity()).clickMenuItem(id);
        idle();
    }

    /** The action bar's button of the menu item with that id */
    public static View actionButton(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == id)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionButton(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps (or long-presses) row `child` of day `group` in the saved recordings. */
    public void tapChild(int group, int child, boolean longPress) {
        ExpandableListView list = find(activity().getWindow().getDecorView(), ExpandableListView.class);
        list.expandGroup(group);
        idle();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (longPress)
            row.performLongClick();
        else
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The dialog on the screen, if any. */
    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first view of that type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Switches the sensor off and closes the app. */
    public void stop() {
        sensor.stop();
        controller.pause().stop().destroy();
    }
}
