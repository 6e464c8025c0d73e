/*
 * Records an on/off choice for quaternion output; setEnable marks that a choice was made, and
 * enable returns this for chaining.
 */
package jalvaza.common.protocol;

public class IMUSetQuaternion {
    boolean
            setEnable = false,
            enable;

    public IMUSetQuaternion() {}
    public IMUSetQuaternion(boolean en) {
        enable(en);
    }

    public IMUSetQuaternion enable(boolean en) {
        enable = en;
        setEnable = true;
        return this;
    }
}
