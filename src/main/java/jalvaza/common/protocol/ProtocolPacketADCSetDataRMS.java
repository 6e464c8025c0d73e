/*
 * Encodes an ADCSetDataRMS. Each flagged setting gets its own full path of ADC, SET and DATA_RMS,
 * then its code, then its payload. Enable settings carry a u8 of 1 or 0, and step/size settings
 * carry two u32 values.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCSetDataRMS extends ProtocolSerial {

    public static final int EMPTY = 0,
            A_ENABLE = 1,
            B_ENABLE = 2,
            A_STEP_SIZE = 3,
            B_STEP_SIZE = 4;

    public ProtocolPacketADCSetDataRMS(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketADCSet(serial).write(ProtocolPacketADCSet.DATA_RMS);
        super.write(val);
    }

    public void write(ADCSetDataRMS set) {
        if (set.setAEnable) {
            write(A_ENABLE);
            serial.pushUInt8(set.aEnable ? 1 : 0);
        }

        if (set.setBEnable) {
            write(B_ENABLE);
            serial.pushUInt8(set.bEnable ? 1 : 0);
        }

        // Step is written before size, so the reader on the other end must take them in that
        // order.
        if (set.setAStepSize) {
            write(A_STEP_SIZE);
            serial.pushUInt32(set.aStep);
            serial.pushUInt32(set.aSize);
        }

        if (set.setBStepSize) {
            write(B_STEP_SIZE);
            serial.pushUInt32(set.bStep);
            serial.pushUInt32(set.bSize);
        }
    }
}
