/*
 * Base for every protocol layer shown. It holds the SerialPacket that all nested layers share,
 * pushes a one-byte header on write, and reads one unsigned byte on read.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

class ProtocolSerial {
  protected SerialPacket serial;

  public ProtocolSerial(SerialPacket serial) {
    this.serial = serial;
  }

  /**
   * Allocates a new packet of SERIAL_PACKET_MAX_SIZE bytes.
   */
  public ProtocolSerial() {
    serial = new SerialPacket();
  }

  public void write(int hdr) {
    serial.pushUInt8(hdr);
  }

  public int read() {
    return serial.nextUInt8();
  }

  public String toString() {
    return serial.toString();
  }
}
