package com.jalvaza.applib.drivers;

/**
 * Interface to receive the result of an MVC calibration, e.g. from MvcCalibrationDialog.
 */
public interface MvcCalibrationReceiver {

    /**
     * Callback invoked when the calibration has been saved.
     *
     * @param calibrationValues Peak noise-subtracted RMS per channel, {channel A, channel B}
     */
    public void mvcCalibrationComplete(int[] calibrationValues);
}
