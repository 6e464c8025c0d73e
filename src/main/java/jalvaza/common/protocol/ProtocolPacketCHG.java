/*
 * Forms the CHG layer of the packet tree: write emits the CHG type code through ProtocolPacket,
 * then its own code, and readProtocolPacketCHGGet wraps the shared SerialPacket for GET replies.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketCHG extends ProtocolSerial {
    public static final int EMPTY = 0, SET = 1, GET = 2;

    public ProtocolPacketCHG(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacket(serial).write(ProtocolPacket.CHG);
        super.write(val);
    }

    public ProtocolPacketCHGGet readProtocolPacketCHGGet() {
        return new ProtocolPacketCHGGet(serial);
    }
}
