package jalvaza.common.protocol;

/**
 * Three 16-bit values (acc, gyr or mag), held as int. The empty constructor gives zeros.
 */
public class Vec3Int16 {
    public int x, y, z;

    public Vec3Int16() {
    }

    public Vec3Int16(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
