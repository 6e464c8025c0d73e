package jalvaza.common.container;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jalvaza.common.protocol.IMUData;
import jalvaza.common.protocol.QuaternionInt32;
import jalvaza.common.protocol.Vec3Int16;

/**
 * Double-buffered container for IMU samples; full RAM buffers are written
 * to disk by a background flusher thread.
 */
public class ContainerIMU implements Runnable {

	// 9 shorts (acc, gyr, mag) + 4 ints (quaternion) + 1 int (temperature)
	public static final int  ITEM_SIZE = 3*3*2 + 4*4 + 1*4;
	/**
	 * Each RAM buffer holds 128 items; ITEM_SIZE is 18 + 16 + 4 = 38 bytes, so 128 * 38 = 4864
	 * bytes per buffer.
	 */
	private static final int RAM_BUFFER_ITEMS = 128;
	private static final int RAM_BUFFER_SIZE = RAM_BUFFER_ITEMS * ITEM_SIZE;

	// maximum time gap before the container is reset
	public final int TIMEGAP_MAX = 1000;

	//-----------------------------------------------------------------
	// Singleton writer
	//
	private static ContainerIMU theWriter = null;

	/**
	 * Points at buffer0 or buffer1; pushItem fills it while the flusher thread may still be
	 * writing the other one to disk.
	 */
	private ByteBuffer   buffer; // current buffer
	private int          bufferCurrentIx; // 0 or 1
	private volatile ByteBuffer   flusherBuffer; // flusher thread writes from this buffer to disk
	private volatile Thread flusherThread;

	/**
	 * Counts items pushed since the last reset, gap fillers included.
	 */
	public long       size; //time size (in samples)

	public long       timeDelta; 

	// --- fields changeable by data ---
	public boolean hasAcc;
	public boolean hasGyr;
	public boolean hasMag;
	public boolean hasQuaternion;
	public boolean hasTemperature;

	// state fields (change often)
	public long       timeHDBegin;
	/**
	 * Bytes written to the file so far, not items; dataRead caps its byte offsets with it.
	 */
	public long       sizeHD; 
	private int                bufferItemIx;

	private Object mutexDataWrite;
	private Object mutexFlush;
	private Object mutexHD;
	private volatile boolean     flusherFlush;
	private volatile boolean     flusherWriting = false;
	public RandomAccessFile file;
	public FileChannel      channel;

	private ByteBuffer buffer0;
	private ByteBuffer buffer1;

	public long       timeRAMBegin;
	public long       timeRAMEnd;
	public long       timeRAMPrev;

	private Vec3Int16    prevAcc;
	private Vec3Int16    prevGyr;
	private Vec3Int16    prevMag;
	private QuaternionInt32    prevQuaternion;
	private int          prevTemperature;

	private void printBuffers(String tag) {
		System.out.println("===" + tag + "===");                      
		if(flusherBuffer==null)
			System.out.println("flusherBuffer    : " + flusherBuffer);
		else
			System.out.println("flusherBuffer    : " + flusherBuffer + " (" + flusherBuffer.hashCode() + ")");
		System.out.println("buffer           : " + buffer + " (" + buffer.hashCode() + ")");
		System.out.println("buffer0          : " + buffer0 + " (" + buffer0.hashCode() + ")");
		System.out.println("buffer1          : " + buffer1 + " (" + buffer1.hashCode() + ")");
		System.out.println("bufferCurrentIx  : " + bufferCurrentIx);
		System.out.println("bufferItemIx     : " + bufferItemIx);
		System.out.println("");                                      
	}

	/**
	 * Only the first call creates the writer and its flusher thread; later calls return the same
	 * instance whatever path they pass. The file is truncated so writing starts from an empty
	 * container. Returns null when the file cannot be opened or truncated.
	 */
	public static ContainerIMU createWriter(File path) {
		if(theWriter == null) {
			try {		
				theWriter = new ContainerIMU(path);
				theWriter.channel.truncate(0).position(0);
			}
			catch(IOException ex) { 
				System.err.println("could not create ContainerIMU-writer: " + ex.getMessage());
				ex.printStackTrace();
				return theWriter = null;
			}

			theWriter.flusherThread = new Thread(theWriter);
			// Daemon, so a waiting flusher does not keep the JVM alive.
			theWriter.flusherThread.setDaemon(true);
			theWriter.flusherThread.setName("ContainerIMU::flusherThread--" + path.getName());
			theWriter.flusherThread.start();
		}

		return theWriter;
	}

	/**
	 * Opens the file without truncating it and starts no flusher thread; returns null when the
	 * file cannot be opened.
	 */
	public static ContainerIMU createReader(File path) {
		ContainerIMU imu = null;
		try {		
			imu = new ContainerIMU(path);
		}
		catch(IOException ex) { 
			System.err.println("could not create ContainerIMU-writer: " + ex.getMessage());
			ex.printStackTrace();
		}
		return imu;
	}

	private ContainerIMU(File path) throws FileNotFoundException {
		this.timeDelta = 0;
		this.size = 0;
		this.hasAcc = false;
		this.hasGyr = false;
		this.hasMag = false;
		this.hasQuaternion = false;
		this.hasTemperature = false;
		this.timeHDBegin = 0;
		this.sizeHD = 0;
		this.bufferItemIx = 0;
		this.mutexDataWrite = new Object();
		this.mutexFlush = new Object();
		this.mutexHD = new Object();
		this.flusherFlush = false;
		this.file = new RandomAccessFile(path, "rw");
		this.channel = this.file.getChannel();
		this.buffer0 = ByteBuffer.allocateDirect(RAM_BUFFER_SIZE); 
		this.buffer1 = ByteBuffer.allocateDirect(RAM_BUFFER_SIZE); 
		this.buffer0.order(ByteOrder.LITTLE_ENDIAN);
		this.buffer1.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) this.buffer0).clear();
		((Buffer) this.buffer1).clear();
		setCurrentBuffer(0);
		this.bufferItemIx = 0;
		this.timeHDBegin = 0;
		this.timeRAMBegin = this.timeHDBegin;
		this.timeRAMEnd = this.timeHDBegin;
		this.timeRAMPrev = this.timeHDBegin;
		this.prevAcc = new Vec3Int16();
		this.prevGyr = new Vec3Int16();
		this.prevMag = new Vec3Int16();
		this.prevQuaternion = new QuaternionInt32();
		this.prevTemperature = 0;
	}

	@Override public void run() {
		// Waits for a hand-over marked by the flag, cleared under this monitor; flusherWriting
		// tells channelWrite and the next hand-over when the handed buffer is on file.
		while(flusherThread != null) {			
			try { 	
				synchronized(this) {
					while(!this.flusherFlush)
						this.wait();
					this.flusherWriting = true;
				}
			} catch(InterruptedException e) {}

			boolean flush;
			// Takes and writes the buffer under the file lock, so a reset either drops it first
			// or truncates after it.
			synchronized(this.mutexHD) {
				synchronized(this) {
					flush = this.flusherFlush;
					this.flusherFlush = false;	
				}

				if(flush) {
					try {
						// channel.write advances the position of flusherBuffer, so len is taken first.
						int len = this.flusherBuffer.limit() - this.flusherBuffer.position();
						int written = this.channel.write(this.flusherBuffer);
						if(written != len){
							System.err.print("ContainerIMU serious error: written("+written+")"
									+" != len("+len+"). ");
							System.err.println("data is corrupt (missing/wrong values)");
						}
						// Counts bytes, matching the byte offsets dataRead derives from sizeHD.
						this.sizeHD += written;
					}
					catch(Exception e) { 
						System.err.println("could not flush: " + e.getMessage());
						e.printStackTrace();
					}    			
				}
			}
			synchronized(this) {
				this.flusherWriting = false;
				this.notifyAll();
			}
		}
	}

	public void clear() throws Exception {
		// Locks in the order mutexFlush then mutexHD, as channelRead and resetByData do, so these
		// cannot deadlock each other.
		synchronized(this.mutexFlush) {
			synchronized(this.mutexHD) {
				this.channel.truncate(0).position(0);
				this.sizeHD = 0;
				this.timeHDBegin = 0;
				// A buffer handed over but not yet taken belongs to the cleared data.
				synchronized(this) { this.flusherFlush = false; this.notifyAll(); }

				this.setCurrentBuffer(0);
				this.bufferItemIx = 0;
				this.timeRAMBegin = this.timeHDBegin;
				this.timeRAMEnd = this.timeHDBegin;
				this.timeRAMPrev = this.timeHDBegin;
				this.timeDelta = 0;
				this.size = 0;
				this.prevAcc = new Vec3Int16();
				this.prevGyr = new Vec3Int16();
				this.prevMag = new Vec3Int16();
				this.prevQuaternion = new QuaternionInt32();
				this.prevTemperature = 0;
			}
		}
	}

	public ContainerResult dataWrite(IMUData data) {
		ContainerResult ret = ContainerResult.Empty;

		// A change of the value layout or of timeDelta resets the container.
		// Gaps shorter than TIMEGAP_MAX are filled with the previous values,
		// longer gaps reset the container; data older than timeRAMEnd is rejected.
		synchronized(this.mutexDataWrite) {
			// After a reset timeRAMEnd equals data.time, so the sample falls through to the
			// short-gap branch below and is stored as the first item, keeping WriteNewData.
			if(	(    data.hasAcc != this.hasAcc
					|| data.hasGyr != this.hasGyr
					|| data.hasMag != this.hasMag
					|| data.hasQuaternion != this.hasQuaternion
					|| data.hasTemperature != this.hasTemperature
					) || this.timeDelta != data.timeDelta)
			{
				if(!resetByData(data)) {
					ret = ContainerResult.ResetError;
					return ret;
				}
				else
				{
					this.hasAcc = data.hasAcc;
					this.hasGyr = data.hasGyr;
					this.hasMag = data.hasMag;
					this.hasQuaternion = data.hasQuaternion;
					this.hasTemperature = data.hasTemperature; 
					ret = ContainerResult.WriteNewData;
				}
			}

			if(this.timeRAMEnd <= data.time)
			{
				// TIMEGAP_MAX is in the same units as data.time. At or beyond it the container
				// restarts at data.time instead of being padded.
				if(this.timeRAMEnd + TIMEGAP_MAX <= data.time)
				{
					if(!resetByData(data)) {
						ret = ContainerResult.ResetError;
					}
					else
					{
						this.prevAcc = data.hasAcc ? data.acc : this.prevAcc;
						this.prevGyr = data.hasGyr ? data.gyr : this.prevGyr;
						this.prevMag = data.hasMag ? data.mag : this.prevMag;
						this.prevQuaternion = data.hasQuaternion ? data.quaternion : this.prevQuaternion;
						this.prevTemperature = data.hasTemperature ? data.temperature : this.prevTemperature;
						pushItem(this.prevAcc, this.prevGyr, this.prevMag, this.prevQuaternion, this.prevTemperature);
						this.timeRAMEnd = data.time + data.timeDelta;
						this.timeRAMPrev = data.time;
						ret = ContainerResult.WriteLongGap;
					}
				}
				else
				{
					// fill the skipped time steps with the previous values
					while(this.timeRAMEnd + data.timeDelta <= data.time)
					{
						pushItem(this.prevAcc, this.prevGyr, this.prevMag, this.prevQuaternion, this.prevTemperature);
						this.timeRAMEnd += data.timeDelta;
						ret = ContainerResult.WriteTimeSkip;
					}
					// Example: timeRAMEnd 100, timeDelta 10, data.time 135: fillers go to slots
					// 100, 110 and 120, the sample itself to slot 130, leaving timeRAMEnd at 140.
					// Samples snap to the grid, so the stored time can be earlier than data.time.
					this.prevAcc = data.hasAcc ? data.acc : this.prevAcc;
					this.prevGyr = data.hasGyr ? data.gyr : this.prevGyr;
					this.prevMag = data.hasMag ? data.mag : this.prevMag;
					this.prevQuaternion = data.hasQuaternion ? data.quaternion : this.prevQuaternion;
					this.prevTemperature = data.hasTemperature ? data.temperature : this.prevTemperature;
					pushItem(this.prevAcc, this.prevGyr, this.prevMag, this.prevQuaternion, this.prevTemperature);
					this.timeRAMEnd += data.timeDelta;
					this.timeRAMPrev = data.time;		
				}
			}
			else
			{
				// Samples earlier than timeRAMEnd are dropped; nothing is stored.
				ret = ContainerResult.WriteNotLinear;
			}
		}
		return ret;
	}

	public int dataRead (
			short[] acc, int accSize,
			short[] gyr, int gyrSize,
			short[] mag, int magSize,
			int[] quat, int quatSize,
			int[] temp, int tempSize,
			ValuesRange range
			) 
	{
		long timeBegin = range.timeBegin;
		long timeEnd = range.timeEnd;
		// The coarser of the stored and the requested step is used, so the output may be
		// subsampled.
		long timeDelta = Math.max(this.timeDelta, range.timeDelta);
		int size = (int)(range.getSize());
		// A zero size means the caller does not want that field; otherwise the array capacity caps
		// the item count at 3 values per vector, 4 per quaternion.
		if(accSize!=0) size = Math.min(size, accSize/3);
		if(gyrSize!=0) size = Math.min(size, gyrSize/3);
		if(magSize!=0) size = Math.min(size, magSize/3);
		if(quatSize!=0) size = Math.min(size, quatSize/4);
		if(tempSize!=0) size = Math.min(size, tempSize);
		// An empty container has no step yet and holds nothing to read.
		if(this.timeDelta == 0) { range.timeEnd = range.timeBegin; return 0; }
		// Only slots before timeRAMEnd hold stored items.
		size = (int) Math.min(size, Math.max(0, (this.timeRAMEnd - timeBegin + timeDelta - 1) / timeDelta));
		int m, n;
		long hdBegin, hdEnd;
		// Held while reading RAM so bufferFlush cannot swap buffers or move timeRAMBegin
		// meanwhile.
		synchronized(this.mutexFlush) {

			// m: items before the RAM part, n: total items to read
			m = Math.min(size, (int) 
					((	timeRAMBegin - Math.min(timeRAMBegin, timeBegin) 
							+ timeDelta - 1
							) / timeDelta));

			// Example: timeRAMBegin 1000, timeBegin 900, timeEnd 1050, step 10: m = ceil(100/10) =
			// 10 items from disk, n = ceil(150/10) = 15 in total, slots 10..14 from RAM. The
			// numerator of n is never smaller than that of m, so m <= n and the loop below ends.
			n = Math.min(size, (int)
					((  Math.max(timeRAMBegin, timeEnd)
							- Math.min(timeRAMBegin, timeBegin)
							+ timeDelta - 1
							) / timeDelta));

			// Byte offsets into the file, counted from timeHDBegin and capped at the bytes already
			// flushed.
			hdBegin = Math.min(this.sizeHD, (Math.max(this.timeHDBegin, timeBegin)-this.timeHDBegin)/this.timeDelta*ITEM_SIZE);
			hdEnd   = Math.min(this.sizeHD, (Math.max(this.timeHDBegin,   timeEnd)-this.timeHDBegin)/this.timeDelta*ITEM_SIZE);
			for(int i=m;i!=n;i++) 
				try
				{
					long time = timeBegin + i*timeDelta;
					// Indexes with the stored step, since the RAM buffer holds one item per
					// this.timeDelta.
					int ix = (int) ((time - this.timeRAMBegin)/this.timeDelta)*ITEM_SIZE;

					ByteBuffer buf = this.buffer.duplicate().order(this.buffer.order());
					((Buffer) buf).position(ix);

					// Unwanted fields are still consumed so the position stays on the item layout.
					if(accSize==0) {buf.getShort(); buf.getShort(); buf.getShort();}
					else {
						acc[i*3+0] = buf.getShort();
						acc[i*3+1] = buf.getShort();
						acc[i*3+2] = buf.getShort();  
					}
					if(gyrSize==0) {buf.getShort(); buf.getShort(); buf.getShort();}
					else {
						gyr[i*3+0] = buf.getShort();
						gyr[i*3+1] = buf.getShort();
						gyr[i*3+2] = buf.getShort();
					}
					if(magSize==0) {buf.getShort(); buf.getShort(); buf.getShort();}
					else {
						mag[i*3+0] = buf.getShort();
						mag[i*3+1] = buf.getShort();
						mag[i*3+2] = buf.getShort();
					}
					if(quatSize==0) {buf.getInt(); buf.getInt(); buf.getInt(); buf.getInt();}
					else
					{
						quat[i*4+0] = buf.getInt(); 
						quat[i*4+1] = buf.getInt();
						quat[i*4+2] = buf.getInt();
						quat[i*4+3] = buf.getInt();					
					}
					if(tempSize==0) buf.getInt();
					else temp[i*1+0] = buf.getInt();					
				}
			catch(Exception e) {
				System.err.println("could not read RAM part into buffer: " + e.getMessage());
				e.printStackTrace(); 
				range.timeEnd = range.timeBegin;
				return 0; 
			}
		}

		if(m!=0) {
			long hdPos = hdBegin;
			long hdCount = hdEnd - hdBegin;
			try {				
				synchronized(this.mutexHD) {
					// Maps only the requested byte span, so the item offsets below are relative to
					// hdBegin.
					MappedByteBuffer buf = this.channel.map(FileChannel.MapMode.READ_ONLY, hdPos, hdCount);
					buf.order(ByteOrder.LITTLE_ENDIAN);
					for(int i=0;i!=m;i++) {
						long time = timeBegin + i*timeDelta;
						int ix = (int) ((time - timeBegin)/this.timeDelta)*ITEM_SIZE;

						ByteBuffer rbuf = buf.duplicate().order(buf.order());
						((Buffer) rbuf).position(ix);

						// As in the RAM part, unwanted fields are skipped.
						if(accSize==0) {rbuf.getShort(); rbuf.getShort(); rbuf.getShort();}
						else {
							acc[i*3+0] = rbuf.getShort();
							acc[i*3+1] = rbuf.getShort();
							acc[i*3+2] = rbuf.getShort();
						}

						if(gyrSize==0) {rbuf.getShort(); rbuf.getShort(); rbuf.getShort();}
						else {
							gyr[i*3+0] = rbuf.getShort();
							gyr[i*3+1] = rbuf.getShort();
							gyr[i*3+2] = rbuf.getShort();
						}

						if(magSize==0) {rbuf.getShort(); rbuf.getShort(); rbuf.getShort();}
						else {
							mag[i*3+0] = rbuf.getShort();
							mag[i*3+1] = rbuf.getShort();
							mag[i*3+2] = rbuf.getShort();
						}

						if(quatSize==0) {rbuf.getInt(); rbuf.getInt(); rbuf.getInt(); rbuf.getInt();}
						else {
							quat[i*4+0] = rbuf.getInt(); 
							quat[i*4+1] = rbuf.getInt();
							quat[i*4+2] = rbuf.getInt();
							quat[i*4+3] = rbuf.getInt();
						}

						if(tempSize==0) rbuf.getInt();
						else temp[i*1+0] = rbuf.getInt();					

					}				
				}
			}
			catch(Exception e) {
				System.err.println("could not read HD part into buffer: " + e.getMessage());
				range.timeEnd = range.timeBegin;
				return 0; 
			}
		}
		// Tells the caller which time span was actually filled.
		range.timeEnd = n*timeDelta + timeBegin;
		range.timeDelta = timeDelta;
		return n;
	}

	/**
	 * Clears previous content of this container and transfers the items of the range from stream to this. 
	 *  
	 * @param stream FileChannel to stream data from
	 * @param range time begin/end values from where to read
	 * @return true if operation succeeded
	 */
	public boolean channelRead(FileChannel stream, ValuesRange range) {

		synchronized(this.mutexFlush) {
			synchronized(this.mutexHD) {
				try {

					// Replaces the whole file content with up to range.getSize() items read from
					// the stream's current position.
					this.channel.truncate(0).position(0);
					// A buffer handed over but not yet taken belongs to the replaced content.
					synchronized(this) { this.flusherFlush = false; this.notifyAll(); }
					long res = this.channel.transferFrom(stream, 0, range.getSize()*ITEM_SIZE); 
					// transferFrom leaves the position at 0; the flusher appends after the loaded items.
					this.channel.position(res);
					
					this.timeHDBegin = range.timeBegin;					
					this.timeDelta = range.timeDelta;
					// RAM starts right after the items actually transferred, and holds none yet; a
					// short stream shortens the range handed back.
					this.timeRAMBegin = range.timeBegin + (res / ITEM_SIZE) * range.timeDelta;
					this.timeRAMEnd = this.timeRAMBegin;
					this.timeRAMPrev = this.timeRAMBegin;
					this.size = (int)res / ITEM_SIZE;
					this.sizeHD = res;
					this.bufferItemIx = 0;
					this.setCurrentBuffer(0);
					range.timeEnd = this.timeRAMBegin;
				}
				catch(IOException ex) { 
					System.err.println("ContainerIMU::channelRead: " + ex.getMessage());
					ex.printStackTrace();
					return false; 
				}
			}
		}
		return true;
	}

	// transfers the items of the range from this container into stream
	public boolean channelWrite(FileChannel stream, ValuesRange range) {
		// Hands the RAM items to the flusher thread and waits until they reach the file that
		// transferTo copies from.
		this.bufferFlush();
		this.flusherWait();
		// Byte offsets relative to timeHDBegin; times before it clamp to offset 0.
		long b = this.bufferIxFromTime(range.timeBegin);
		long e = this.bufferIxFromTime(range.timeEnd);

		long pos = b;
		long count = e - b;
		long res;
		synchronized(this.mutexHD) {
			try {
				res = channel.transferTo(pos, count, stream);
			} catch(IOException ex) { 
				System.err.println("ContainerIMU::channelWrite: " + ex.getMessage());
				return false; 
			}
			// The end time follows the bytes actually transferred, not the requested end.
			range.timeEnd = this.timeHDBegin + ((b + res) / ITEM_SIZE) * this.timeDelta;
			range.timeDelta = this.timeDelta;
			return true;
		}
	}	

	public long    getTimeBegin() { return this.timeHDBegin; }
	/**
	 * Begin comes from disk and end from RAM, because the newest items are still in the RAM
	 * buffer.
	 */
	public long    getTimeEnd()   { return this.timeRAMEnd; } // This is correct! timeRAMEnd !!!
	public long    getTimeDelta() { return this.timeDelta; }
	public long    getSize() { return this.size; }
	public ValuesRange getRange() { return new ValuesRange(this.timeHDBegin, this.timeRAMEnd, this.timeDelta); }

	private boolean bufferIsFull() {
		return this.bufferItemIx == RAM_BUFFER_ITEMS;
	}

	// waits until the flusher has written the buffer handed to it; returns at once without a flusher thread
	private void flusherWait() {
		synchronized(this) {
			while(this.flusherThread != null && (this.flusherFlush || this.flusherWriting))
				try { this.wait(); } catch(InterruptedException ex) {}
		}
	}

	// swaps the RAM buffers and hands the filled one to the flusher thread
	private void bufferFlush() {
		synchronized(this.mutexFlush) {
			// The buffer handed over before is written first, so it is neither replaced nor
			// refilled before it is on file.
			this.flusherWait();

			ByteBuffer buf = this.buffer;

			int itemIxEnd = this.bufferItemIx;

			// Swap first, so pushItem continues in the other buffer while the flusher writes this
			// one.
			this.bufferCurrentIx = (this.bufferCurrentIx + 1) % 2;
			this.setCurrentBuffer(this.bufferCurrentIx);
			((Buffer) this.buffer).clear();
			this.bufferItemIx = 0;
			// The new buffer starts empty at the current end time.
			this.timeRAMBegin = this.timeRAMEnd;
			this.flusherFlush(buf, itemIxEnd*ITEM_SIZE);		
		}
	}
	private void pushItem(Vec3Int16 acc, Vec3Int16 gyr, Vec3Int16 mag, QuaternionInt32 quat, int temp) {
		// Flushing happens lazily here, so a full buffer stays in RAM until the next item arrives.
		if(bufferIsFull()) {
			bufferFlush();
		}

		try {
			// Writes through a duplicate, leaving the shared buffer's position and limit
			// untouched. Item layout: acc, gyr, mag as shorts, then quaternion w, x, y, z and
			// temperature as ints, little-endian.
			ByteBuffer buf = this.buffer.duplicate();
			buf.order(this.buffer.order());
			((Buffer) buf).position( this.bufferItemIx * ITEM_SIZE );            		

			buf.putShort((short) acc.x)
			.putShort((short) acc.y)
			.putShort((short) acc.z)
			.putShort((short) gyr.x)
			.putShort((short) gyr.y)
			.putShort((short) gyr.z)
			.putShort((short) mag.x)
			.putShort((short) mag.y)
			.putShort((short) mag.z)
			.putInt(quat.w)
			.putInt(quat.x)
			.putInt(quat.y)
			.putInt(quat.z)				
			.putInt(temp);			

			this.bufferItemIx ++; 
			this.size ++; // save time range size
		}
		catch(IndexOutOfBoundsException e) {
			printBuffers("pushValueAValueB::IndexOutOfBoundsException: " + e.getMessage());
		}
	}


	//-----------------------------------------------------------------
	// flusher
	//
	private void flusherFlush(ByteBuffer buf, int len) {
		// The limit marks only the filled bytes, e.g. 128 items give 4864; the flusher writes from
		// position to limit.
		ByteBuffer flush = buf.duplicate();
		((Buffer) flush).position(0);
		((Buffer) flush).limit(len);

		// The flusher waits on this monitor, so the hand-over must notify on it.
		synchronized(this) {
			this.flusherBuffer = flush;
			this.flusherFlush = true;
			this.notifyAll();
		}
	}

	//-----------------------------------------------------------------
	// Reset & data overwriting
	//
	private boolean resetByData(IMUData data) {
		synchronized(this.mutexFlush) {
			synchronized(this.mutexHD) {
				try {
					this.channel.truncate(0).position(0);
					this.sizeHD = 0;
					// A buffer handed over but not yet taken belongs to the old timeline.
					synchronized(this) { this.flusherFlush = false; this.notifyAll(); }
					// The new timeline begins at this sample; fields it lacks start as zero.
					this.timeHDBegin = data.time;

					this.setCurrentBuffer(0);
					this.bufferItemIx = 0;
					this.timeRAMBegin = this.timeHDBegin;
					this.timeRAMEnd = this.timeHDBegin;
					this.timeRAMPrev = this.timeHDBegin;
					this.timeDelta = data.timeDelta;
					this.size = 0;

					this.prevAcc = data.hasAcc ? data.acc : new Vec3Int16();
					this.prevGyr = data.hasGyr ? data.gyr : new Vec3Int16();
					this.prevMag = data.hasMag ? data.mag : new Vec3Int16();
					this.prevQuaternion = data.hasQuaternion ? data.quaternion : new QuaternionInt32();
					this.prevTemperature = data.hasTemperature ? data.temperature : 0;
				} catch(IOException ex) {
					System.err.println("ContainerIMU: FIX CODE!! serious error:");
					System.err.println("ContainerIMU::reset(): could not clear HD, " + ex.getMessage());
					return false;
				}
			}
		}
		return true;
	}


	//-----------------------------------------------------------------
	// calculation
	//	
	private long itemIxFromTime(long time) {
		// Times before timeHDBegin clamp to item 0. Example: timeHDBegin 1000, step 10, time 1055
		// gives item 5, byte offset 190.
		return Math.max(0, (time-this.timeHDBegin) / this.timeDelta);
	}

	private int bufferIxFromItemIx(int ix) {
		return ix*ITEM_SIZE;
	}

	private long bufferIxFromItemIx(long ix) {
		return ITEM_SIZE*ix;
	}

	private long bufferIxFromTime(long time) {
		return bufferIxFromItemIx(itemIxFromTime(time));
	}

	private void setCurrentBuffer(int ix) {
		this.bufferCurrentIx = ix;
		this.buffer = (this.bufferCurrentIx == 0) ? this.buffer0 : this.buffer1;
	}
};
