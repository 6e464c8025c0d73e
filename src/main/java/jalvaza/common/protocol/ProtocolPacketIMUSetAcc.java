/*
 * Encodes accelerometer settings under the IMU, SET and ACC tags.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMUSetAcc extends ProtocolSerial {
  public final static int ENABLE = 1;

  public final static int EMPTY = 0;

  public ProtocolPacketIMUSetAcc(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketIMUSet(serial).write(ProtocolPacketIMUSet.ACC);
    super.write(hdr);
  }

  /**
   * Writes only when setEnable is true: the tag chain ending in ENABLE, then one byte, 1 for
   * enabled and 0 for disabled. Otherwise nothing is pushed.
   */
  public void write(IMUSetAcc set) {
    if(set.setEnable) {
      write(ENABLE);
      serial.pushUInt8(set.enable ? 1 : 0);
    }
  }
}
