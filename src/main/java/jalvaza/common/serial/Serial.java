/*
 * Framing constants shared by SerialReader and SerialWriter: the four marker bytes that start
 * every frame, and the size limit.
 */
package jalvaza.common.serial;

public class Serial {
  public static final int SERIAL_VERSION = 0;

  public static final int SERIAL_PACKET_VALUE_HDR0 = 0x6d; // m
  public static final int SERIAL_PACKET_VALUE_HDR1 = 0x79; // y
  public static final int SERIAL_PACKET_VALUE_HDR2 = 0x67; // g
  public static final int SERIAL_PACKET_VALUE_HDR3 = 0x67; // g

  /**
   * Default SerialPacket capacity, and the largest payload length SerialReader accepts.
   */
  public static final int SERIAL_PACKET_MAX_SIZE = 256;
}
