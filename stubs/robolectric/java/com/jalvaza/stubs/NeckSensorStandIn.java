/*
 * A stand-in for the neck sensor, for running the app under Robolectric. It pairs a Bluetooth
 * device in Robolectric's Bluetooth shadows, reads the commands the app writes on the RFCOMM
 * socket, and streams back, in the serial/protocol frames the app parses, what the app enabled:
 * raw EMG (1000 Hz), EMG RMS, the IMU quaternion (50 Hz), plus its battery level once a second.
 */
package com.jalvaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import jalvaza.common.protocol.CHGInternal;
import jalvaza.common.protocol.ProtocolPacket;
import jalvaza.common.protocol.ProtocolPacketADC;
import jalvaza.common.protocol.ProtocolPacketADCSet;
import jalvaza.common.protocol.ProtocolPacketCHG;
import jalvaza.common.protocol.ProtocolPacketCHGGet;
import jalvaza.common.protocol.ProtocolPacketCHGGetLevel;
import jalvaza.common.protocol.ProtocolPacketControl;
import jalvaza.common.protocol.ProtocolPacketControlDevice;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGet;
import jalvaza.common.protocol.ProtocolPacketIMU;
import jalvaza.common.protocol.ProtocolPacketIMUData;
import jalvaza.common.protocol.ProtocolPacketIMUSet;
import jalvaza.common.protocol.ProtocolPacketIMUSetAcc;
import jalvaza.common.protocol.ProtocolPacketIMUSetQuaternion;
import jalvaza.common.serial.SerialPacket;
import jalvaza.common.serial.SerialReader;
import jalvaza.common.serial.SerialWriter;

public final class NeckSensorStandIn {
    public static final String NAME = "NeckSensor";
    public static final String ADDRESS = "02:4E:45:43:4B:01";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int[] FIRMWARE = {1, 2, 3};

    static final int TICK_MS = 20, IMU_PERIOD_MS = 20, BATTERY_PERIOD_MS = 1000;
    static final int RAW_PER_FRAME = 50, RMS_PER_FRAME = 8, MAX_BEHIND_MS = 2000;
    static final int DEFAULT_RMS_STEP = 50, DEFAULT_RMS_WINDOW = 250;
    /** Gain factors for the ADC SET GAIN codes 1..9 (0 means "no change"). */
    static final int[] GAIN_FACTORS = {1, 2, 4, 8, 16, 24, 32, 48, 50};

    private final BluetoothDevice device;
    private final NeckSensorSignals signals = new NeckSensorSignals();
    private final long bootNanos = System.nanoTime();
    private final List<String> commands = new ArrayList<>();
    private final ConcurrentLinkedQueue<SerialPacket> replies = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile BluetoothSocket socket;
    private volatile boolean stopped, talking;

    // What the app asked for in this connection; guarded by this.
    private final boolean[] raw = new boolean[2], rms = new boolean[2];
    private final int[] rmsStep = new int[2], rmsWindow = new int[2], gain = new int[2];
    private boolean quaternion, acc;

    /**
     * Registers the bonded device (NAME, ADDRESS) with the default adapter, switches Bluetooth on,
     * and starts a stand-in holding a fresh shared RFCOMM socket: the one the app then gets from
     * createRfcommSocketToServiceRecord. Call it before the app connects.
     */
    public static NeckSensorStandIn pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setUuids(new ParcelUuid[] {new ParcelUuid(SPP_UUID)});
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        ShadowBluetoothDevice.reset();
        return new NeckSensorStandIn(device);
    }

    private NeckSensorStandIn(BluetoothDevice device) {
        this.device = device;
        this.socket = sharedSocket();
        thread = new Thread(this::run, "NeckSensorStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The commands read so far, e.g. "ADC SET DATA A on", "CONTROL DEVICE GET VERSION". */
    public synchronized List<String> commandsSeen() {
        return new ArrayList<>(commands);
    }

    /**
     * Switches the sensor off: stops streaming, closes its pipe ends and the socket, and fails the
     * app's reads as a dropped link does, so the app's reader (or watchdog) reports connectionLost.
     */
    public void stop() {
        stopped = true;
        BluetoothSocket s = socket;
        ShadowBluetoothSocket shadow = shadowOf(s);
        try {
            closeQuietly(s.getInputStream()); // first, so the EOF below turns into an IOException
        } catch (IOException e) {
            // no stream, nothing to fail
        }
        closeQuietly(shadow.getInputStreamFeeder());
        closeQuietly(shadow.getOutputStreamSink());
        closeQuietly(s);
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private BluetoothSocket sharedSocket() {
        try {
            return device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves one connection after another: after the app drops one, a fresh socket is armed. */
    private void run() {
        while (!stopped) {
            BluetoothSocket s = socket;
            serve(s);
            // Re-arm only if the shared socket is still ours (not replaced by a newer stand-in or
            // by Robolectric's reset between tests).
            if (stopped || sharedSocket() != s)
                return;
            ShadowBluetoothDevice.reset();
            socket = sharedSocket();
        }
    }

    private long now() {
        return (System.nanoTime() - bootNanos) / 1000000;
    }

    private void serve(BluetoothSocket s) {
        ShadowBluetoothSocket shadow = shadowOf(s);
        SerialWriter writer = new SerialWriter(new BufferedOutputStream(shadow.getInputStreamFeeder(), 1024));
        synchronized (this) {
            for (int c = 0; c < 2; c++) {
                raw[c] = rms[c] = false;
                rmsStep[c] = DEFAULT_RMS_STEP;
                rmsWindow[c] = DEFAULT_RMS_WINDOW;
                gain[c] = 1;
            }
            quaternion = acc = talking = false;
            replies.clear();
        }
        boolean[] over = {false};
        Thread reader = new Thread(() -> readCommands(shadow.getOutputStreamSink(), over), "NeckSensorStandIn-commands");
        reader.setDaemon(true);
        reader.start();
        boolean wasConnected = false;
        long next = -1;
        try {
            while (!stopped) {
                boolean connected = s.isConnected();
                if (wasConnected && !connected)
                    break; // the app closed the socket
                wasConnected |= connected;
                for (SerialPacket p; (p = replies.poll()) != null; )
                    writer.writeSerialPacket(p);
                if (talking) {
                    long due = now();
                    if (next < 0 || due - next > MAX_BEHIND_MS) {
                        next = due;
                        signals.restart(due);
                    }
                    stream(writer, next, due);
                    next = due;
                }
                Thread.sleep(TICK_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its ends of the link, or stop()
        } finally {
            over[0] = true;
        }
    }

    /**
     * Reads the app's frames from the sink. It reads only bytes that are there: a PipedInputStream
     * read that has to wait fails once the thread that last wrote has ended ("Write end dead"), and
     * the app may write from short-lived threads.
     */
    private void readCommands(PipedInputStream sink, boolean[] over) {
        SerialReader reader = new SerialReader(new InputStream() {
            @Override
            public int read() throws IOException {
                while (sink.available() == 0) {
                    if (over[0] || stopped)
                        throw new IOException("connection over");
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return sink.read();
            }
        });
        try {
            while (true)
                command(reader.readSerialPacket());
        } catch (IOException e) {
            // connection over
        }
    }

    /** One frame from the app may hold several commands, each with its full type path. */
    private synchronized void command(SerialPacket p) {
        talking = true;
        try {
            while (p.hasNext()) {
                String c = oneCommand(p);
                commands.add(c);
                if (c.startsWith("?"))
                    return; // unknown: its length is unknown, so the rest of the frame is lost
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            commands.add("? truncated");
        }
    }

    private String oneCommand(SerialPacket p) {
        int type = p.nextUInt8();
        if (type == ProtocolPacket.ADC && p.nextUInt8() == ProtocolPacketADC.SET) {
            int what = p.nextUInt8(), sub = p.nextUInt8();
            int c = (sub == 1 || sub == 3) ? 0 : 1; // A_ENABLE/GAIN_A = 1, A_STEP_SIZE = 3
            String ch = c == 0 ? "A" : "B";
            if (what == ProtocolPacketADCSet.DATA && (sub == 1 || sub == 2)) {
                raw[c] = p.nextUInt8() != 0;
                return "ADC SET DATA " + ch + (raw[c] ? " on" : " off");
            }
            if (what == ProtocolPacketADCSet.DATA_RMS && (sub == 1 || sub == 2)) {
                rms[c] = p.nextUInt8() != 0;
                return "ADC SET DATA_RMS " + ch + (rms[c] ? " on" : " off");
            }
            if (what == ProtocolPacketADCSet.DATA_RMS && (sub == 3 || sub == 4)) {
                int step = p.nextUInt32(), size = p.nextUInt32();
                rmsStep[c] = Math.max(1, Math.min(10000, step));
                rmsWindow[c] = Math.max(1, Math.min(NeckSensorSignals.MAX_RMS_WINDOW, size));
                return "ADC SET DATA_RMS " + ch + " step " + step + " size " + size;
            }
            if (what == ProtocolPacketADCSet.GAIN && (sub == 1 || sub == 2)) {
                int code = p.nextUInt8();
                if (code >= 1 && code <= GAIN_FACTORS.length)
                    gain[c] = GAIN_FACTORS[code - 1];
                return "ADC SET GAIN " + ch + " " + code;
            }
        } else if (type == ProtocolPacket.IMU && p.nextUInt8() == ProtocolPacketIMU.SET) {
            int sensor = p.nextUInt8(), item = p.nextUInt8();
            boolean on = p.nextUInt8() != 0;
            if (sensor == ProtocolPacketIMUSet.QUATERNION && item == ProtocolPacketIMUSetQuaternion.ENABLE) {
                quaternion = on;
                return "IMU SET QUATERNION " + (on ? "on" : "off");
            }
            if (sensor == ProtocolPacketIMUSet.ACC && item == ProtocolPacketIMUSetAcc.ENABLE) {
                acc = on;
                return "IMU SET ACC " + (on ? "on" : "off");
            }
            return "IMU SET " + sensor + " " + item + " ignored";
        } else if (type == ProtocolPacket.CHG && p.nextUInt8() == ProtocolPacketCHG.GET) {
            int what = p.nextUInt8();
            if (what == ProtocolPacketCHGGet.LEVEL && p.nextUInt8() == ProtocolPacketCHGGetLevel.PERCENT) {
                replies.add(batteryFrame(now()));
                return "CHG GET LEVEL PERCENT";
            }
            if (what == ProtocolPacketCHGGet.INTERNAL) {
                replies.add(chargerFrame(now()));
                return "CHG GET INTERNAL";
            }
        } else if (type == ProtocolPacket.CONTROL && p.nextUInt8() == ProtocolPacketControl.DEVICE
                && p.nextUInt8() == ProtocolPacketControlDevice.GET
                && p.nextUInt8() == ProtocolPacketControlDeviceGet.VERSION) {
            SerialPacket r = frame(ProtocolPacket.CONTROL, ProtocolPacketControl.DEVICE,
                    ProtocolPacketControlDevice.GET, ProtocolPacketControlDeviceGet.VERSION, 0);
            for (int v : FIRMWARE)
                r.pushUInt8(v);
            replies.add(r);
            return "CONTROL DEVICE GET VERSION";
        }
        return "? type " + type;
    }

    /** Generates the samples for device times [from, to) ms and sends the frames that fall due. */
    private void stream(SerialWriter writer, long from, long to) throws IOException {
        boolean[] rawOn, rmsOn;
        int[] step, window, gains;
        boolean quat, accel;
        synchronized (this) {
            rawOn = raw.clone();
            rmsOn = rms.clone();
            step = rmsStep.clone();
            window = rmsWindow.clone();
            gains = gain.clone();
            quat = quaternion;
            accel = acc;
        }
        int n = (int) (to - from);
        short[][] samples = new short[2][n];
        for (int i = 0; i < n; i++)
            for (int c = 0; c < 2; c++)
                samples[c][i] = signals.sample(c, from + i, gains[c]);

        // Raw EMG: ADC DATA, one ignored byte, u32 time of the first sample, u8 counts for A and B,
        // then the A and the B samples as 16-bit counts; the app spaces them 1 ms apart.
        for (int i = 0; (rawOn[0] || rawOn[1]) && i < n; i += RAW_PER_FRAME) {
            int m = Math.min(RAW_PER_FRAME, n - i);
            SerialPacket p = frame(ProtocolPacket.ADC, ProtocolPacketADC.DATA, 0);
            p.pushUInt32((int) (from + i));
            p.pushUInt8(rawOn[0] ? m : 0);
            p.pushUInt8(rawOn[1] ? m : 0);
            for (int c = 0; c < 2; c++)
                for (int j = 0; rawOn[c] && j < m; j++)
                    p.pushUInt16(samples[c][i + j]);
            writer.writeSerialPacket(p);
        }

        // RMS: a value every `step` samples (at multiples of step) over the last `window` samples,
        // sent squared since the app takes the root. Channels share a frame when their steps match.
        if (rmsOn[0] && rmsOn[1] && step[0] == step[1]) {
            sendRms(writer, from, to, step[0], window, true, true);
        } else {
            if (rmsOn[0])
                sendRms(writer, from, to, step[0], window, true, false);
            if (rmsOn[1])
                sendRms(writer, from, to, step[1], window, false, true);
        }

        for (long k = ceil(from, IMU_PERIOD_MS); (quat || accel) && k < to; k += IMU_PERIOD_MS)
            writer.writeSerialPacket(imuFrame(k, quat, accel));
        for (long k = ceil(from, BATTERY_PERIOD_MS); k < to; k += BATTERY_PERIOD_MS)
            writer.writeSerialPacket(batteryFrame(k));
    }

    private void sendRms(SerialWriter writer, long from, long to, int step, int[] window, boolean a, boolean b)
            throws IOException {
        for (long k = ceil(from, step); k < to; ) {
            // ADC DATA_RMS: u32 time of the first value, u16 time step, u8 counts, u32 values.
            int m = (int) Math.min(RMS_PER_FRAME, (to - 1 - k) / step + 1);
            SerialPacket p = frame(ProtocolPacket.ADC, ProtocolPacketADC.DATA_RMS);
            p.pushUInt32((int) k);
            p.pushUInt16(step);
            p.pushUInt8(a ? m : 0);
            p.pushUInt8(b ? m : 0);
            for (int c = 0; c < 2; c++)
                for (int j = 0; (c == 0 ? a : b) && j < m; j++)
                    p.pushUInt32(signals.meanSquare(c, k + (long) j * step, window[c]));
            writer.writeSerialPacket(p);
            k += (long) m * step;
        }
    }

    /** IMU DATA: one ignored byte, u32 time, tagged fields (ACC, QUATERNION as 2^30 fixed point), tag 0. */
    private static SerialPacket imuFrame(long k, boolean quat, boolean accel) {
        SerialPacket p = frame(ProtocolPacket.IMU, ProtocolPacketIMU.DATA, 0);
        p.pushUInt32((int) k);
        if (accel) {
            p.pushUInt8(ProtocolPacketIMUData.ACC);
            for (double g : NeckSensorSignals.gravity(k))
                p.pushUInt16((int) Math.round(g * 16384)); // +-2 g range
        }
        if (quat) {
            p.pushUInt8(ProtocolPacketIMUData.QUATERNION);
            for (double v : NeckSensorSignals.quaternion(k))
                p.pushUInt32((int) Math.round(v * (1 << 30)));
        }
        p.pushUInt8(ProtocolPacketIMUData.EMPTY);
        return p;
    }

    /** CHG GET LEVEL PERCENT: one byte. */
    private static SerialPacket batteryFrame(long k) {
        SerialPacket p = frame(ProtocolPacket.CHG, ProtocolPacketCHG.GET, ProtocolPacketCHGGet.LEVEL,
                ProtocolPacketCHGGetLevel.PERCENT);
        p.pushUInt8(NeckSensorSignals.batteryPercent(k));
        return p;
    }

    /** CHG GET INTERNAL: u32 size (25, version byte included), version 0, five u32, four u8. */
    private static SerialPacket chargerFrame(long k) {
        int percent = NeckSensorSignals.batteryPercent(k);
        SerialPacket p = frame(ProtocolPacket.CHG, ProtocolPacketCHG.GET, ProtocolPacketCHGGet.INTERNAL);
        p.pushUInt32(25);
        p.pushUInt8(CHGInternal.VERSION);
        p.pushUInt32((int) (k / 1000)); // measure_ix: one measurement a second
        p.pushUInt32(percent * 1440 / 100); // coulombs left of a 400 mAh cell
        p.pushUInt32(144); // coulombs at which the level is low
        p.pushUInt32(3400 + 8 * percent); // millivolts
        p.pushUInt32(4200); // millivolts when full
        p.pushUInt8(1); // level valid
        p.pushUInt8(percent);
        p.pushUInt8(percent < 20 ? CHGInternal.CHG_LEVEL_LOW
                : percent < 60 ? CHGInternal.CHG_LEVEL_MID : CHGInternal.CHG_LEVEL_HIGH);
        p.pushUInt8(0); // not charging
        return p;
    }

    private static SerialPacket frame(int... bytes) {
        SerialPacket p = new SerialPacket();
        for (int b : bytes)
            p.pushUInt8(b);
        return p;
    }

    /** The first multiple of period at or after k. */
    private static long ceil(long k, long period) {
        return (k + period - 1) / period * period;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
