/*
 * Forms the GET layer under CHG: write emits CHG and GET before the given code, and the read
 * methods hand the shared SerialPacket to the LEVEL or INTERNAL reader.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketCHGGet extends ProtocolSerial {
    public static final int EMPTY = 0, LEVEL = 1, INTERNAL = 2;

    public ProtocolPacketCHGGet(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketCHG(serial).write(ProtocolPacketCHG.GET);
        super.write(val);
    }

    public ProtocolPacketCHGGetLevel readProtocolPacketCHGGetLevel() {
        return new ProtocolPacketCHGGetLevel(serial);
    }

    public ProtocolPacketCHGGetInternal readProtocolPacketCHGGetInternal() {
        return new ProtocolPacketCHGGetInternal(serial);
    }
}
