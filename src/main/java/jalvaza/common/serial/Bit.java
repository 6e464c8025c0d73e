/*
 * Converts between bytes and unsigned values in little-endian order, splits ints back into bytes,
 * and formats values as zero-padded hex.
 */
package jalvaza.common.serial;

class Bit {
  public static int makeUInt8(byte value) {
    // Masking with 0xff turns a signed byte such as -1 into 255.
    return ((int)value) & 0xff;
  }

  public static int makeUInt16(byte lo, byte hi) {
    // The low byte comes first: lo 0x34 and hi 0x12 give 0x1234.
    int b0 = ((int)lo) & 0xff;
    int b1 = ((int)hi) & 0xff;
    return (b0 << 0) | (b1 << 8);
  }

  public static int makeUInt32(byte b0Byte, byte b1Byte, byte b2Byte, byte b3Byte) {
    int b0 = ((int)b0Byte) & 0xff;
    int b1 = ((int)b1Byte) & 0xff;
    int b2 = ((int)b2Byte) & 0xff;
    int b3 = ((int)b3Byte) & 0xff;
    // b3 lands in the sign bit, so values of 0x80000000 and above come out as negative ints.
    return (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
  }

  public static byte byte0(int value) {
    // The cast keeps only the low eight bits of the shifted value.
    return (byte)(value >> 0);
  }

  public static byte byte1(int value) {
    return (byte)(value >> 8);
  }

  public static byte byte2(int value) {
    return (byte)(value >> 16);
  }

  public static byte byte3(int value) {
    return (byte)(value >> 24);
  }

  public static String stringUInt8(int value) {
    String hex = Integer.toHexString(value);
    // Pads by taking a prefix of the template, with the hex digits filling the rest. For example,
    // 10 gives hex "a" and prefix "0x0", so the result is "0x0a".
    return "0x00".substring(0, 4 - hex.length()) + hex;
  }

  public static String stringUInt16(int value) {
    String hex = Integer.toHexString(value);
    return "0x0000".substring(0, 6 - hex.length()) + hex;
  }

  public static String stringUInt32(int value) {
    String hex = Integer.toHexString(value);
    return "0x00000000".substring(0, 10 - hex.length()) + hex;
  }
}
