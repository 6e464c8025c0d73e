/*
 * Writes the GET/NAME request and parses the reply as a length-prefixed string.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDeviceGetName extends ProtocolSerial {
  public ProtocolPacketControlDeviceGetName(SerialPacket serial) {
    super(serial);
  }

  public void write() {
    new ProtocolPacketControlDeviceGet(serial).write(ProtocolPacketControlDeviceGet.NAME);
  }

  /**
   * One unsigned length byte (0 to 255) comes before the text, and a zero length yields an empty
   * string. The bytes are decoded with the platform's default charset.
   */
  public String readName() {
    int len = serial.nextUInt8();
    byte[] buf = new byte[len];
    for(int i = 0; i != len; i++)
      buf[i] = serial.next();
    return new String(buf);
  }
}
