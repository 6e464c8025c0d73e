/*
 * Adds the device layer to a control command. The control layer first writes its DEVICE tag, then
 * the caller's header byte (SET or GET) is pushed.
 */
package jalvaza.common.protocol;

import jalvaza.common.serial.SerialPacket;

public class ProtocolPacketControlDevice extends ProtocolSerial {
  public final static int SET = 1;
  public final static int GET = 2;

  public final static int EMPTY = 0;

  public ProtocolPacketControlDevice(SerialPacket serial) {
    super(serial);
  }

  public void write(int hdr) {
    new ProtocolPacketControl(serial).write(ProtocolPacketControl.DEVICE);
    super.write(hdr);
  }

  /* GET */

  public ProtocolPacketControlDeviceGet readProtocolPacketControlDeviceGet() {
    // The wrapper shares this packet, so parsing continues from the current cursor position.
    return new ProtocolPacketControlDeviceGet(serial);
  }
}
