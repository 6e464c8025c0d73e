/*
 * Holds one IMU reading; each has flag tells whether the matching field carries data in this
 * sample.
 */
package jalvaza.common.protocol;

public class IMUData {
    public Vec3Int16
            acc,
            mag,
            gyr;

    public int temperature;
    public QuaternionInt32 quaternion;

    public boolean
            hasAcc = false,
            hasGyr = false,
            hasMag = false,
            hasQuaternion = false,
            hasTemperature = false;

    public int time;

    public long timeDelta = 20;

}
