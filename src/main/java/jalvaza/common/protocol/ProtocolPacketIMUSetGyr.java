/*
 * Encodes gyroscope settings under the IMU, SET and GYR tags.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMUSetGyr extends ProtocolSerial {
  public final static int ENABLE = 1;

  public final static int EMPTY = 0;

  public ProtocolPacketIMUSetGyr(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketIMUSet(serial).write(ProtocolPacketIMUSet.GYR);
    super.write(hdr);
  }

  /**
   * When setEnable is false the packet is left untouched. When it is true, the tag chain and
   * ENABLE are followed by a single 1 or 0 byte.
   */
  public void write(IMUSetGyr set) {
    if(set.setEnable) {
      write(ENABLE);
      serial.pushUInt8(set.enable ? 1 : 0);
    }
  }
}
