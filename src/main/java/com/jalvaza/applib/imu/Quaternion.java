package com.jalvaza.applib.imu;

/**
 * Static helpers for quaternions held as double arrays in the order w, x, y, z. Both methods
 * return a new array and leave their arguments unchanged.
 */
public class Quaternion {

    /**
     * Scales a quaternion to unit length, e.g. {2, 0, 0, 0} gives {1, 0, 0, 0}. The input may be
     * in any scale, such as the raw fixed-point components of a QuaternionInt32.
     *
     * @param quat Quaternion as {w, x, y, z}
     * @return A new array holding the unit quaternion
     */
    public static double[] normalize(double[] quat)
    {
        double norm = Math.sqrt(quat[0] * quat[0] + quat[1] * quat[1]
                + quat[2] * quat[2] + quat[3] * quat[3]);

        return new double[]{quat[0] / norm, quat[1] / norm, quat[2] / norm, quat[3] / norm};
    }

    /**
     * Hamilton product a * b. With a the conjugate of the current pose and b a reference pose,
     * the result is the rotation between the two poses.
     *
     * @param a Left quaternion as {w, x, y, z}
     * @param b Right quaternion as {w, x, y, z}
     * @return A new array holding the product as {w, x, y, z}
     */
    public static double[] multiplicate(double[] a, double[] b)
    {
        double[] ret = new double[4];

        ret[0] = a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3];
        ret[1] = a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2];
        ret[2] = a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1];
        ret[3] = a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0];

        return ret;
    }
}
