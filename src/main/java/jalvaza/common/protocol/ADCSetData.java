/*
 * Builds a request to turn channels a and b on or off, where each set flag records whether that
 * channel's setting is sent at all.
 */
package jalvaza.common.protocol;

public class ADCSetData {
    public boolean
            setAEnable = false,
            setBEnable = false,
            aEnable,
            bEnable;

    public ADCSetData() {
    }

    /**
     * A null argument leaves that channel's set flag false, so nothing is sent for it.
     */
    public ADCSetData(Boolean a, Boolean b) {
        if (a != null) enableA(a);
        if (b != null) enableB(b);
    }

    public ADCSetData enableA(boolean a) {
        setAEnable = true;
        aEnable = a;
        return this;
    }

    public ADCSetData enableB(boolean b) {
        setBEnable = true;
        bEnable = b;
        return this;
    }
}
