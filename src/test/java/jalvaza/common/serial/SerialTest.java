package jalvaza.common.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SerialTest {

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
        assertEquals(0xff80, read.nextUInt16());
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws IOException {
        byte[] bad = frame(1, 2, 3);
        bad[bad.length - 1]++;
        byte[] good = frame(9);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x42); // noise before the marker
        stream.write(bad);
        stream.write(good);
        SerialPacket read = new SerialReader(new ByteArrayInputStream(stream.toByteArray())).readSerialPacket();
        assertArrayEquals(new byte[] {9}, read.buffer);
    }
}
