/*
 * Holds up to eight values for each of channels a and b plus timing fields; root replaces each
 * filled value with its integer square root in place.
 */
package jalvaza.common.protocol;

public class ADCDataRMS {
    public static final int DATA_RMS_MAX_SIZE = 8;

    public int[] aData = new int[DATA_RMS_MAX_SIZE];
    public int[] bData = new int[DATA_RMS_MAX_SIZE];

    public int aDataSize = 0, bDataSize = 0;
    public long time;
    public long timeDelta;

    /**
     * Only the first aDataSize and bDataSize entries change, and each call takes another root: 100
     * becomes 10, then 3 on a second call.
     */
    public void root() {
        for (int i = 0; i != aDataSize; i++) {
            long x = aData[i];
            aData[i] = (int)Math.sqrt(x);
        }

        for (int i = 0; i != bDataSize; i++) {
            long x = bData[i];
            bData[i] = (int)Math.sqrt(x);
        }
    }
}
