/*
 * Forms the CONTROL layer of the packet tree: write emits the CONTROL type code through
 * ProtocolPacket, then a code such as STATS or DEVICE, and readProtocolPacketControlDevice hands
 * the shared SerialPacket to the device reader.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControl extends ProtocolSerial {
    public static final int
            EMPTY = 0,
            STATS = 1,
            WT12 = 2,
            DEVICE = 3;

    public ProtocolPacketControl(SerialPacket serial) {
        super(serial);
    }

    public void write(int val) {
        new ProtocolPacket(serial).write(ProtocolPacket.CONTROL);
        super.write(val);
    }

    public ProtocolPacketControlDevice readProtocolPacketControlDevice() {
        return new ProtocolPacketControlDevice(serial);
    }
}
