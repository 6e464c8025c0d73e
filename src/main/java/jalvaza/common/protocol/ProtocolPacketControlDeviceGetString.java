/*
 * Writes the GET/STRING request and reads the reply, which is one length byte followed by that
 * many bytes.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDeviceGetString extends ProtocolPacket {
  public ProtocolPacketControlDeviceGetString(SerialPacket serial) {
    super(serial);
  }

  public void write() {
    new ProtocolPacketControlDeviceGet(serial).write(ProtocolPacketControlDeviceGet.STRING);
  }

  /**
   * For example, length 3 followed by three bytes gives a three-character string; decoding uses
   * the platform default charset.
   */
  public String readString() {
    int len = serial.nextUInt8();
    byte[] buf = new byte[len];
    for(int i = 0; i != len; i++)
      buf[i] = serial.next();
    return new String(buf);
  }
}
