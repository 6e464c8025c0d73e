/*
 * Builds a gain request for channels a and b; gainA and gainB store a gain code and mark it for
 * sending, and ProtocolPacketADCSetGain writes only the marked ones.
 */
package jalvaza.common.protocol;

public class ADCSetGain {
    public boolean setAGain = false,
            setBGain = false;

    /**
     * The gain codes run from 0 to 9 and are not the gain factor itself; for example, GAIN_16 is
     * sent as 5.
     */
    public static int GAIN_EMPTY = 0;
    public static int GAIN_01 = 1;
    public static int GAIN_02 = 2;
    public static int GAIN_04 = 3;
    public static int GAIN_08 = 4;
    public static int GAIN_16 = 5;
    public static int GAIN_24 = 6;
    public static int GAIN_32 = 7;
    public static int GAIN_48 = 8;
    public static int GAIN_50 = 9;

    public int aGain = GAIN_EMPTY, bGain = GAIN_EMPTY;

    public ADCSetGain() {
    }

    public ADCSetGain(Integer a, Integer b) {
        if (a != null) gainA(a);
        if (b != null) gainB(b);
    }

    public ADCSetGain gainA(int a) {
        setAGain = true;
        aGain = a;
        return this;
    }

    public ADCSetGain gainB(int b) {
        setBGain = true;
        bGain = b;
        return this;
    }
}
