/*
 * Requests the charge percentage by writing the path CHG, GET, LEVEL, PERCENT, and reads the reply
 * as a single u8.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketCHGGetLevelPercent extends ProtocolSerial {

    public ProtocolPacketCHGGetLevelPercent(SerialPacket serial) {
        super(serial);
    }

    public void write() {
        new ProtocolPacketCHGGetLevel(serial).write(ProtocolPacketCHGGetLevel.PERCENT);
    }

    public int readPercent() {
        return serial.nextUInt8();
    }
}
