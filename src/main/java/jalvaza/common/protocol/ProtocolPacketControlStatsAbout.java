/*
 * Requests the stats ABOUT item. write pushes the control and STATS tags through the stats layer,
 * then ABOUT, with no payload after it.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlStatsAbout extends ProtocolSerial {
  public final static int ABOUT = 1;
  public final static int OS = 2;

  public final static int EMPTY = 0;

  public ProtocolPacketControlStatsAbout(SerialPacket serial) {
    super(serial);
  }

  public void write() {
    new ProtocolPacketControlStats(serial).write(ProtocolPacketControlStats.ABOUT);
  }
}
