/*
 * Holds a quaternion's w, x, y and z in public fields, and rotationMat4 turns it into a 4x4
 * rotation matrix in a Mat4. The no-argument constructor gives the all-zero quaternion, and
 * rotationMat4 maps it to the identity because the scale factor s is forced to 0.
 */
package jalvaza.common.helpers;

public class Quaternion {
    public double w, x, y, z;

    public Quaternion() {
        w = 0;
        x = 0;
        y = 0;
        z = 0;
    }

    public Quaternion(double wf, double xf, double yf, double zf) {
        w = wf;
        x = xf;
        y = yf;
        z = zf;
    }

    public Mat4 rotationMat4() {
        Mat4 ret = new Mat4();

        double nq = w * w + x * x + y * y + z * z;
        // s is 2/|q|^2, so a quaternion that is not of unit length still gives a pure rotation; a
        // zero quaternion sets s to 0 instead of dividing by zero.
        double s = nq == 0 ? 0 : 2 / nq;

        final double
                xx = x * s * x,
                xy = x * s * y,
                xz = x * s * z,
                xw = x * s * w,
                yx = y * s * x,
                yy = y * s * y,
                yz = y * s * z,
                yw = y * s * w,
                zx = z * s * x,
                zy = z * s * y,
                zz = z * s * z,
                zw = z * s * w,
                wx = w * s * x,
                wy = w * s * y,
                wz = w * s * z,
                ww = w * s * w;

        // Example: the quaternion (1,0,0,0) gives nq=1 and s=2, and every product without w is 0,
        // so the diagonal is 1 and the result is the identity.
        ret.abcd[0] = 1 - (yy + zz);
        ret.abcd[1] = (xy + zw);
        ret.abcd[2] = (xz - yw);
        ret.abcd[3] = 0;

        ret.abcd[4] = (xy - zw);
        ret.abcd[5] = 1 - (xx + zz);
        ret.abcd[6] = (yz + xw);
        ret.abcd[7] = 0;

        ret.abcd[8] = (xz + yw);
        ret.abcd[9] = (yz - xw);
        ret.abcd[10] = 1 - (xx + yy);
        ret.abcd[11] = 0;

        // The last row and column stay as in the identity, so the matrix carries no translation.
        ret.abcd[12] = 0;
        ret.abcd[13] = 0;
        ret.abcd[14] = 0;
        ret.abcd[15] = 1;

        return ret;
    }

    public String toString() {
        return String.format("( %5.2f %5.2f %5.2f %5.2f )", w, x, y, z);
    }
}
