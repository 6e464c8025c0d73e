package jalvaza.common.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.QuaternionInt32;

public class ContainerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void adcLogIsWrittenAndReadBack() throws Exception {
        ContainerADC writer = ContainerADC.createWriter(folder.newFile("adc.ram"));
        short[] expectA = new short[100], expectB = new short[100];
        for (int block = 0; block < 10; block++) {
            ADCData data = new ADCData();
            data.time = 5000 + block * 10;
            data.aDataSize = data.bDataSize = 10;
            for (int i = 0; i < 10; i++) {
                data.aData[i] = expectA[block * 10 + i] = (short) (block * 100 + i);
                data.bData[i] = expectB[block * 10 + i] = (short) -(block * 100 + i);
            }
            writer.dataWrite(data);
        }
        LogADC log = new LogADC(writer);
        log.setRange(new ValuesRange(5000, 5100, 1));
        log.setDate(new Date(1234567L));
        log.setName("channel A");
        File file = folder.newFile("emg.adc");
        log.fileWrite(file);

        ContainerADC reader = ContainerADC.createReader(folder.newFile("adc-read.ram"));
        LogADC read = new LogADC(reader);
        read.fileRead(file);
        assertEquals("channel A", read.name);
        assertEquals(1234567L, read.date.getTime());
        short[] a = new short[100], b = new short[100];
        ValuesRange range = new ValuesRange(5000, 5100, 1);
        assertEquals(100, reader.dataRead(a, 100, b, 100, range));
        assertArrayEquals(expectA, a);
        assertArrayEquals(expectB, b);
    }

    @Test
    public void imuLogIsWrittenAndReadBack() throws Exception {
        ContainerIMU writer = ContainerIMU.createWriter(folder.newFile("imu.ram"));
        int[] expect = new int[40];
        for (int n = 0; n < 10; n++) {
            IMUData data = new IMUData();
            data.time = 3000 + n * 20;
            data.hasQuaternion = true;
            data.quaternion = new QuaternionInt32(1 << 30, n, -n, 7 * n);
            expect[n * 4] = 1 << 30;
            expect[n * 4 + 1] = n;
            expect[n * 4 + 2] = -n;
            expect[n * 4 + 3] = 7 * n;
            writer.dataWrite(data);
        }
        LogIMU log = new LogIMU(writer);
        log.setRange(new ValuesRange(3000, 3200, 20));
        log.setDate(new Date(7654321L));
        log.setName("imu");
        File file = folder.newFile("imu.imu");
        log.fileWrite(file);

        ContainerIMU reader = ContainerIMU.createReader(folder.newFile("imu-read.ram"));
        LogIMU read = new LogIMU(reader);
        read.fileRead(file);
        assertEquals(10, read.size);
        short[] acc = new short[30], gyr = new short[30], mag = new short[30];
        int[] quat = new int[40], temp = new int[10];
        ValuesRange range = new ValuesRange(3000, 3200, 20);
        assertEquals(10, reader.dataRead(acc, 30, gyr, 30, mag, 30, quat, 40, temp, 10, range));
        assertArrayEquals(expect, quat);
    }
}
