/*
 * Rebuilds frames from an input stream one byte at a time with a state machine. A frame is the
 * four marker bytes, a little-endian length, two ignored index bytes, the payload, and a one-byte
 * checksum. readSerialPacket feeds bytes to eatByte until it returns a finished packet. The state,
 * payload packet, remaining count and running checksum carry across calls, so a frame may be split
 * over several reads, and all of this state belongs to one stream.
 */
package jalvaza.common.serial;

import static jalvaza.common.serial.SerialPacketState.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SerialReader {
  private InputStream instream;

  private SerialPacketState packetState;
  private SerialPacket data;
  /**
   * Number of payload bytes still expected; it reaches zero just before the checksum byte.
   */
  private int dataCount = 0;
  private byte len0 = 0, len1 = 0;
  /**
   * Byte-wide sum, wrapping on overflow, of the two length bytes and every payload byte.
   */
  private byte checksum = 0;

  public SerialReader(InputStream instream) {
    this.instream = instream;
    packetState = SERIAL_PACKET_STATE_HDR0;
  }

  /**
   * Blocks until a frame passes its checksum; the packet comes back rewound to its first byte.
   * The end of the stream throws EOFException.
   */
  public SerialPacket readSerialPacket() throws IOException {
    while(true) {
      // InputStream.read gives 0 to 255 or -1, and the cast back to byte keeps the bit pattern.
      final int raw = instream.read();
      if(raw >= 0) {
        final byte b = (byte)raw;
        final SerialPacket packet = eatByte(b);
        if(packet != null) { // we found a parsed packet
          packet.begin();
          return packet;
        }
      }
      else
        throw new EOFException();
    }
  }

  /**
   * Advances the state machine by one byte. It returns the payload packet only when a checksum
   * byte matches; every other byte returns null.
   */
  private SerialPacket eatByte(byte b) {
    switch(packetState) {
      case SERIAL_PACKET_STATE_EMPTY:
        break;
      case SERIAL_PACKET_STATE_HDR0:
        // A mismatching byte later in the marker is retried as the first marker byte.
        setState(b == Serial.SERIAL_PACKET_VALUE_HDR0 ? SERIAL_PACKET_STATE_HDR1 : SERIAL_PACKET_STATE_HDR0);
        break;
      // With input m m y g g, the second m keeps the state at HDR1, so the frame is still found.
      case SERIAL_PACKET_STATE_HDR1:
        setState(b == Serial.SERIAL_PACKET_VALUE_HDR1 ? SERIAL_PACKET_STATE_HDR2 :
          b == Serial.SERIAL_PACKET_VALUE_HDR0 ? SERIAL_PACKET_STATE_HDR1 : SERIAL_PACKET_STATE_HDR0);
        break;
      case SERIAL_PACKET_STATE_HDR2:
        setState(b == Serial.SERIAL_PACKET_VALUE_HDR2 ? SERIAL_PACKET_STATE_HDR3 :
          b == Serial.SERIAL_PACKET_VALUE_HDR0 ? SERIAL_PACKET_STATE_HDR1 : SERIAL_PACKET_STATE_HDR0);
        break;
      case SERIAL_PACKET_STATE_HDR3:
        setState(b == Serial.SERIAL_PACKET_VALUE_HDR3 ? SERIAL_PACKET_STATE_LEN0 :
          b == Serial.SERIAL_PACKET_VALUE_HDR0 ? SERIAL_PACKET_STATE_HDR1 : SERIAL_PACKET_STATE_HDR0);
        break;
      // The checksum restarts here, so the marker bytes are not counted.
      case SERIAL_PACKET_STATE_LEN0:
        len0 = b;
        checksumBegin();
        checksumAdd(b);
        setState(SERIAL_PACKET_STATE_LEN1);
        break;
      case SERIAL_PACKET_STATE_LEN1:
        len1 = b;
        // Little-endian: len0 0x10 and len1 0x00 give 16 payload bytes. A length above
        // SERIAL_PACKET_MAX_SIZE drops back to the marker search.
        dataCount = Bit.makeUInt16(len0, len1);
        checksumAdd(b);
        setState(dataCount <= Serial.SERIAL_PACKET_MAX_SIZE ?
          SERIAL_PACKET_STATE_IX0 : SERIAL_PACKET_STATE_HDR0);
        break;
      // The two index bytes are passed over and kept out of the checksum; SerialWriter sends zeros
      // here.
      case SERIAL_PACKET_STATE_IX0:
        setState(SERIAL_PACKET_STATE_IX1);
        break;
      case SERIAL_PACKET_STATE_IX1:
        // The packet is sized to exactly the payload, so its hasNext ends at the last payload
        // byte.
        data = new SerialPacket(dataCount);
        setState(SERIAL_PACKET_STATE_DATA);
        break;
      case SERIAL_PACKET_STATE_DATA:
        // Once all payload bytes are in, the next byte is the checksum, and it falls through to
        // the check as that same byte. A zero-length frame goes straight from the index bytes to
        // this check.
        if(dataCount == 0)
          setState(SERIAL_PACKET_STATE_CHECKSUM);
        else {
          data.push(b);
          --dataCount;
          checksumAdd(b);
          break;
        }
        // fall
      case SERIAL_PACKET_STATE_CHECKSUM:
        // Example: length bytes 2,0 and payload 0x10,0x20 sum to 0x32, so only a trailer of 0x32
        // returns the packet. Either way the state goes back to HDR0 for the next frame.
        if(checksumValid(b)) {
          setState(SERIAL_PACKET_STATE_HDR0);
          return data;
        } else
          setState(SERIAL_PACKET_STATE_HDR0);
        break;
      // Throws away dataCount more bytes, then resumes the marker search.
      case SERIAL_PACKET_STATE_IGNORE:
        if(dataCount == 0)
          setState(SERIAL_PACKET_STATE_HDR0);
        else
          --dataCount;
        break;
      case SERIAL_PACKET_STATE_:
        break;
    }
    return null;
  }

  void setState(SerialPacketState state) {
    packetState = state;
  }

  private void checksumBegin() {
    checksum = 0;
  }

  private void checksumAdd(byte b) {
    // Byte addition wraps modulo 256, which matches SerialWriter's sum.
    checksum += b;
  }

  private boolean checksumValid(byte b) {
    return checksum == b;
  }
}
