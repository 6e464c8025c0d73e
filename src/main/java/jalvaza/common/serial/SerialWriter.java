/*
 * Writes one SerialPacket to an output stream in the layout SerialReader parses: marker, length,
 * two zero index bytes, payload and checksum, then flushes.
 */
package jalvaza.common.serial;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriter {
  private OutputStream outstream;
  private byte checksum = 0;

  public SerialWriter(OutputStream outstream) {
    this.outstream = outstream;
  }

  /**
   * Sends only the first size() bytes, those pushed so far, not the whole buffer, and leaves the
   * packet's cursor unchanged. The checksum covers only the two length bytes and the payload.
   */
  public void writeSerialPacket(SerialPacket data) throws IOException {
    outstream.write(Serial.SERIAL_PACKET_VALUE_HDR0);
    outstream.write(Serial.SERIAL_PACKET_VALUE_HDR1);
    outstream.write(Serial.SERIAL_PACKET_VALUE_HDR2);
    outstream.write(Serial.SERIAL_PACKET_VALUE_HDR3);
    // Length is sent low byte first, so a size of 20 becomes 0x14 then 0x00.
    byte len0 = Bit.byte0(data.size());
    byte len1 = Bit.byte1(data.size());
    outstream.write(len0);
    outstream.write(len1);
    checksumBegin();
    checksumEat(len0);
    checksumEat(len1);
    outstream.write(0); // ix0
    outstream.write(0); // ix1
    for(int i = 0; i != data.size(); i++) {
      byte b = data.buffer[i];
      outstream.write(b);
      checksumEat(b);
    }
    // OutputStream.write(int) sends the low eight bits, so the signed byte sum goes out as its bit
    // pattern.
    outstream.write(checksumCurrent());
    outstream.flush();
  }

  private void checksumBegin() {
    checksum = 0;
  }

  private void checksumEat(byte b) {
    checksum += b;
  }

  private byte checksumCurrent() {
    return checksum;
  }
}
