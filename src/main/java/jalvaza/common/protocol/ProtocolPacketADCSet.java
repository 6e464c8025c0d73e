/*
 * Forms the SET layer under ADC: write emits the ADC and SET codes through ProtocolPacketADC, then
 * a setting code such as DATA or GAIN.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADCSet extends ProtocolSerial {
    public static final int
            EMPTY = 0,
            DATA = 1,
            DATA_RMS = 2,
            SAMPLES_SIZE = 3,
            RATE = 4,
            GAIN = 5;


    public ProtocolPacketADCSet(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketADC(serial).write(ProtocolPacketADC.SET);
        super.write(val);
    }
}
