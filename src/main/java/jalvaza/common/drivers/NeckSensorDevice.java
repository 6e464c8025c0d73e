/*
 * Connects one neck sensor over an input and an output stream. Adding a listener starts a daemon
 * reader thread, which parses frames and passes each one to the subclass's readProtocolPacket. The
 * command methods each build a SerialPacket and hand it to the subclass's writeSerialPacket. Every
 * received frame reschedules a one-shot watchdog task, so the task only runs after a silence.
 * close does its work once, whether it is called by a caller or by the reader when its loop ends.
 * It then notifies whichever listener list is current at that moment.
 */
package jalvaza.common.drivers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;

import jalvaza.common.protocol.ADCSetData;
import jalvaza.common.protocol.ADCSetDataRMS;
import jalvaza.common.protocol.ADCSetGain;
import jalvaza.common.protocol.IMUSetAcc;
import jalvaza.common.protocol.IMUSetQuaternion;
import jalvaza.common.protocol.ProtocolPacket;
import jalvaza.common.protocol.ProtocolPacketADC;
import jalvaza.common.protocol.ProtocolPacketADCSetData;
import jalvaza.common.protocol.ProtocolPacketADCSetDataRMS;
import jalvaza.common.protocol.ProtocolPacketADCSetGain;
import jalvaza.common.protocol.ProtocolPacketCHG;
import jalvaza.common.protocol.ProtocolPacketCHGGet;
import jalvaza.common.protocol.ProtocolPacketCHGGetLevel;
import jalvaza.common.protocol.ProtocolPacketCHGGetLevelPercent;
import jalvaza.common.protocol.ProtocolPacketControl;
import jalvaza.common.protocol.ProtocolPacketControlDevice;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGet;
import jalvaza.common.protocol.ProtocolPacketControlDeviceGetVersion;
import jalvaza.common.protocol.ProtocolPacketIMU;
import jalvaza.common.protocol.ProtocolPacketIMUSetAcc;
import jalvaza.common.protocol.ProtocolPacketIMUSetQuaternion;
import jalvaza.common.serial.SerialPacket;
import jalvaza.common.serial.SerialReader;
import jalvaza.common.serial.SerialWriter;

/**
 * OS-independent base of a connected neck sensor. A reader thread parses the frames of the input
 * stream and hands each to readProtocolPacket; commands go out through writeSerialPacket. A watchdog
 * closes the device when no frame has come for WATCHDOG_TIMEOUT_MS.
 */
public abstract class NeckSensorDevice {

    /** Silence after which the watchdog closes the device */
    public static final long WATCHDOG_TIMEOUT_MS = 3000;

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected NeckSensorProtocolMode protocol;

    /**
     * Wraps the output stream given to the constructor, so commands can be written before any
     * listener exists or the reader runs.
     */
    protected SerialWriter writer;

    /**
     * Replaced, never changed in place, so the reader thread can iterate while listeners come and
     * go.
     */
    protected volatile ArrayList<NeckSensorDeviceListener> listeners = new ArrayList<NeckSensorDeviceListener>();

    /**
     * Read only by the reader thread and closed by close; closing it is how a blocked read is
     * ended.
     */
    private final InputStream instream;
    private final OutputStream outstream;
    /**
     * A daemon timer, so a pending watchdog never keeps the process alive. It is cancelled in
     * close and never rescheduled, because resetWatchDog checks closed under the same lock.
     */
    private final Timer watchDogTimer = new Timer("NeckSensorWatchDog", true);
    /**
     * The task currently scheduled, kept so the next frame can cancel it before a new one is
     * scheduled.
     */
    private NeckSensorWatchDogTimer watchDog = null;
    /**
     * Set once and never cleared, so the reader thread is started at most once per device.
     */
    private Thread readerThread = null;
    /**
     * Volatile so the reader loop sees a close from another thread without taking the lock.
     */
    private volatile boolean closed = false;

    /**
     * Nothing is read until a listener is added; the constructor only stores the streams and wraps
     * the output.
     */
    public NeckSensorDevice(InputStream readerIn, OutputStream writerIn, NeckSensorProtocolMode protocolIn) {
        this.instream = readerIn;
        this.outstream = writerIn;
        this.protocol = protocolIn;
        this.writer = new SerialWriter(writerIn);
    }

    /**
     * The reader starts with the first listener, once the subclass is fully built, and asks the
     * device for its version.
     */
    public synchronized void addNeckSensorDeviceListener(NeckSensorDeviceListener l) {
        // Copy-on-write under the lock: concurrent adds cannot lose each other, and readers
        // holding the old list are unaffected.
        ArrayList<NeckSensorDeviceListener> list = new ArrayList<NeckSensorDeviceListener>(this.listeners);
        list.add(l);
        this.listeners = list;
        // A device that is already closed, or already reading, gets the listener but no new thread
        // or version request.
        if (this.readerThread == null && !this.closed) {
            this.readerThread = new Thread(new Runnable() {
                public void run() {
                    readFrames();
                }
            }, "NeckSensorReader");
            this.readerThread.setDaemon(true);
            this.readerThread.start();
            // The version request is written after the reader has started, so the reply has a
            // thread to read it.
            SerialPacket pkt = new SerialPacket();
            new ProtocolPacketControlDeviceGetVersion(pkt).write();
            writeSerialPacket(pkt);
        }
    }

    public synchronized void removeNeckSensorDeviceListener(NeckSensorDeviceListener l) {
        // Removes only the first equal entry; removing a listener that is absent leaves the list
        // unchanged.
        ArrayList<NeckSensorDeviceListener> list = new ArrayList<NeckSensorDeviceListener>(this.listeners);
        list.remove(l);
        this.listeners = list;
    }

    private void readFrames() {
        SerialReader reader = new SerialReader(this.instream);
        // The first watchdog is armed before the first blocking read, so a sensor that never sends
        // anything is also closed.
        resetWatchDog();
        while (!this.closed) {
            try {
                SerialPacket frame = reader.readSerialPacket();
                // A read that returns after close is not dispatched.
                if (this.closed)
                    break;
                resetWatchDog();
                readProtocolPacket(new ProtocolPacket(frame));
            } catch (IOException e) {
                // A failing stream, including one closed by close, ends the loop; the close below
                // then returns early if the device is already closed.
                break;
            } catch (IndexOutOfBoundsException e) {
                // A frame shorter than the fields it announces is dropped.
            }
        }
        close();
    }

    /**
     * This is synchronized with close, so a task is never scheduled on the timer after it is
     * cancelled; Timer.schedule would throw in that case.
     */
    private synchronized void resetWatchDog() {
        if (this.closed)
            return;
        if (this.watchDog != null)
            this.watchDog.cancel();
        // Each new task gets the listener list as it is at that moment, not later additions.
        this.watchDog = new NeckSensorWatchDogTimer(this.listeners, this);
        this.watchDogTimer.schedule(this.watchDog, WATCHDOG_TIMEOUT_MS);
    }

    /**
     * Stops reading, closes both streams and tells the listeners once that the connection is lost.
     */
    public void close() {
        // Only the first caller passes this block. Later calls, and the reader's own call on exit,
        // return without closing the streams again or notifying twice.
        synchronized (this) {
            if (this.closed)
                return;
            this.closed = true;
            this.watchDogTimer.cancel();
        }
        try {
            this.instream.close();
        } catch (IOException e) {
            System.err.println("Could not close instream: " + e.getMessage());
        }
        try {
            this.outstream.close();
        } catch (IOException e) {
            System.err.println("Could not close outstream: " + e.getMessage());
        }
        // Listeners are notified only after both streams are closed, so a listener sees a device
        // that no longer reads.
        for (NeckSensorDeviceListener l : this.listeners) {
            l.connectionLost();
        }
    }

    /**
     * Receives a fully built frame; every command method in this class relies on it for the actual
     * send.
     */
    protected abstract void writeSerialPacket(SerialPacket packet);

    /**
     * Switches a data stream on or off with the ADC SET DATA, ADC SET DATA_RMS or IMU SET command.
     * Modes without a command are not sent.
     */
    public void setDataMode(NeckSensorDeviceMode m, boolean b) {
        // For the single-channel modes, only that channel's flag is set on a freshly constructed
        // data object.
        SerialPacket pkt = new SerialPacket();
        switch (m) {
            case RawDataChA:
                new ProtocolPacketADCSetData(pkt).write(new ADCSetData().enableA(b));
                break;
            case RawDataChB:
                new ProtocolPacketADCSetData(pkt).write(new ADCSetData().enableB(b));
                break;
            case RawDataChAB:
                new ProtocolPacketADCSetData(pkt).write(new ADCSetData(b, b));
                break;
            case RmsDataA:
                new ProtocolPacketADCSetDataRMS(pkt).write(new ADCSetDataRMS().enableA(b));
                break;
            case RmsDataB:
                new ProtocolPacketADCSetDataRMS(pkt).write(new ADCSetDataRMS().enableB(b));
                break;
            case RmsDataAB:
                new ProtocolPacketADCSetDataRMS(pkt).write(new ADCSetDataRMS(b, b));
                break;
            case ImuQuat:
                new ProtocolPacketIMUSetQuaternion(pkt).write(new IMUSetQuaternion(b));
                break;
            case ImuAcc:
                new ProtocolPacketIMUSetAcc(pkt).write(new IMUSetAcc(b));
                break;
            // Returning here leaves the empty packet unsent, so unknown modes write nothing.
            default:
                return;
        }
        writeSerialPacket(pkt);
    }

    /** ADC SET GAIN codes are the gain mode's code + 1 (0 is "empty"). */
    public void setGainLevelChA(NeckSensorGainMode l) {
        SerialPacket pkt = new SerialPacket();
        // For example, a gain mode with code 2 is sent as 3.
        new ProtocolPacketADCSetGain(pkt).write(new ADCSetGain().gainA(l.getCode() + 1));
        writeSerialPacket(pkt);
    }

    public void setGainLevelChB(NeckSensorGainMode l) {
        SerialPacket pkt = new SerialPacket();
        new ProtocolPacketADCSetGain(pkt).write(new ADCSetGain().gainB(l.getCode() + 1));
        writeSerialPacket(pkt);
    }

    /** ADC SET DATA_RMS: the same RMS step and size, in samples, for both channels. */
    public void setRmsStepSize(int step, int size) {
        SerialPacket pkt = new SerialPacket();
        new ProtocolPacketADCSetDataRMS(pkt).write(new ADCSetDataRMS().stepsizeA(step, size).stepsizeB(step, size));
        writeSerialPacket(pkt);
    }

    /** Asks the device for its battery level in percent. */
    public void getBatteryStatus() {
        SerialPacket pkt = new SerialPacket();
        new ProtocolPacketCHGGetLevelPercent(pkt).write();
        writeSerialPacket(pkt);
    }

    /**
     * Three digits of base 64, each sent with an offset of 32, most significant first.
     */
    public static long decodeLong(byte b0, byte b1, byte b2) {
        // For example, bytes 33, 34, 35 give 1·4096 + 2·64 + 3 = 4227. The first term is cast to
        // long before multiplying.
        return ((long) (b0 - 32) * 64 * 64) + ((b1 - 32) * 64) + (b2 - 32);
    }

    protected void cUSerialNumber(byte[] message) {
        // Byte 0 of the message is skipped; bytes 1 to 3 hold the number.
        long serialNumber = decodeLong(message[1], message[2], message[3]);
        for (NeckSensorDeviceListener l : this.listeners) {
            l.cUSerialNumber(serialNumber, 0);
        }
    }

    protected void cUFWRevision(byte[] message) {
        // For example, bytes 33, 34, 35 become "1.2.3".
        String fwRevision = (message[1] - 32) + "." + (message[2] - 32) + "." + (message[3] - 32);
        for (NeckSensorDeviceListener l : this.listeners) {
            l.cUFWRevision(fwRevision, 0);
        }
    }

    protected void batteryStatus(byte[] message) {
        // Two base-64 digits with an offset of 32, for example 33 and 45 give 64 + 13 = 77.
        batteryStatus(((message[1] - 32) * 64) + (message[2] - 32));
    }

    protected void batteryStatus(int level) {
        for (NeckSensorDeviceListener l : this.listeners) {
            l.batteryStatus(level, 0);
        }
    }

    /**
     * Called on the reader thread, once per frame, in arrival order. An IndexOutOfBoundsException
     * thrown from here drops only that frame.
     */
    protected abstract void readProtocolPacket(ProtocolPacket packet);

    public abstract boolean readProtocolPacketControl(ProtocolPacketControl packet);

    public abstract boolean readProtocolPacketControlDevice(ProtocolPacketControlDevice packet);

    public abstract boolean readProtocolPacketControlDeviceGet(ProtocolPacketControlDeviceGet packet);

    public abstract boolean readProtocolPacketADC(ProtocolPacketADC packet);

    public abstract boolean readProtocolPacketCHG(ProtocolPacketCHG packet);

    public abstract boolean readProtocolPacketCHGGet(ProtocolPacketCHGGet packet);

    public abstract boolean readProtocolPacketCHGGetLevel(ProtocolPacketCHGGetLevel packet);

    public abstract boolean readProtocolPacketIMU(ProtocolPacketIMU packet);
}
