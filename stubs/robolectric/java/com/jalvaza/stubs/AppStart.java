/*
 * The start of the app under Robolectric (see README): the host (AppHost) starts MainActivity
 * with the sensor stand-in paired, then plays a person's taps from -Dactions, runs for -Dseconds,
 * prints what the screen shows and saves a PNG of the window to -Dpng. It does the host's part and
 * no more: every effect comes from the app's own code.
 *
 * Actions, comma-separated, each followed by one second of running:
 *   wait:S          run S more seconds
 *   pick:N          tap row N of the list in the open dialog (e.g. a paired sensor)
 *   section:N       pick section N in the action bar's list
 *   menu:ID         tap the menu item with that id name
 *   tap:ID, hold:ID tap or long-press the view with that id name (in the open dialog, if any)
 *   type:TEXT       type TEXT into the open dialog's text field
 *   button:N        press button N of the open alert dialog (-1 positive, -2 negative)
 *   child:G:C, holdchild:G:C  tap or long-press row C of day G in the saved recordings
 *   setting:KEY:V   a setting as changed earlier in the settings, KEY the name of its key's
 *                   string resource (e.g. setting:pref_calibration_time_key:5)
 *   sensoroff       switch the sensor off (the connection is lost)
 */
package com.jalvaza.stubs;

import static com.jalvaza.stubs.AppHost.find;
import static com.jalvaza.stubs.AppHost.openDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.jalvaza.applib.drivers.NeckSensorAppDevice;
import com.jalvaza.lommelabben.MainActivity;
import com.jalvaza.lommelabben.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity();
        print(host, "started");
        String actions = System.getProperty("actions", "");
        for (String action : actions.isEmpty() ? new String[0] : actions.split(",")) {
            act(host, action.trim().split(":", 3));
            host.run(1);
            print(host, action.trim());
        }
        host.run(Double.parseDouble(System.getProperty("seconds", "5")));
        print(host, "after " + System.getProperty("seconds", "5") + " s");
        File png = new File(System.getProperty("png", "target/screen.png"));
        savePng(activity, png);
        System.out.println("screen saved to " + png.getAbsolutePath());
        host.stop();
    }

    private static void act(AppHost host, String[] a) {
        MainActivity activity = host.activity();
        Dialog dialog = openDialog();
        switch (a[0]) {
            case "wait":
                host.run(Double.parseDouble(a[1]));
                break;
            case "pick": {
                ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
                int n = Integer.parseInt(a[1]);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
                break;
            }
            case "section":
                activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(a[1]));
                break;
            case "menu":
                host.menu(id(activity, a[1]));
                break;
            case "tap":
            case "hold": {
                View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                View view = root.findViewById(id(activity, a[1]));
                if (a[0].equals("tap"))
                    view.performClick();
                else
                    view.performLongClick();
                break;
            }
            case "type":
                find(dialog.getWindow().getDecorView(), EditText.class).setText(a[1]);
                break;
            case "button":
                ((AlertDialog) dialog).getButton(Integer.parseInt(a[1])).performClick();
                break;
            case "child":
            case "holdchild":
                host.tapChild(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[0].equals("holdchild"));
                break;
            case "setting": {
                // As set earlier on the settings screen: a boolean, an int where an int is stored,
                // else a string.
                String key = activity.getString(activity.getResources().getIdentifier(a[1], "string", activity.getPackageName()));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (a[2].equals("true") || a[2].equals("false"))
                    prefs.edit().putBoolean(key, Boolean.parseBoolean(a[2])).commit();
                else if (prefs.getAll().get(key) instanceof Integer)
                    prefs.edit().putInt(key, Integer.parseInt(a[2])).commit();
                else
                    prefs.edit().putString(key, a[2]).commit();
                break;
            }
            case "sensoroff":
                host.sensor.stop();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
        host.idle();
    }

    /** What a person sees: section, open dialog, sensor state, bars, debug text and toasts. */
    private static void print(AppHost host, String when) {
        MainActivity activity = host.activity();
        StringBuilder out = new StringBuilder("== " + when + "\n");
        int section = activity.getActionBar().getSelectedNavigationIndex();
        out.append("section: ").append(activity.getResources().getStringArray(R.array.section_titles)[section]).append('\n');
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        NeckSensorAppDevice device = activity.getDevice();
        out.append("sensor: ").append(device == null ? "not connected" : device.getInfoDeviceName()
                + ", battery " + device.getInfoBattStatus() + " %, firmware " + device.getInfoFirmwareRevision()
                + ", MVC " + device.getMvcA() + " / " + device.getMvcB()).append('\n');
        View root = activity.getWindow().getDecorView();
        for (int id : new int[] {R.id.emg_rms_bar_plot, R.id.emg_rms_bar_plot_2}) {
            View bar = root.findViewById(id);
            if (bar instanceof XYPlot)
                out.append("bar: ").append(((XYPlot) bar).getTitle()).append('\n');
        }
        ExpandableListView list = find(root, ExpandableListView.class);
        if (list != null && list.getExpandableListAdapter() != null)
            for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
                out.append("day: ").append(list.getExpandableListAdapter().getGroup(g)).append(" ->");
                for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
                    out.append(' ').append(list.getExpandableListAdapter().getChild(g, c));
                out.append('\n');
            }
        View debug = root.findViewById(R.id.debug_text);
        if (debug instanceof TextView && ((TextView) debug).getText().length() > 0)
            out.append("debug: ").append(((TextView) debug).getText().toString().trim().replace('\n', ' ')).append('\n');
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            out.append("started: ").append(started.getComponent() != null ? started.getComponent().getShortClassName()
                    : started.getAction()).append(' ').append(started.getExtras()).append('\n');
        if (ShadowToast.getLatestToast() != null)
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(out);
    }

    /** The texts of a dialog's text views and buttons. */
    private static String texts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            return " [" + ((TextView) view).getText() + "]";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    private static int id(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The activity's window, with the open dialog drawn over its middle. */
    private static void savePng(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
