/*
 * Writes sensor samples through SensorFileLogger, with its background write run inline, and reads
 * the file back with readData. The tests check the time window, the relative times and the header
 * holding the MVC value. For IMU data they also check that readData returns normalized
 * quaternions, including one from a file written by hand with decimal commas.
 */
package com.jalvaza.applib.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.QuaternionInt32;

@RunWith(RobolectricTestRunner.class)
public class SensorFileLoggerTest {

    /**
     * Each test gets a fresh folder, so the files never collide across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // The write runs in doInBackground; run it on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * After the write, the main looper is idled so work posted back to the main thread also
     * finishes before the file is read. Every file is written with an MVC of 120.
     */
    private static String write(SensorFileLogger logger, File file, long start, long end) {
        logger.setFilePath(file.getPath());
        logger.setMvcValue(120);
        logger.writeDataToFile(start, end, null);
        shadowOf(Looper.getMainLooper()).idle();
        return file.getPath();
    }

    @Test
    public void emgSamplesInsideTheWindowAreWrittenAndReadBack() throws Exception {
        // The window is 950 to 1500 inclusive: 900 and 1501 fall outside it. The times read back
        // are seconds after the first kept sample: (1013 − 1000) / 1000 = 0.013 and (1500 − 1000)
        // / 1000 = 0.5. Index 0 of each column is the header row: time 0 and the MVC.
        SensorFileLogger logger = new SensorFileLogger(SensorFileLogger.DATA_TYPE_EMG_RAW_0, null);
        logger.addData(900, 1.0);
        logger.addData(1000, 5.5);
        logger.addData(1013, -12.25);
        logger.addData(1500, 300.125);
        logger.addData(1501, 2.0);
        String path = write(logger, folder.newFile("emg.txt"), 950, 1500);

        double[][] read = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_EMG_RAW_0, path);
        assertArrayEquals(new double[] {0, 0, 0.013, 0.5}, read[0], 1e-9);
        assertArrayEquals(new double[] {120, 5.5, -12.25, 300.125}, read[1], 1e-9);

        // No sample inside the window: the file holds only the header.
        path = write(logger, folder.newFile("emg-empty.txt"), 2000, 3000);
        read = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_EMG_RAW_0, path);
        assertArrayEquals(new double[] {0}, read[0], 0);
        assertArrayEquals(new double[] {120}, read[1], 0);
    }

    /**
     * hasQuaternion follows whether a quaternion was given, so null marks a sample without one.
     */
    private static IMUData imu(int time, QuaternionInt32 quaternion) {
        IMUData data = new IMUData();
        data.time = time;
        data.hasQuaternion = quaternion != null;
        data.quaternion = quaternion;
        return data;
    }

    @Test
    public void imuQuaternionsInsideTheWindowAreReadBackNormalized() throws Exception {
        // The window is 1000 to 1040 inclusive, so 980 and 1060 are dropped, leaving times 0 and
        // 0.04. The first quaternion is 3 : 0 : 0 : −4 in proportion, so it normalizes to 0.6 and
        // −0.8. Columns are read as read[component + 1][sample + 1].
        SensorFileLogger logger = new SensorFileLogger(SensorFileLogger.DATA_TYPE_IMU_QUAT, null);
        logger.addData(imu(980, new QuaternionInt32(1, 0, 0, 0)));
        logger.addData(imu(1000, new QuaternionInt32(3 << 28, 0, 0, -(1 << 30))));
        logger.addData(imu(1020, null)); // no quaternion: not logged
        logger.addData(imu(1040, new QuaternionInt32(100, 200, -200, 403)));
        logger.addData(imu(1060, new QuaternionInt32(1, 0, 0, 0)));
        String path = write(logger, folder.newFile("imu.txt"), 1000, 1040);

        double[][] read = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_IMU_QUAT, path);
        assertArrayEquals(new double[] {0, 0, 0.04}, read[0], 1e-9);
        assertEquals(120, read[1][0], 0);
        double n = Math.sqrt(100 * 100 + 200 * 200 + 200 * 200 + 403 * 403);
        double[][] expect = {{0.6, 0, 0, -0.8}, {100 / n, 200 / n, -200 / n, 403 / n}};
        for (int s = 0; s < 2; s++)
            for (int c = 0; c < 4; c++)
                assertEquals("sample " + s + " component " + c, expect[s][c], read[c + 1][s + 1], 1e-9);

        // A last value with a third decimal keeps it: (0.352, 0, 0, 0.936) is a unit quaternion.
        File file = folder.newFile("imu-decimals.txt");
        // Decimal commas, a two-field header, then time and w, x, y, z; read[4][1] is the z of the
        // first sample.
        Files.write(file.toPath(), "0 0\n0,000 0,352 0,000 0,000 0,936\n".getBytes(StandardCharsets.UTF_8));
        read = new SensorFileLogger().readData(SensorFileLogger.DATA_TYPE_IMU_QUAT, file.getPath());
        assertEquals(0.936, read[4][1], 1e-9);
    }
}
