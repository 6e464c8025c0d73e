/*
 * Adds the stats layer to a control command: the control layer writes its STATS tag, then the
 * caller's header byte (ABOUT or OS) follows.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlStats extends ProtocolSerial {
  public final static int ABOUT = 1;
  public final static int OS = 2;

  public final static int EMPTY = 0;

  public ProtocolPacketControlStats(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketControl(serial).write(ProtocolPacketControl.STATS);
    super.write(hdr);
  }
}
