/*
 * Requests the device ID by writing the GET/ID tag chain, and reads the reply as four
 * little-endian bytes.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDeviceGetID extends ProtocolSerial {

  public ProtocolPacketControlDeviceGetID(SerialPacket serial) {
    super(serial);
  }

  public void write() {
    new ProtocolPacketControlDeviceGet(serial).write(ProtocolPacketControlDeviceGet.ID);
  }

  /**
   * An ID whose top byte is 0x80 or more comes back as a negative int.
   */
  public int readID() {
    return serial.nextUInt32();
  }
}
