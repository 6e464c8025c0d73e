/*
 * Forms the ADC layer of the packet tree: write emits the ADC type code through ProtocolPacket
 * before its own code, and the read methods hand the shared SerialPacket to the sample and RMS
 * readers.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketADC extends ProtocolSerial {
    public static final int
            EMPTY = 0,
            SET = 1,
            GET = 2;

    /**
     * DATA and DATA_RMS continue the numbering after GET, so all five codes share one range.
     */
    public static final int
            DATA = 3,
            DATA_RMS = 4;

    public ProtocolPacketADC(SerialPacket serial) {
        super(serial);
    }

    public ProtocolPacketADC() {
    }

    public void write(int val) {
        new ProtocolPacket(serial).write(ProtocolPacket.ADC);
        super.write(val);
    }

    public ProtocolPacketADCData readProtocolPacketADCData() {
        return new ProtocolPacketADCData(serial);
    }

    public ProtocolPacketADCDataRMS readProtocolPacketADCDataRMS() {
        return new ProtocolPacketADCDataRMS(serial);
    }
}
