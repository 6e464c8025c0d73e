/*
 * Encodes an ADCSetGain: for each marked channel, it writes the path ADC, SET, GAIN, then the
 * channel code, then the gain code as a u8; for example, GAIN_A followed by 5 for GAIN_16.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCSetGain extends ProtocolSerial {
    public static final int EMPTY = 0,
                            GAIN_A = 1,
                            GAIN_B = 2;

    public ProtocolPacketADCSetGain(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketADCSet(serial).write(ProtocolPacketADCSet.GAIN);
        super.write(val);
    }

    public void write(ADCSetGain set) {
        if (set.setAGain) {
            write(GAIN_A);
            serial.pushUInt8(set.aGain);
        }

        if (set.setBGain) {
            write(GAIN_B);
            serial.pushUInt8(set.bGain);
        }
    }
}
