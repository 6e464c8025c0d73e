/*
 * Forms the LEVEL layer under CHG GET: write emits CHG, GET and LEVEL before the given code, and
 * readProtocolPacketCHGGetLevelPercent wraps the shared SerialPacket.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketCHGGetLevel extends ProtocolSerial {
    public static final int EMPTY = 0, PERCENT = 1;

    public ProtocolPacketCHGGetLevel(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacketCHGGet(serial).write(ProtocolPacketCHGGet.LEVEL);
        super.write(val);
    }

    public ProtocolPacketCHGGetLevelPercent readProtocolPacketCHGGetLevelPercent() {
        return new ProtocolPacketCHGGetLevelPercent(serial);
    }
}
