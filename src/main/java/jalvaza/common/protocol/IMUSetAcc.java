/*
 * Records an on/off choice for acc; setEnable marks that a choice was made, and enable returns
 * this for chaining.
 */
package jalvaza.common.protocol;

public class IMUSetAcc {
    boolean
            setEnable = false,
            enable;

    public IMUSetAcc() {}
    public IMUSetAcc(boolean en) {
        enable(en);
    }

    public IMUSetAcc enable(boolean en) {
        enable = en;
        setEnable = true;
        return this;
    }
}
