/*
 * Shows a non-cancelable dialog that lists device names and reports the user's choice to the host
 * activity, which must be a JalvaZaAppControl. newInstance stores the names in the arguments
 * bundle, onCreate reads them back, and onCreateView inflates the layout, fills the list and wires
 * the buttons. On each resume the list is rebuilt from the connection passed to
 * setBluetoothConnection, so that call must come before the fragment resumes. A row tap reports
 * its position with request code 2, Cancel reports -1 with the same code, and a third button opens
 * the system Bluetooth settings.
 */
package com.jalvaza.applib.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jalvaza.applib.R;
import com.jalvaza.applib.control.JalvaZaAppControl;
import com.jalvaza.applib.drivers.BluetoothConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog for selecting a paired device.
 */
public class SelectPairedDeviceDialogFragment extends DialogFragment {
    int mNum;

     /**
      * Holds the arguments' names at first; each resume replaces them with the connection's paired
      * devices.
      */
     String[] devices;
     private ArrayList arrayList;
    private ListView listView;
    private BluetoothConnection btConn = null;

    /**
     * Create a new instance, providing the device names as an argument.
     */
    public static SelectPairedDeviceDialogFragment newInstance(String[] devices) {
        SelectPairedDeviceDialogFragment f = new SelectPairedDeviceDialogFragment();

        // onCreate reads the names back from this bundle under the same "devices" key.
        Bundle args = new Bundle();
        args.putStringArray("devices", devices);
        f.setArguments(args);

        return f;
    }

    public void setBluetoothConnection(BluetoothConnection btConnIn) {
        btConn = btConnIn;
    }

    /**
     * When creating, retrieve the device names from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, which sets the arguments read here.
        devices = getArguments().getStringArray("devices");
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * The Fragment's UI is a list of paired devices with buttons for
     * opening the Bluetooth settings and for cancelling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_paired_device_layout, container, false);
        getDialog().setTitle(getResources().getString(R.string.dialog_paired_list_title));

        Button newDevice = (Button) v.findViewById(R.id.scan_for_devices);
        newDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the system Bluetooth settings
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.dialog_cancel_connect);
                //answer CANCEL;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a JalvaZaAppControl. Request code 2 with result -1
                // signals cancel, while a list tap passes the row position instead.
                JalvaZaAppControl activity = (JalvaZaAppControl) getActivity();
                activity.appControlOnActivityResult(2,
                        -1,new Intent());
                dismiss();
            }
        });

        listView = (ListView) v.findViewById(R.id.list_view1);
        populateList();
        setOnClickListener();
        // Because back presses and outside touches are ignored, the user can close the dialog only
        // through Cancel or a row tap, and each of them reports to the activity.
        setCancelable(false);

        return v;
    }

    private void setOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                JalvaZaAppControl activity = (JalvaZaAppControl) getActivity();
                activity.appControlOnActivityResult(2,position,new Intent());
                // Hides the tapped row at once, before the dialog closes.
                view.setAlpha(0);
                closeDialog();
            }



        });
    }
    /**
     * Builds a new list and adapter on every call. With null devices, the "No devices" entry goes
     * only into arrayList and no adapter is set, so the ListView keeps its previous adapter or
     * stays empty.
     */
    private void populateList() {
        arrayList = new ArrayList<String>();
        if (devices != null) {
            for (int i = 0; i < devices.length; ++i) {
                arrayList.add(devices[i]);
            }

            StableArrayAdapter adapter = new StableArrayAdapter(getActivity().getApplicationContext(),
                    android.R.layout.simple_list_item_1, arrayList);
            listView.setAdapter(adapter);
        }
        else {
            arrayList.add("No devices");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the paired devices again on every resume, so devices paired in the settings screen
        // opened by the scan button can appear on return.
        devices = btConn.getPairedDevices();
        populateList();
        // The listener was already set in onCreateView, and setting it again replaces it.
        setOnClickListener();
    }

    /**
     * Maps each name to its index in the constructor's list so that getItemId returns a stable id.
     * With duplicate names the later index wins, so the names A, B, A map A to 2 and both A rows
     * share that id.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Every item the adapter holds came from the constructor's list, so the lookup finds
            // an index to unbox.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Tells the ListView that getItemId stays fixed for each item across data changes.
            return true;
        }

    }
}
