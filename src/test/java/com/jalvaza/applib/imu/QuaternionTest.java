/*
 * Checks two static Quaternion helpers on {w, x, y, z} arrays. `multiplicate` must follow
 * Hamilton's rules, and `normalize` must divide by the length into a new array, leaving its input
 * as it was.
 */
package com.jalvaza.applib.imu;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuaternionTest {

    @Test
    public void multiplicateIsTheHamiltonProduct() {
        double[] i = {0, 1, 0, 0}, j = {0, 0, 1, 0};
        assertArrayEquals(new double[] {0, 0, 0, 1}, Quaternion.multiplicate(i, j), 0);
        assertArrayEquals(new double[] {0, 0, 0, -1}, Quaternion.multiplicate(j, i), 0);
        // Two 90 degree turns about z make 180 degrees about z.
        double[] quarterZ = {Math.sqrt(0.5), 0, 0, Math.sqrt(0.5)};
        assertArrayEquals(new double[] {0, 0, 0, 1}, Quaternion.multiplicate(quarterZ, quarterZ), 1e-12);
    }

    @Test
    public void normalizeScalesToUnitLength() {
        // The length is √(10000 + 40000 + 40000 + 160000) = 500.
        double[] raw = {100, -200, 200, 400};
        assertArrayEquals(new double[] {0.2, -0.4, 0.4, 0.8}, Quaternion.normalize(raw), 1e-12);
        assertArrayEquals(new double[] {100, -200, 200, 400}, raw, 0);
    }
}
