package com.jalvaza.applib.plottools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculateToolsTest {

    /** Times in seconds and samples of amplitude * sin(2 pi f t), one sample per millisecond. */
    private static double[][] sine(int samples, double amplitude, double hz) {
        double[][] data = new double[2][samples];
        for (int i = 0; i < samples; i++) {
            data[0][i] = i * 0.001;
            data[1][i] = amplitude * Math.sin(2 * Math.PI * hz * i * 0.001);
        }
        return data;
    }

    @Test
    public void rmsOfSineIsAmplitudeOverRootTwo() {
        // Window 200 holds ten 50 Hz periods; 1000 samples in steps of 50 give 16 windows after
        // the 100 lead-in points.
        double[][] rms = CalculateTools.calculateRms(sine(1000, 1000, 50), 50, 200);
        assertEquals(116, rms[1].length);
        for (int i = 100; i < 116; i++) {
            assertEquals("time " + i, 0.1 + (i - 100) * 0.05, rms[0][i], 1e-9);
            assertEquals("rms " + i, 1000 / Math.sqrt(2), rms[1][i], 1e-6);
        }
        // Lead-in point i averages the first i + 100 samples: whole half periods when i is a
        // multiple of 10, so its RMS is the sine's too.
        for (int i = 0; i < 100; i += 10)
            assertEquals("lead-in " + i, 1000 / Math.sqrt(2), rms[1][i], 1e-6);
    }

    @Test
    public void fftMedianIsTheSineFrequencyBin() {
        // 100 periods in each 1024-sample window: the median lies in bin 100.
        double[][] fft = CalculateTools.calculateFft(sine(2048, 1000, 100 * 1000 / 1024.0), 128, 1024);
        assertEquals(8, fft[1].length);
        for (int i = 0; i < 8; i++) {
            assertEquals("time " + i, (1024 + 128 * i) / 1000.0, fft[0][i], 1e-9);
            assertEquals("median " + i, 100, fft[1][i], 0.5);
        }
    }
}
