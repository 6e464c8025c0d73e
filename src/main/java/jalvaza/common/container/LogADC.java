/*
 * Reads and writes a log file laid out as a fixed 512-byte little-endian header followed by raw
 * items that a ContainerADC streams to or from the file channel. fileWrite skips the header, lets
 * the container write the items of range, counts them from the channel position, and only then
 * goes back to fill the header at offset 0. fileRead parses the header into range, date, tag, name
 * and size, then hands the same channel, positioned after the header bytes, to the container.
 * range and date must be set before fileWrite, since writeHeader reads both.
 */
package jalvaza.common.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Date;

public class LogADC {
	public final static int FILE_VERSION = 0;

	private static final byte H0 = 'm';
	private static final byte H1 = 'A';
	private static final byte H2 = 'D';
	private static final byte H3 = 'C';
	private static final int HEADER_SIZE =  512;

	private ContainerADC container;
	
	// -- Header file fields --
	public ValuesRange range;
	public Date        date;
	public int         tag;
	public String      name;
	public int         size;
	
	public LogADC(ContainerADC container) {
		this.tag = 0;
		this.size = 0;
		this.container = container;
	}

	/* Public */
	public void setRange(ValuesRange range) {
		this.range = range;
	}
	public void setDate(Date date) {
		this.date = date;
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
			((Buffer) buf).flip();
			this.readHeader(buf);
			this.container.channelRead(ch, this.range);
		} finally {
			is.close();
		}
	}
	
	public void fileWrite(File path) throws IOException {
		FileOutputStream os = new FileOutputStream(path);
		FileChannel ch = os.getChannel();
		try {
			ch.position(HEADER_SIZE);			
			this.container.channelWrite(ch, this.range);		
			// The item count comes from the bytes written after the header: a position of 512 +
			// 10*ITEM_SIZE gives 10.
			this.size = (int) ((ch.position() - HEADER_SIZE) / ContainerADC.ITEM_SIZE);
								
			ByteBuffer buf = ByteBuffer.allocateDirect(HEADER_SIZE);
			this.writeHeader(buf);		
			((Buffer) buf).clear();

			ch.position(0);
			ch.write(buf);
		} finally {
			ch.close();
		}
	}
	
	// Private 
	private void writeHeader(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(H0);
		buf.put(H1);
		buf.put(H2);
		buf.put(H3);
		buf.putInt( FILE_VERSION );
		buf.putLong(this.date.getTime());
		buf.putInt(this.tag);
	    StreamHelpers.stringWrite(buf, this.name);
	    		
	    ((Buffer) buf).position(276);
		buf.putInt( (int) this.range.timeBegin );
	    buf.putInt( (int) this.range.timeDelta ); 
	    buf.putInt( this.size ); 
	}
	
	private void readHeader(ByteBuffer buf) throws IOException {
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// check file magic number
		try {
			byte h0 = buf.get();
			byte h1 = buf.get();
			byte h2 = buf.get();
			byte h3 = buf.get();
			if(h0!=H0 || h1!=H1 || h2!=H2 || h3!=H3)
				throw new IOException("File is not ADC-log");
			
			// check version
			int version = buf.getInt();
			if(version != FILE_VERSION)
				throw new IOException("File version " + version + " can not be read (needs version " + FILE_VERSION + ")");		
			
			this.date = new Date(buf.getLong());
			this.tag = buf.getInt();
			this.name = StreamHelpers.stringRead(buf);
			
		    ((Buffer) buf).position(276);
		    		
			int timeBegin = buf.getInt();
			int timeDelta = buf.getInt();
			int size = buf.getInt();
			this.size = size;
			// For example, begin 1000, delta 10 and size 5 give a timeEnd of 1050.
			int timeEnd = timeBegin + size*timeDelta;
			this.range = new ValuesRange(timeBegin, timeEnd, timeDelta);
		}
		catch(BufferUnderflowException e) { 
			throw new IOException("file is not a valid logadc-file (expected version 0)");
		}
	}
};
