package com.jalvaza.applib.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Connection to a paired Bluetooth device over RFCOMM with the serial port profile. The paired
 * devices are listed by name, and one of them is connected by its position in that list.
 */
public class BluetoothConnection {

    /** Serial port profile (SPP) UUID */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Bluetooth adapter of this device */
    private BluetoothAdapter btAdapter = null;

    /** Paired devices, in the order of the last getPairedDevices call */
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();

    /** Socket of the connected device */
    private BluetoothSocket btSocket = null;

    /** Name of the connected device */
    private String deviceName = null;

    /** Input stream from the connected device */
    private InputStream inStream = null;

    /** Output stream to the connected device */
    private OutputStream outStream = null;

    /**
     * Constructor, uses the default Bluetooth adapter
     */
    public BluetoothConnection() {
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns the names of the paired devices. The list behind it is kept, so the position of a
     * name is the index to pass to connect.
     *
     * @return Names of the paired devices
     */
    public String[] getPairedDevices() {
        this.pairedDevices = new ArrayList<BluetoothDevice>(this.btAdapter.getBondedDevices());

        String[] names = new String[this.pairedDevices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.pairedDevices.get(i).getName();
        }
        return names;
    }

    /**
     * Connects to a paired device over RFCOMM and opens its streams. Blocks until the connection
     * is made or fails, so call it off the UI thread.
     *
     * @param index Position of the device in the last getPairedDevices result
     * @throws IOException If the socket cannot be created or connected
     */
    public void connect(int index) throws IOException {
        BluetoothDevice device = this.pairedDevices.get(index);

        this.btSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        this.btSocket.connect();

        this.inStream = this.btSocket.getInputStream();
        this.outStream = this.btSocket.getOutputStream();
        this.deviceName = device.getName();
    }

    /**
     * Getter for the input stream
     *
     * @return Input stream from the connected device, null before connect
     */
    public InputStream getInputStream() {
        return this.inStream;
    }

    /**
     * Getter for the output stream
     *
     * @return Output stream to the connected device, null before connect
     */
    public OutputStream getOutputStream() {
        return this.outStream;
    }

    /**
     * Getter for the device name
     *
     * @return Name of the connected device, null before connect
     */
    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Closes the socket, and with it both streams
     */
    public void close() {
        if (this.btSocket != null) {
            try {
                this.btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
