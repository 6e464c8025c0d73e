/*
 * Drives NeckSensorAppDevice through real streams. Frames are built with SerialWriter and pushed
 * into a pipe that the device reads. Every listener call is captured by a proxy, and the tests
 * compare the recorded calls, the IMU data and the device's stored info. Commands are compared
 * byte for byte against frames built the same way. One test lets the sensor fall silent and waits
 * for the watchdog to close the device.
 */
package com.jalvaza.applib.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jalvaza.common.drivers.NeckSensorDeviceListener;
import jalvaza.common.drivers.NeckSensorDeviceMode;
import jalvaza.common.drivers.NeckSensorGainMode;
import jalvaza.common.protocol.IMUData;
import jalvaza.common.serial.SerialPacket;
import jalvaza.common.serial.SerialWriter;

public class NeckSensorAppDeviceTest {

    /** Every listener call as "name [args]"; the IMUData of imuQuat is kept apart. */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Guarded by the calls lock, like calls.
     */
    private final List<IMUData> imu = new ArrayList<IMUData>();

    /**
     * The proxy records each method name with Arrays.toString of its arguments. Calls without
     * arguments, such as connectionLost, show as "null". emgRawAdcData calls are left out.
     */
    private NeckSensorDeviceListener recorder() {
        return (NeckSensorDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NeckSensorDeviceListener.class}, (proxy, method, args) -> {
                    synchronized (calls) {
                        if (args != null && args[0] instanceof IMUData)
                            imu.add((IMUData) args[0]);
                        else if (!method.getName().equals("emgRawAdcData"))
                            calls.add(method.getName() + " " + Arrays.toString(args));
                    }
                    // Returning null is the result every recorded listener call gets.
                    return null;
                });
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds, which is longer than the
     * three-second watchdog.
     */
    private boolean waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (calls) {
                if (calls.contains(call))
                    return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Each int goes in as one unsigned byte, then SerialWriter adds the serial framing, as the
     * device would.
     */
    private static void frame(ByteArrayOutputStream out, int... u8) throws IOException {
        SerialPacket packet = new SerialPacket();
        for (int b : u8)
            packet.pushUInt8(b);
        new SerialWriter(out).writeSerialPacket(packet);
    }

    private static byte[] frame(int... u8) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(out, u8);
        return out.toByteArray();
    }

    @Test
    public void framesReachTheListener() throws Exception {
        PipedOutputStream sensor = new PipedOutputStream();
        // A 4096-byte pipe buffer, because the whole batch is written at once from the test
        // thread.
        NeckSensorAppDevice device = new NeckSensorAppDevice(new PipedInputStream(sensor, 4096), new ByteArrayOutputStream());
        device.addNeckSensorDeviceListener(recorder());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // ADC raw: time 1000, A = {100, -50}, B = {8}
        frame(stream, 2, 3, 0, 0xe8, 0x03, 0, 0, 2, 1, 100, 0, 0xce, 0xff, 8, 0);
        // ADC RMS: time 2000, delta 25, A = {10000}, B = {2500, 0}
        frame(stream, 2, 4, 0xd0, 0x07, 0, 0, 25, 0, 1, 2, 0x10, 0x27, 0, 0, 0xc4, 0x09, 0, 0, 0, 0, 0, 0);
        // IMU: time 3000, quaternion (1 << 30, 0, 0, -(1 << 29)), end tag
        frame(stream, 3, 3, 0, 0xb8, 0x0b, 0, 0, 4, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xe0, 0);
        // version 1.2.3, then battery 77 %
        frame(stream, 1, 3, 2, 3, 0, 1, 2, 3);
        frame(stream, 6, 2, 1, 1, 77);
        sensor.write(stream.toByteArray());
        sensor.flush();

        // The battery frame is sent last and the reader handles frames in order, so once it is
        // seen every earlier frame has been dispatched.
        assertTrue(waitFor("batteryStatus [77, 0]"));
        // The device is closed before checking, so connectionLost is part of the recorded calls.
        device.close();
        synchronized (calls) {
            // Multi-byte fields are little-endian: e8 03 is 1000 and ce ff is −50. Each raw sample
            // is scaled by 2.273, so 100 → 227.3, −50 → −113.65 and 8 → 18.184. Raw sample times
            // step by one. RMS values are square roots: 10000 → 100, 2500 → 50. The second B value
            // is at 2000 + 25. The IMU frame goes to imu and the version frame makes no entry
            // here.
            assertEquals(Arrays.asList(
                    "emgRawMicroVoltCalcA [227.3, 1000]",
                    "emgRawMicroVoltCalcA [-113.65, 1001]",
                    "emgRawMicroVoltCalcB [18.184, 1000]",
                    "emgRmsA [100, 2000]",
                    "emgRmsB [50, 2000]",
                    "emgRmsB [0, 2025]",
                    "batteryStatus [77, 0]",
                    "connectionLost null"), calls);
            assertEquals(1, imu.size());
            assertEquals(3000, imu.get(0).time);
            // The w bytes 00 00 00 40 give 1 << 30; the z bytes 00 00 00 e0 give −(1 << 29).
            assertEquals(1 << 30, imu.get(0).quaternion.w);
            assertEquals(-(1 << 29), imu.get(0).quaternion.z);
        }
        assertEquals(77, device.getInfoBattStatus());
        assertEquals("Major: 1 Minor: 2 Debug: 3", device.getInfoFirmwareRevision());
    }

    @Test
    public void commandsAreWrittenAsProtocolFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NeckSensorAppDevice device = new NeckSensorAppDevice(new PipedInputStream(new PipedOutputStream()), out);

        device.setDataMode(NeckSensorDeviceMode.RawDataChA, true);
        device.setDataMode(NeckSensorDeviceMode.RmsDataAB, false);
        device.setDataMode(NeckSensorDeviceMode.ImuQuat, true);
        device.setGainLevelChA(NeckSensorGainMode.Gain4);
        device.getBatteryStatus();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Five commands are issued but only four frames are expected: with the default protocol
        // the battery request adds no bytes, unlike Protocol_7 below. The final 3 of the gain
        // frame is Gain4's code plus one.
        frame(expected, 2, 1, 1, 1, 1);
        frame(expected, 2, 1, 2, 1, 0, 2, 1, 2, 2, 0);
        frame(expected, 3, 1, 4, 1, 1);
        frame(expected, 2, 1, 5, 1, 3);
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
        // Gain 880: 500 / 880 rounded to three decimals
        assertEquals(0.568, device.getScalingFactor(0), 1e-9);
        assertEquals(2.273, device.getScalingFactor(1), 1e-9);

        // A null input stream is enough here, because no listener is added and so nothing is read.
        NeckSensorAppDevice protocol7 = new NeckSensorAppDevice(null, out, jalvaza.common.drivers.NeckSensorProtocolMode.Protocol_7);
        // Clears the earlier commands so only the Protocol_7 battery request is compared.
        out.reset();
        protocol7.getBatteryStatus();
        assertArrayEquals(frame(6, 2, 2), out.toByteArray());
    }

    @Test
    public void silentDeviceIsClosedByTheWatchdog() throws Exception {
        PipedOutputStream sensor = new PipedOutputStream();
        NeckSensorAppDevice device = new NeckSensorAppDevice(new PipedInputStream(sensor), new ByteArrayOutputStream());
        device.addNeckSensorDeviceListener(recorder());
        sensor.write(frame(6, 2, 1, 1, 50));
        assertTrue(waitFor("batteryStatus [50, 0]"));
        assertTrue(waitFor("connectionLost null"));
    }
}
