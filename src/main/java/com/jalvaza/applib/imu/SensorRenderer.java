/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalvaza.applib.imu;

public class SensorRenderer {
}
