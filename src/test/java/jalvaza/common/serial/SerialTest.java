/*
 * Round-trip tests for the serial layer: SerialReader reads back what SerialWriter wrote, skips a
 * frame with a damaged last byte, and throws EOFException when the stream ends mid-frame.
 * ProtocolPacketADCData caps sample counts at 64 yet still consumes every sample.
 */
package jalvaza.common.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

import jalvaza.common.protocol.ADCData;
import jalvaza.common.protocol.ProtocolPacketADCData;

public class SerialTest {

    /**
     * Returns the encoded bytes of one frame whose payload is the given values, each pushed as one
     * unsigned byte.
     */
    private static byte[] frame(int... data) throws IOException {
        SerialPacket packet = new SerialPacket();
        for (int b : data)
            packet.pushUInt8(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SerialWriter(out).writeSerialPacket(packet);
        return out.toByteArray();
    }

    @Test
    public void writtenFrameIsReadBack() throws IOException {
        byte[] bytes = frame(2, 3, 0x80, 0xff);
        SerialPacket read = new SerialReader(new ByteArrayInputStream(bytes)).readSerialPacket();
        assertEquals(4, read.buffer.length);
        assertEquals(2, read.nextUInt8());
        assertEquals(3, read.nextUInt8());
        // Bytes 0x80 then 0xff read as 0xff80, so the low byte comes first.
        assertEquals(0xff80, read.nextUInt16());
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws IOException {
        byte[] bad = frame(1, 2, 3);
        // Bumping the last byte breaks the checksum, so the reader must drop this frame and
        // resynchronise on the good one after it.
        bad[bad.length - 1]++;
        byte[] good = frame(9);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x42); // noise before the marker
        stream.write(bad);
        stream.write(good);
        SerialPacket read = new SerialReader(new ByteArrayInputStream(stream.toByteArray())).readSerialPacket();
        assertArrayEquals(new byte[] {9}, read.buffer);
    }

    /**
     * The stream stops two bytes before the frame ends; the timeout fails the test if reading
     * waits instead of throwing.
     */
    @Test(timeout = 5000, expected = EOFException.class)
    public void endOfStreamInAFrameThrows() throws IOException {
        byte[] cut = frame(1, 2, 3);
        new SerialReader(new ByteArrayInputStream(cut, 0, cut.length - 2)).readSerialPacket();
    }

    @Test
    public void adcSamplesPastTheArraysAreSkipped() {
        for (int[] counts : new int[][] {{65, 1}, {1, 65}}) {
            SerialPacket packet = new SerialPacket();
            packet.pushUInt8(0);
            packet.pushUInt32(1000);
            packet.pushUInt8(counts[0]);
            packet.pushUInt8(counts[1]);
            for (int i = 0; i < counts[0]; i++)
                packet.pushUInt16(100 + i);
            for (int i = 0; i < counts[1]; i++)
                packet.pushUInt16(200 + i);
            packet.pushUInt8(9); // the next field after the samples
            packet.begin();
            ADCData data = new ADCData();
            new ProtocolPacketADCData(packet).readADCData(data);
            // Counts are capped at 64, and the check on the trailing 9 shows that surplus samples
            // are read past, not left in the packet.
            assertEquals(Math.min(counts[0], 64), data.aDataSize);
            assertEquals(Math.min(counts[1], 64), data.bDataSize);
            assertEquals(100, data.aData[0]);
            assertEquals(200, data.bData[0]);
            assertEquals(9, packet.nextUInt8());
        }
    }
}
