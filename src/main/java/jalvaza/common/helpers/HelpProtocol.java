/*
 * Converts four signed 32-bit fixed-point integers into a Quaternion by scaling each by 2^-30, and
 * passes the last argument first so it becomes w.
 */
package jalvaza.common.helpers;

public class HelpProtocol {
    public static Quaternion makeQuaternion(int ix, int iy, int iz, int iw) {
        // fixed-point components scaled by 2^-30
        double scale = 1.0/(1<<30);

        double x = scale*ix;
        double y = scale*iy;
        double z = scale*iz;
        double w = scale*iw;

        return new Quaternion(w,x,y,z);
    }
}
