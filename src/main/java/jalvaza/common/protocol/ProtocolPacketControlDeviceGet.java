/*
 * Builds and parses the GET step under the device layer. Writing is nested: the device layer is
 * told to write GET, which first writes its own parent tags, and only then is the caller's header
 * byte (ID, NAME, VERSION or STRING) pushed. Each read method wraps the same SerialPacket. The
 * caller reads the tag byte, then picks the matching wrapper to parse the payload from the shared
 * cursor.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDeviceGet extends ProtocolSerial {
  public final static int ID = 1;
  public final static int NAME = 2;
  public final static int VERSION  = 3;
  public final static int STRING  = 4;

  public final static int EMPTY = 0;

  public ProtocolPacketControlDeviceGet(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketControlDevice(serial).write(ProtocolPacketControlDevice.GET);
    super.write(hdr);
  }

  /* ID */

  public ProtocolPacketControlDeviceGetID readProtocolPacketControlDeviceGetID() {
    return new ProtocolPacketControlDeviceGetID(serial);
  }

  public ProtocolPacketControlDeviceGetName readProtocolPacketControlDeviceGetName() {
    return new ProtocolPacketControlDeviceGetName(serial);
  }

  public ProtocolPacketControlDeviceGetVersion readProtocolPacketControlDeviceGetVersion() {
    return new ProtocolPacketControlDeviceGetVersion(serial);
  }

  public ProtocolPacketControlDeviceGetString readProtocolPacketControlDeviceGetString() {
    return new ProtocolPacketControlDeviceGetString(serial);
  }
}
