/*
 * Adds the SET step under the IMU layer: the IMU layer writes its tag and SET, then the caller's
 * sensor header (ACC, GYR, MAG, QUATERNION or TEMPERATURE) is pushed.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMUSet extends ProtocolSerial {
  public final static int ACC = 1;
  public final static int GYR = 2;
  public final static int MAG = 3;
  public final static int QUATERNION = 4;
  public final static int TEMPERATURE = 5;

  public final static int EMPTY = 0;

  public ProtocolPacketIMUSet(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketIMU(serial).write(ProtocolPacketIMU.SET);
    super.write(hdr);
  }
}
