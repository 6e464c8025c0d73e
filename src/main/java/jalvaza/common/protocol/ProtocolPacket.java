/*
 * Forms the root of a nested packet scheme over one SerialPacket, where write emits the top-level
 * type code. Each sub-packet class calls its parent's write before its own, so a full path of type
 * codes precedes every entry. The read methods wrap the same SerialPacket in a sub-packet reader
 * that shares its position, so reads must follow the order in which the codes arrive.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacket extends ProtocolSerial {
    public static final int
            EMPTY = 0,
            CONTROL = 1,
            ADC = 2,
            IMU = 3,
            CONSOLE = 4,
            BT = 5,
            CHG = 6,
            I2C_A = 7;

    public ProtocolPacket(SerialPacket serial) {
        super(serial);
    }

    /**
     * Creates its own empty SerialPacket; any sub-packet built from this object shares it.
     */
    public ProtocolPacket() {
        serial = new SerialPacket();
    }

    public void write(int val) {
        super.write(val);
    }

    public ProtocolPacketControl readProtocolPacketControl() {
        return new ProtocolPacketControl(serial);
    }

    public ProtocolPacketADC readProtocolPacketADC() {
        return new ProtocolPacketADC(serial);
    }

    public ProtocolPacketIMU readProtocolPacketIMU() {
        return new ProtocolPacketIMU(serial);
    }

    public ProtocolPacketCHG readProtocolPacketCHG() {
        return new ProtocolPacketCHG(serial);
    }

    public boolean hasNext() {
        return serial.hasNext();
    }

    public void begin() {
        serial.begin();
    }
}
