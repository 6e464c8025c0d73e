/*
 * Byte buffer with a single cursor, ix, used for both writing and reading. Pushing moves ix
 * forward, so size() reports the bytes written, and begin() rewinds it before reading. Multi-byte
 * values are little-endian, and going past the buffer's end throws ArrayIndexOutOfBoundsException.
 */
package jalvaza.common.serial;

public class SerialPacket {
  public byte[] buffer;
  public int ix;

  /**
   * Points at the other packet's array instead of copying it and starts its own cursor at zero, so
   * writes through either packet are seen by both.
   */
  public SerialPacket(SerialPacket copy) {
    buffer = copy.buffer;
    ix = 0;
  }

  public SerialPacket(int len) {
    buffer = new byte[len];
    ix = 0;
  }

  public SerialPacket() {
    buffer = new byte[Serial.SERIAL_PACKET_MAX_SIZE];
    ix = 0;
  }

  public int size() {
    return ix;
  }

  public void begin() {
    ix = 0;
  }

  /**
   * Compares against the array length, not the written size; for packets built by SerialReader
   * these are equal.
   */
  public boolean hasNext() {
    return ix != buffer.length;
  }

  public byte next() {
    return buffer[ix++];
  }

  public void push(byte b) {
    buffer[ix++] = b;
  }

  /**
   * Moves the cursor with no bounds check.
   */
  public void skip(int n) {
    ix += n;
  }

  public int nextUInt8() {
    return ((int)next()) & 0xff;
  }

  public int nextUInt16() {
    byte lo = next();
    byte hi = next();
    return Bit.makeUInt16(lo, hi);
  }

  public int nextUInt32() {
    byte b0 = next();
    byte b1 = next();
    byte b2 = next();
    byte b3 = next();
    return Bit.makeUInt32(b0, b1, b2, b3);
  }

  public void pushUInt8(int value) {
    push((byte)value);
  }

  public void pushUInt16(int value) {
    push(Bit.byte0(value));
    push(Bit.byte1(value));
  }

  public void pushUInt32(int value) {
    push(Bit.byte0(value));
    push(Bit.byte1(value));
    push(Bit.byte2(value));
    push(Bit.byte3(value));
  }

  /**
   * Dumps the whole buffer, not only the first ix bytes, after a header line with length and
   * cursor, sixteen hex bytes per line.
   */
  public String toString() {
    String ret = "len: " + buffer.length + ", ix: " + ix + "\n";
    int i = 0;
    for(int j = 0; j != buffer.length; j++) {
      int value = Bit.makeUInt8(buffer[j]);
      ret += Bit.stringUInt8(value) + " ";
      if(++i == 16) {
        ret += "\n";
        i = 0;
      }
    }
    return ret;
  }
}
