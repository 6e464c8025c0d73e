package com.jalvaza.applib.plottools;

/**
 * This class handles the different chart types
 */
public enum ChartTypeEnum {
    //
    // Defined chart types
    //
    RAW1,
    RAW2,
    RMS,
    IMU,
    FFT,
    VIDEO,
    /**
     * Moving or inserting entries changes the ordinal() of the entries after them.
     */
    UNDEFINED
}
