/*
 * Buffers one batch of up to 64 samples for each of channels a and b; aDataSize and bDataSize say
 * how many entries are filled.
 */
package jalvaza.common.protocol;

public class ADCData {
    public static final int DATA_MAX_SIZE = 64;

    public long time;
    public long timeDelta = 1;

    public short[] aData = new short[DATA_MAX_SIZE];
    public short[] bData = new short[DATA_MAX_SIZE];

    public int aDataSize, bDataSize;
}
