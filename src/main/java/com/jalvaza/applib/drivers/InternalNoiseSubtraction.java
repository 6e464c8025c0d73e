package com.jalvaza.applib.drivers;

/**
 * Removes the sensor's own noise from EMG RMS values, so a relaxed muscle reads 0 and an MVC is
 * measured above the noise.
 */
public class InternalNoiseSubtraction {

    /** Noise level per channel (index 0 is A, 1 is B), in the unit of the RMS values (μV) */
    private static final int[] NOISE_LEVEL = {5, 5};

    /**
     * Subtracts the channel's noise level from an RMS value. The result never drops below 0, e.g.
     * with a noise level of 5, 120 gives 115 and 3 gives 0.
     *
     * @param channel Channel number (0 or 1)
     * @param value RMS value
     * @return The value minus the noise level, at least 0
     */
    public static int subtractNoiseChannel(int channel, int value) {
        return Math.max(value - NOISE_LEVEL[channel], 0);
    }
}
