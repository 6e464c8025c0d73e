package jalvaza.common.protocol;

/**
 * A quaternion as four 32-bit fixed-point values, in the order w, x, y, z. The empty constructor
 * gives zeros.
 */
public class QuaternionInt32 {
    public int w, x, y, z;

    public QuaternionInt32() {
    }

    public QuaternionInt32(int w, int x, int y, int z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
