/*
 * Holds one decoded charger status record, which ProtocolPacketCHGGetInternal fills field by
 * field, and prints it with one labelled field per line.
 */
package jalvaza.common.protocol;

public class CHGInternal {
    /**
     * This is the record layout version that the reader decodes; a block with any other version
     * byte is skipped instead of parsed.
     */
    public static final int VERSION = 0;

    public int measure_ix;
    public int coloumb;
    public int coloumb_low;
    public int millivolt;
    public int millivolt_high;
    public boolean level_valid;
    public int percent;

    static final public int CHG_LEVEL_LOW = 0;
    static final public int CHG_LEVEL_MID = 1;
    static final public int CHG_LEVEL_HIGH = 2;
    /**
     * Holds the raw byte read for the level; the CHG_LEVEL constants name the values 0 to 2.
     */
    public int level;
    public boolean charging;

    public String toString() {
        return
                "measure_ix:     " + measure_ix + "\n" +
                "coloumb:        " + coloumb + "\n" +
                "coloumb_low:    " + coloumb_low + "\n" +
                "millivolt:      " + millivolt + "\n" +
                "millivolt_high: " + millivolt_high + "\n" +
                "level_valid:    " + level_valid + "\n" +
                "percent:        " + percent + "\n" +
                "level:          " + level + "\n" +
                "charging:       " + charging + "\n";
    }
}
