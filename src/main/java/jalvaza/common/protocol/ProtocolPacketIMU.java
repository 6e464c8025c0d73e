/*
 * Top of the IMU command tree. write has the root packet layer emit its IMU tag before the header
 * byte (SET, GET or DATA). readProtocolPacketIMUData hands the shared packet to the data parser at
 * the current cursor.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMU extends ProtocolSerial {
  public final static int SET = 1;
  public final static int GET = 2;
  public final static int DATA = 3;

  public final static int EMPTY = 0;

  public ProtocolPacketIMU(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacket(serial).write(ProtocolPacket.IMU);
    super.write(hdr);
  }

  /* DATA */

  public ProtocolPacketIMUData readProtocolPacketIMUData() {
    return new ProtocolPacketIMUData(serial);
  }
}
