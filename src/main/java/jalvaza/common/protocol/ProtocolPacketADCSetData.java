/*
 * Encodes an ADCSetData: for each channel marked for sending, it writes the path ADC, SET, DATA,
 * then the channel code, then a u8 of 1 or 0.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCSetData extends ProtocolSerial {

    public static final int EMPTY = 0,
            A_ENABLE = 1,
            B_ENABLE = 2;

    public ProtocolPacketADCSetData(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketADCSet(serial).write(ProtocolPacketADCSet.DATA);
        super.write(val);
    }

    /**
     * Each setting repeats the whole path prefix, so setting both channels yields two complete
     * entries; nothing is written when neither flag is set.
     */
    public void write(ADCSetData set) {
        if (set.setAEnable) {
            write(A_ENABLE);
            serial.pushUInt8(set.aEnable ? 1 : 0);
        }

        if (set.setBEnable) {
            write(B_ENABLE);
            serial.pushUInt8(set.bEnable ? 1 : 0);
        }
    }
}
