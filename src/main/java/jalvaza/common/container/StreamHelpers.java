/*
 * Reads and writes zero-terminated UTF-8 strings in a ByteBuffer, as used for the log header name.
 */
package jalvaza.common.container;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class StreamHelpers {

    public static final int STRING_MAX_LENGTH = 256;

    /**
     * Reads up to a 0x00 or 256 bytes and drops the terminator: 'a','b',0 gives i = 3 and a
     * two-byte string.
     */
    public static String stringRead(ByteBuffer buf) {
        byte[] tmp = new byte[STRING_MAX_LENGTH];

        int i = 0;
        byte a;
        do {
            a = buf.get();
            tmp[i++] = a;
        } while (a != 0 && i != STRING_MAX_LENGTH);

        return new String(tmp, 0, a == 0 ? i - 1 : i, StandardCharsets.UTF_8);
    }

    /**
     * Clips the bytes to the room left and appends 0x00 only if space remains.
     */
    public static void stringWrite(ByteBuffer buf, String str) {
        final int buf_len = buf.remaining();

        final byte[] data = str.getBytes(StandardCharsets.UTF_8);
        final int len = Math.min(buf_len, data.length);

        buf.put(data, 0, len);
        if (len == buf_len)
            System.err.println("buffer has no room for terminating 0x00");
        else
            buf.put((byte) 0);
    }

}
