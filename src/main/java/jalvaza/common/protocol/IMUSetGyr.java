/*
 * Records an on/off choice for gyr; setEnable marks that a choice was made, and enable returns
 * this for chaining.
 */
package jalvaza.common.protocol;

public class IMUSetGyr {
    boolean
            setEnable = false,
            enable;

    public IMUSetGyr() {}
    public IMUSetGyr(boolean en) {
        enable(en);
    }

    public IMUSetGyr enable(boolean en) {
        enable = en;
        setEnable = true;
        return this;
    }
}
