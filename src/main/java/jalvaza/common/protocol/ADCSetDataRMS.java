/*
 * Builds an RMS configuration request for channels a and b, holding an enable state and a
 * step/size pair for each. Every setting has its own set flag, and ProtocolPacketADCSetDataRMS
 * writes only the flagged ones. The builder methods return this, so calls can be chained.
 */
package jalvaza.common.protocol;

public class ADCSetDataRMS {
    public boolean
            setAEnable = false,
            setBEnable = false,
            aEnable = false,
            bEnable = false,
            setAStepSize = false,
            setBStepSize = false;
    public int aStep = 0,
            aSize = 0,
            bStep = 0,
            bSize = 0;

    public ADCSetDataRMS() {
    }

    public ADCSetDataRMS(Boolean a, Boolean b) {
        if (a != null) enableA(a);
        if (b != null) enableB(b);
    }

    public ADCSetDataRMS enableA(boolean a) {
        setAEnable = true;
        aEnable = a;
        return this;
    }

    public ADCSetDataRMS enableB(boolean b) {
        setBEnable = true;
        bEnable = b;
        return this;
    }

    /**
     * Step and size are always set together, because they are written as one pair of u32 values.
     */
    public ADCSetDataRMS stepsizeA(int step, int size) {
        setAStepSize = true;
        aStep = step;
        aSize = size;
        return this;
    }

    public ADCSetDataRMS stepsizeB(int step, int size) {
        setBStepSize = true;
        bStep = step;
        bSize = size;
        return this;
    }
}
