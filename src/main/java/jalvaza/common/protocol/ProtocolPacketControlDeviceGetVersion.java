/*
 * Writes the GET/VERSION request and reads the reply into a DeviceVersion built from three
 * one-byte parts.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDeviceGetVersion extends ProtocolPacket {
  public ProtocolPacketControlDeviceGetVersion(SerialPacket serial) {
    super(serial);
  }

  public void write() {
    new ProtocolPacketControlDeviceGet(serial).write(ProtocolPacketControlDeviceGet.VERSION);
  }

  public DeviceVersion readVersion() {
    // The first payload byte is read and thrown away before the three version bytes, so the reply
    // takes four bytes.
    serial.nextUInt8();
    int ver0 = serial.nextUInt8();
    int ver1 = serial.nextUInt8();
    int ver2 = serial.nextUInt8();
    return new DeviceVersion(ver0, ver1, ver2);
  }
}
