/*
 * Parses an IMU data report into an IMUData object from a list of tagged records that ends with a
 * zero tag.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketIMUData extends ProtocolSerial {
  public final static int ACC = 1;
  public final static int GYR = 2;
  public final static int MAG = 3;
  public final static int QUATERNION = 4;
  public final static int TEMPERATURE = 5;

  public final static int EMPTY = 0;

  public ProtocolPacketIMUData(SerialPacket serial) {
    super(serial);
  }

  /**
   * After one discarded byte and a four-byte timestamp, the loop reads a tag byte and then its
   * fields until tag EMPTY (0) appears. Each sensor tag sets both the value and its has-flag, so
   * sensors that never appear keep their defaults, and a repeated tag overwrites the earlier
   * value. Example: 0x05 0x10 0x01 0x00 sets temperature to 0x0110 and stops.
   */
  public IMUData readIMUData() {
    IMUData ret = new IMUData();
    serial.nextUInt8();
    ret.time = serial.nextUInt32();
    boolean parse = true;
    // The loop needs the EMPTY tag to end. Without it, reading runs off the buffer and next throws
    // ArrayIndexOutOfBoundsException.
    while(parse)
      switch(serial.nextUInt8()) {
      case EMPTY: {
        parse = false;
        break;
      }
      case ACC: {
        // Each axis is two little-endian bytes read as unsigned, 0 to 65535; no sign is applied
        // here.
        int x = serial.nextUInt16();
        int y = serial.nextUInt16();
        int z = serial.nextUInt16();
        ret.acc = new Vec3Int16(x, y, z);
        ret.hasAcc = true;
        break;
      }
      case GYR: {
        int x = serial.nextUInt16();
        int y = serial.nextUInt16();
        int z = serial.nextUInt16();
        ret.gyr = new Vec3Int16(x, y, z);
        ret.hasGyr = true;
        break;
      }
      case MAG: {
        int x = serial.nextUInt16();
        int y = serial.nextUInt16();
        int z = serial.nextUInt16();
        ret.mag = new Vec3Int16(x, y, z);
        ret.hasMag = true;
        break;
      }
      case QUATERNION: {
        // The four quaternion parts take four bytes each, in w, x, y, z order.
        int w = serial.nextUInt32();
        int x = serial.nextUInt32();
        int y = serial.nextUInt32();
        int z = serial.nextUInt32();
        ret.quaternion = new QuaternionInt32(w, x, y, z);
        ret.hasQuaternion = true;
        break;
      }
      case TEMPERATURE: {
        ret.temperature = serial.nextUInt16();
        ret.hasTemperature = true;
        break;
      }
      }
    return ret;
  }
}
