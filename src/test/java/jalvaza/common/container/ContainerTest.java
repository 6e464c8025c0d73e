/*
 * Checks the ADC and IMU sample containers that the LogADC and LogIMU file round trips use:
 * dataWrite fills them, dataRead reads them, channelWrite copies items out and channelRead loads
 * them. Times are ValuesRange(start, end, step) with end excluded, and several calls cut the
 * range's timeEnd back to where the stored items stop. createWriter keeps one writer per JVM in a
 * static field, so helpers reset it by reflection or clear it. A synchronized block on a writer
 * imitates a busy flusher to test buffer hand-over and resets.
 */
package jalvaza.common.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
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
            // Each block of 10 samples advances time by 10, so the 10 blocks cover 5000 to 5099 at
            // step 1, the range set below.
            data.time = 5000 + block * 10;
            data.aDataSize = data.bDataSize = 10;
            for (int i = 0; i < 10; i++) {
                // A gets block × 100 + i and B its negative, e.g. block 3, sample 4 is 304 and
                // -304.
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

        // The reader has its own scratch file and gets its data only from fileRead.
        ContainerADC reader = ContainerADC.createReader(folder.newFile("adc-read.ram"));
        LogADC read = new LogADC(reader);
        read.fileRead(file);
        assertEquals("channel A", read.name);
        assertEquals(1234567L, read.date.getTime());
        short[] a = new short[100], b = new short[100];
        ValuesRange range = new ValuesRange(5000, 5100, 1);
        // Range 5000 to 5100 at step 1 asks for 100 items, and all 100 come back.
        assertEquals(100, reader.dataRead(a, 100, b, 100, range));
        assertArrayEquals(expectA, a);
        assertArrayEquals(expectB, b);
    }

    // A fresh writer each time: createWriter keeps one for the JVM, and the tests share it.
    private static void adcDropWriter() throws Exception {
        // The field is private and static, hence setAccessible; once it is null, createWriter
        // builds a new writer.
        Field f = ContainerADC.class.getDeclaredField("theWriter");
        f.setAccessible(true);
        f.set(null, null);
    }

    private ContainerADC adcWriter() throws Exception {
        // Dropped before so this test gets a new writer, and after so a later createWriter does
        // not hand this one out again.
        adcDropWriter();
        ContainerADC writer = ContainerADC.createWriter(folder.newFile());
        adcDropWriter();
        return writer;
    }

    // Items value, value + 1, ... for channel A, their negatives for B, from time on at step 1.
    private static void adcPush(ContainerADC writer, long time, int count, int value) {
        // Splits count into ADCData blocks of at most 64 items, each timed at its first item, e.g.
        // count 150 gives 64, 64 and 22 items at time, time + 64 and time + 128.
        for (int i = 0; i < count; i += 64) {
            ADCData data = new ADCData();
            data.time = time + i;
            data.aDataSize = data.bDataSize = Math.min(64, count - i);
            for (int k = 0; k < data.aDataSize; k++) {
                data.aData[k] = (short) (value + i + k);
                data.bData[k] = (short) -(value + i + k);
            }
            writer.dataWrite(data);
        }
    }

    private static short[] adcValues(int count, int value) {
        short[] v = new short[count];
        for (int i = 0; i < count; i++)
            v[i] = (short) (value + i);
        return v;
    }

    // A stream of count items 0, 1, ... as channelRead takes it.
    private File adcFile(int count) throws Exception {
        // Four bytes per item, A then B as little-endian shorts; item i holds i and -i.
        ByteBuffer items = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++)
            items.putShort((short) i).putShort((short) -i);
        File file = folder.newFile();
        Files.write(file.toPath(), items.array());
        return file;
    }

    // Channel A of what channelWrite copies for the range.
    private short[] adcCopy(ContainerADC writer, ValuesRange range) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream os = new FileOutputStream(file)) {
            // channelWrite must report success for the copy to count.
            assertTrue(writer.channelWrite(os.getChannel(), range));
        }
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] a = new short[buf.remaining() / 4];
        // Reads A from each 4-byte item; the extra getShort in the loop update skips B.
        for (int i = 0; i < a.length; i++, buf.getShort())
            a[i] = buf.getShort();
        return a;
    }

    @Test
    public void adcWriterOnAFolderIsNull() throws Exception {
        adcDropWriter();
        // The static writer is dropped first so no kept writer is returned; createWriter on a
        // directory must then return null.
        assertNull(ContainerADC.createWriter(folder.getRoot()));
    }

    @Test
    public void adcReadStopsAtTheStoredItems() throws Exception {
        ContainerADC writer = adcWriter();
        short[] a = new short[20], b = new short[20];
        // An empty writer yields 0 items.
        assertEquals(0, writer.dataRead(a, 20, b, 20, new ValuesRange(1000, 1020, 1)));
        adcPush(writer, 1000, 10, 0);
        ValuesRange range = new ValuesRange(1000, 1020, 1);
        assertEquals(10, writer.dataRead(a, 20, b, 20, range));
        // With 10 items stored from 1000, timeEnd is cut from 1020 back to 1010.
        assertEquals(1010, range.timeEnd);
    }

    @Test
    public void adcGapsPlaceSamplesAtTheirTime() throws Exception {
        ContainerADC writer = adcWriter();
        adcPush(writer, 1000, 10, 0);
        adcPush(writer, 1013, 10, 13);
        short[] a = new short[23], b = new short[23];
        assertEquals(23, writer.dataRead(a, 23, b, 23, new ValuesRange(1000, 1023, 1)));
        short[] expect = adcValues(23, 0);
        // Times 1010 to 1012 fall in the gap before 1013 and must repeat the last value before it,
        // 9; the others match their time, e.g. a[13] is 13.
        expect[10] = expect[11] = expect[12] = 9;
        assertArrayEquals(expect, a);
        // A long gap starts the container again.
        adcPush(writer, 5000, 10, 100);
        // After the reset only 5000 to 5009 are read, holding 100 to 109.
        assertEquals(10, writer.dataRead(a, 10, b, 10, new ValuesRange(5000, 5010, 1)));
        assertArrayEquals(adcValues(10, 100), Arrays.copyOf(a, 10));
    }

    @Test
    public void adcLoadThenWriteKeepsTheLoadedData() throws Exception {
        ContainerADC writer = adcWriter();
        File file = adcFile(60);
        ValuesRange range = new ValuesRange(2000, 2100, 1);
        try (FileInputStream is = new FileInputStream(file)) {
            assertTrue(writer.channelRead(is.getChannel(), range));
        }
        // Loading 60 items into [2000, 2100) sets timeEnd to 2060, where the loaded data stops.
        assertEquals(2060, range.timeEnd);
        // Items pushed from 2060 continue the loaded ones with values 60 to 69.
        adcPush(writer, 2060, 10, 60);
        ValuesRange copy = new ValuesRange(2010, 2070, 1);
        // Copying 2010 to 2070 gives loaded values 10 to 59 then pushed 60 to 69, with timeEnd
        // 2070.
        assertArrayEquals(adcValues(60, 10), adcCopy(writer, copy));
        assertEquals(2070, copy.timeEnd);
    }

    @Test
    public void adcFlushWhileTheFlusherIsBusyLosesNothing() throws Exception {
        ContainerADC writer = adcWriter();
        // Holding the writer's monitor keeps its flusher from taking the first full buffer.
        synchronized (writer) {
            // 3 × 4096 = 12288 items are pushed while the flusher cannot run, and all must come
            // back from channelWrite in order.
            adcPush(writer, 0, 3 * 4096, 0);
        }
        assertArrayEquals(adcValues(3 * 4096, 0), adcCopy(writer, new ValuesRange(0, 3 * 4096, 1)));
    }

    @Test
    public void adcLoadWhileAFlushIsPendingKeepsOldDataOut() throws Exception {
        ContainerADC writer = adcWriter();
        File file = adcFile(10);
        synchronized (writer) {
            // 4097 items, one past 4096, leave a flush pending when the 10-item file is loaded
            // over them.
            adcPush(writer, 0, 4096 + 1, 100);
            try (FileInputStream is = new FileInputStream(file)) {
                assertTrue(writer.channelRead(is.getChannel(), new ValuesRange(0, 10, 1)));
            }
        }
        adcPush(writer, 10, 5, 10);
        // Items 10 to 14 continue the loaded 0 to 9, so the copy must be 0 to 14 with none of the
        // pushed values from 100 on.
        assertArrayEquals(adcValues(15, 0), adcCopy(writer, new ValuesRange(0, 15, 1)));
    }

    @Test
    public void imuLogIsWrittenAndReadBack() throws Exception {
        ContainerIMU writer = ContainerIMU.createWriter(folder.newFile("imu.ram"));
        int[] expect = new int[40];
        for (int n = 0; n < 10; n++) {
            IMUData data = new IMUData();
            // Step 20 from 3000 puts the 10 samples in [3000, 3200).
            data.time = 3000 + n * 20;
            data.hasQuaternion = true;
            data.quaternion = new QuaternionInt32(1 << 30, n, -n, 7 * n);
            // Four ints per sample, in the order the quaternion was built.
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
        // Each buffer is sized for 10 items, 3 shorts each for acc, gyr and mag, 4 ints for quat,
        // one for temperature; all 10 are read.
        assertEquals(10, reader.dataRead(acc, 30, gyr, 30, mag, 30, quat, 40, temp, 10, range));
        assertArrayEquals(expect, quat);
    }

    // ContainerIMU. Readers start no flusher; createWriter hands every test the same writer, so
    // each test clears it, and the samples here carry a temperature, so that a test with another
    // layout starts its writer afresh.

    private static IMUData imuSample(int time, int w) {
        // Only w is nonzero in the quaternion, so reads identify each sample by w alone.
        IMUData data = new IMUData();
        data.time = time;
        data.hasQuaternion = data.hasTemperature = true;
        data.quaternion = new QuaternionInt32(w, 0, 0, 0);
        return data;
    }

    private ContainerIMU imuWriter() throws Exception {
        ContainerIMU writer = ContainerIMU.createWriter(folder.newFile());
        // clear empties the shared writer rather than replacing it.
        writer.clear();
        return writer;
    }

    /** Items with quaternion w 1, 2, ..., loaded for [1000, 1200) step 20 into a reader. */
    private ContainerIMU imuLoaded(ContainerIMU c, int items) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(items * ContainerIMU.ITEM_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Sets only the int at byte offset 18 of each item, read as quaternion w, the same offset
        // imuCopy reads; all other bytes stay zero.
        for (int i = 0; i < items; i++) buf.putInt(i * ContainerIMU.ITEM_SIZE + 18, i + 1);
        File file = folder.newFile();
        Files.write(file.toPath(), buf.array());
        c.channelRead(FileChannel.open(file.toPath()), new ValuesRange(1000, 1200, 20));
        return c;
    }

    /** The quaternion w of each item dataRead gives, nothing else asked for. */
    private static int[] imuRead(ContainerIMU c, ValuesRange range) {
        // Sized for 4 ints per step of the range; dataRead returns the item count, which sizes w.
        int[] quat = new int[4 * (int) range.getSize()];
        int[] w = new int[c.dataRead(null, 0, null, 0, null, 0, quat, quat.length, null, 0, range)];
        for (int i = 0; i < w.length; i++) w[i] = quat[i * 4];
        return w;
    }

    /** The quaternion w of each item channelWrite copies. */
    private int[] imuCopy(ContainerIMU c, ValuesRange range) throws Exception {
        File file = folder.newFile();
        try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            c.channelWrite(out, range);
        }
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // File length over ITEM_SIZE gives the number of items copied.
        int[] w = new int[buf.capacity() / ContainerIMU.ITEM_SIZE];
        for (int i = 0; i < w.length; i++) w[i] = buf.getInt(i * ContainerIMU.ITEM_SIZE + 18);
        return w;
    }

    @Test
    public void imuWriterOnAFolderIsNull() throws Exception {
        Field writer = ContainerIMU.class.getDeclaredField("theWriter");
        writer.setAccessible(true);
        // The shared writer is saved and put back in finally, so later IMU tests still find it.
        Object kept = writer.get(null);
        writer.set(null, null);
        try {
            assertNull(ContainerIMU.createWriter(folder.getRoot()));
        } finally {
            writer.set(null, kept);
        }
    }

    @Test
    public void imuHandOverWaitsForTheBufferBeforeIt() throws Exception {
        ContainerIMU writer = imuWriter();
        // Holding the writer's monitor keeps the flusher from taking a handed buffer, as a busy
        // flusher would; item 129 hands the first full buffer over.
        synchronized (writer) {
            for (int n = 0; n < 129; n++) writer.dataWrite(imuSample(1000 + 20 * n, n));
            // All 129 items, including the full buffer handed over, must be copyable while the
            // flusher is still held off.
            assertEquals(129, imuCopy(writer, new ValuesRange(1000, 1000 + 20 * 129, 20)).length);
        }
    }

    @Test
    public void imuResetDropsTheBufferNotYetWritten() throws Exception {
        ContainerIMU writer = imuWriter();
        synchronized (writer) {
            for (int n = 0; n < 129; n++) writer.dataWrite(imuSample(1000 + 20 * n, n));
            writer.dataWrite(imuSample(9000, 77)); // a long gap resets the container
        }
        // Only the item at 9000 remains; the 129 before the gap, including the buffer not yet
        // written, are gone.
        assertArrayEquals(new int[] {77}, imuCopy(writer, new ValuesRange(9000, 9100, 20)));
    }

    @Test
    public void imuItemsWrittenAfterALoadFollowIt() throws Exception {
        ContainerIMU writer = imuWriter();
        writer.dataWrite(imuSample(1000, 0));
        imuLoaded(writer, 5).dataWrite(imuSample(1100, 6));
        // The loaded 1 to 5 at 1000 to 1080 replace the item written at 1000 with w 0, and the
        // write at 1100 with w 6 follows them.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, imuCopy(writer, new ValuesRange(1000, 1120, 20)));
    }

    @Test
    public void imuLoadEndsAfterTheLoadedItems() throws Exception {
        // Five items at 1000, 1020 up to 1080 end at 1100.
        assertEquals(1100, imuLoaded(ContainerIMU.createReader(folder.newFile()), 5).getTimeEnd());
    }

    @Test
    public void imuFileReadSkipsFieldsNotAskedFor() throws Exception {
        ContainerIMU c = imuLoaded(ContainerIMU.createReader(folder.newFile()), 5);
        // Only quat is asked for, the other buffers null with size 0.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, imuRead(c, new ValuesRange(1000, 1100, 20)));
    }

    @Test
    public void imuChannelWriteEndsAtTheCopiedItems() throws Exception {
        ContainerIMU c = imuLoaded(ContainerIMU.createReader(folder.newFile()), 5);
        ValuesRange range = new ValuesRange(1040, 1100, 20);
        // Items 3 to 5 sit at 1040, 1060 and 1080, and the copy from 1040 returns them.
        assertArrayEquals(new int[] {3, 4, 5}, imuCopy(c, range));
        assertEquals(1100, range.timeEnd);
    }

    @Test
    public void imuReadStopsAtTheStoredItems() throws Exception {
        ContainerIMU c = ContainerIMU.createReader(folder.newFile());
        assertEquals(0, imuRead(c, new ValuesRange(1000, 1200, 20)).length);
        // Items 1 to 3 land at 1000, 1020 and 1040, so timeEnd becomes 1060.
        for (int n = 1; n <= 3; n++) c.dataWrite(imuSample(980 + 20 * n, n));
        ValuesRange range = new ValuesRange(1000, 1200, 20);
        assertArrayEquals(new int[] {1, 2, 3}, imuRead(c, range));
        assertEquals(1060, range.timeEnd);
    }

    @Test
    public void imuResetStartsTheRamBufferAgain() throws Exception {
        ContainerIMU c = ContainerIMU.createReader(folder.newFile());
        for (int n = 1; n <= 5; n++) c.dataWrite(imuSample(980 + 20 * n, n));
        c.dataWrite(imuSample(5000, 77)); // a long gap resets the container
        // Only the item after the gap is read back.
        assertArrayEquals(new int[] {77}, imuRead(c, new ValuesRange(5000, 5020, 20)));
    }

    @Test
    public void imuSampleWholeStepsLateKeepsItsSlot() throws Exception {
        ContainerIMU c = ContainerIMU.createReader(folder.newFile());
        c.dataWrite(imuSample(1000, 1));
        c.dataWrite(imuSample(1060, 2));
        // 1060 is three steps after 1000, so 1020 and 1040 repeat w 1 and the late sample keeps
        // its own slot at 1060.
        assertArrayEquals(new int[] {1, 1, 1, 2}, imuRead(c, new ValuesRange(1000, 1080, 20)));
    }
}
