/*
 * Encodes quaternion output settings under the IMU, SET and QUATERNION tags.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMUSetQuaternion extends ProtocolSerial {
  public final static int ENABLE = 1;

  public final static int EMPTY = 0;

  public ProtocolPacketIMUSetQuaternion(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketIMUSet(serial).write(ProtocolPacketIMUSet.QUATERNION);
    super.write(hdr);
  }

  /**
   * Only a setEnable of true produces output: the full tag chain ending in ENABLE, then 1 if
   * enable is set, else 0.
   */
  public void write(IMUSetQuaternion set) {
    if(set.setEnable) {
      write(ENABLE);
      serial.pushUInt8(set.enable ? 1 : 0);
    }
  }
}
