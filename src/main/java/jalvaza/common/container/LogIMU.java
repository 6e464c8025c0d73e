/*
 * Reads and writes a binary IMU log made of a fixed 512-byte little-endian header followed by
 * sample records, which ContainerIMU streams through the same FileChannel. The header holds a
 * four-byte magic, a version, the date in epoch milliseconds, the tag and a zero-terminated UTF-8
 * name, then at offset 276 the start time, time step and sample count. Callers set range, date,
 * name and tag before fileWrite. fileRead overwrites all of these from the header before handing
 * range to the container.
 */
package jalvaza.common.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Date;

public class LogIMU {
    public static final int FILE_VERSION = 0;

    private static final byte H0 = 'm';
    private static final byte H1 = 'I';
    private static final byte H2 = 'M';
    private static final byte H3 = 'U';

    /**
     * Sample data always starts at this offset. Unfilled header bytes stay zero because
     * allocateDirect zero-fills the buffer.
     */
    private static final int HEADER_SIZE = 512;

    // attributes
    public ValuesRange range;

    public Date date;
    public String name;
    public int tag = 0;

    private ContainerIMU container;
    public int size = 0;

    public LogIMU(ContainerIMU container) {
        this.container = container;
    }

    public void setRange(ValuesRange range) {
        this.range = range;
    }

    public void setDate(Date start) {
        this.date = start;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void fileRead(File path) throws IOException {
        FileInputStream is = new FileInputStream(path);
        FileChannel ch = is.getChannel();
        try {
            ByteBuffer buf = ByteBuffer.allocateDirect(HEADER_SIZE);

            ch.read(buf);
            // flip limits the buffer to the bytes actually read, so a file shorter than the header
            // makes readHeader hit BufferUnderflowException, which it rethrows as IOException.
            buf.flip();

            readHeader(buf);
            // read channel-data parts:
            container.channelRead(ch, range);
        } finally {
            is.close();
        }
    }

    public void fileWrite(File path) throws IOException {
        FileOutputStream os = new FileOutputStream(path);
        FileChannel ch = os.getChannel();
        try {
            // write channel-data parts:
            ch.position(HEADER_SIZE);

            container.channelWrite(ch, range);
            // number of samples, each record takes 38 bytes
            size = (int) ((ch.position() - HEADER_SIZE) / ContainerIMU.ITEM_SIZE);

            ByteBuffer buf = ByteBuffer.allocateDirect(HEADER_SIZE);
            writeHeader(buf);

            // clear sets position 0 and limit 512, so the whole header, zero padding included, is
            // written.
            buf.clear();
            // The header is written last because size is only known once the data has moved the
            // channel position.
            ch.position(0);
            ch.write(buf);
        } finally {
            ch.close();
        }
    }

    private void writeHeader(ByteBuffer buf) {
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(H0);
        buf.put(H1);
        buf.put(H2);
        buf.put(H3);

        buf.putInt(FILE_VERSION);
        buf.putLong(date.getTime());
        buf.putInt(tag);

        StreamHelpers.stringWrite(buf, name);

        // Fixed fields end at offset 20 and stringRead takes at most 256 name bytes, so the range
        // fields start at 276.
        buf.position(276);

        // Times are narrowed to 32-bit ints here.
        buf.putInt((int) range.timeBegin);
        buf.putInt((int) range.timeDelta);
        buf.putInt(size);
    }

    private void readHeader(ByteBuffer buf) throws IOException {
        buf.order(ByteOrder.LITTLE_ENDIAN);

        try {
            final byte h0 = buf.get();
            final byte h1 = buf.get();
            final byte h2 = buf.get();
            final byte h3 = buf.get();

            if (h0 != H0 || h1 != H1 || h2 != H2 || h3 != H3)
                throw new IOException("File is not IMU-log");

            final int version = buf.getInt();
            if (version != FILE_VERSION)
                throw new IOException("File version " + version + " can not be read (needs version " + FILE_VERSION + ")");

            this.date = new Date(buf.getLong());
            this.tag = buf.getInt();
            this.name = StreamHelpers.stringRead(buf);

            buf.position(276);

            final int timeBegin = buf.getInt();
            final int timeDelta = buf.getInt();
            final int size = buf.getInt();
            this.size = size;

            // The end is rebuilt from the count: begin 1000, delta 10 and size 5 give end 1050,
            // and getSize returns 5 again.
            final int timeEnd = timeBegin + size * timeDelta;

            range = new ValuesRange(timeBegin, timeEnd, timeDelta);
        } catch (BufferUnderflowException e) {
            throw new IOException("file is not a valid logimu-file (expected version " + FILE_VERSION + ")");
        }
    }

}
