/*
 * Records a series of paired 16-bit samples taken at a fixed time step, keeping recent items in
 * RAM and older ones in a file. dataWrite appends samples, fills short gaps with the last pair and
 * restarts the series on a long gap or a new step. pushItem fills one of two direct buffers; when
 * it is full, bufferFlush swaps them and hands the full one to a daemon thread that appends it to
 * the file. The object's own monitor coordinates that handoff, mutexFlush guards the swap and RAM
 * reads, and mutexHD guards truncating, mapping and copying the file.
 */
package jalvaza.common.container;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jalvaza.common.protocol.ADCData;

public class ContainerADC implements Runnable
{
	public static final int ITEM_SIZE = 2 + 2; // A:i16 + B:i16
	/**
	 * Serves as the long-gap limit and is compared directly against sample time units.
	 */
	private static final int APP_CFG_ADC_HZ = 1000;
	/**
	 * 4096 items per buffer, so each buffer holds 16384 bytes.
	 */
	private static final int RAM_BUFFER_ITEMS = 1024 * 4;
	private static final int RAM_BUFFER_SIZE = RAM_BUFFER_ITEMS * ITEM_SIZE;
	
	private static ContainerADC theWriter = null;
	private final int TIMEGAP_MAX = APP_CFG_ADC_HZ;
	
	/**
	 * Total items pushed since the last reset, counting those already on file.
	 */
	private long size = 0;
	/**
	 * Time step between items; 0 means no series yet, so the next dataWrite with a nonzero step
	 * resets.
	 */
	private long timeDelta = 0;
	
	/**
	 * Time of the first item on file; sizeHD is the file's byte count, raised by the flusher
	 * thread after each write.
	 */
	public long timeHDBegin = 0;
	public long sizeHD = 0;
	
	/**
	 * Last pair pushed, repeated as filler for short gaps.
	 */
	private short prevValueA;
	private short prevValueB;
	
	private ByteBuffer buffer;
	public int bufferCurrentIx;
	public int bufferItemIx = 0;

	/**
	 * When nested, mutexFlush is always taken before mutexHD.
	 */
	private Object mutexDataWrite = new Object();
	private Object mutexFlush = new Object();
	private Object mutexHD = new Object();
	
	/**
	 * flusherFlush marks a pending buffer, flusherWriting a write in progress; both are changed
	 * under this object's monitor.
	 */
	private volatile Thread flusherThread;
	private volatile boolean flusherFlush = false;
	private volatile boolean flusherWriting = false;
	private volatile ByteBuffer flusherBuffer;
	
	private RandomAccessFile file;
	private FileChannel channel;
	private ByteBuffer buffer0, buffer1;
	
	/**
	 * timeRAMBegin is the time of the first item in the current buffer, timeRAMEnd the time of the
	 * slot after the last item.
	 */
	public long timeRAMBegin, timeRAMEnd, timeRAMPrev;

	// PRIVATE COMMON

	private ContainerADC(File path) throws FileNotFoundException
	{
		file = new RandomAccessFile(path, "rw");
		channel = file.getChannel();

		// Both buffers are little-endian so stored pairs match the mapped file reads.
		buffer0 = ByteBuffer.allocateDirect(RAM_BUFFER_SIZE);
		buffer1 = ByteBuffer.allocateDirect(RAM_BUFFER_SIZE);
		
		buffer0.order(ByteOrder.LITTLE_ENDIAN);
		buffer1.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer0.clear();
		buffer1.clear();
		setCurrentBuffer(0);
		
		bufferItemIx = 0;
		
		timeHDBegin = 0;
		timeRAMBegin = timeHDBegin;
		timeRAMEnd = timeHDBegin;
		timeRAMPrev = timeHDBegin;

		prevValueA = 0;
		prevValueB = 0;
	}

	// PRIVATE LOW-LEVEL RAM<=>HD

	private void printBuffers(String tag)
	{
		System.out.println("==="+tag+"===");
		// flusherBuffer is null until the first handoff, so its hashCode is only taken when set.
		if (flusherBuffer == null)
			System.out.println("flusherBuffer    : " + flusherBuffer);
		else
			System.out.println("flusherBuffer    : " + flusherBuffer + " (" + flusherBuffer.hashCode() + ")");
		System.out.println("buffer           : " + buffer + " (" + buffer.hashCode() + ")");
		System.out.println("buffer0          : " + buffer0 + " (" + buffer0.hashCode() + ")");
		System.out.println("buffer1          : " + buffer1 + " (" + buffer1.hashCode() + ")");
		System.out.println("bufferCurrentIx  : " + bufferCurrentIx);
		System.out.println("bufferPairIx     : " + bufferItemIx);
		System.out.println();
	}

    /**
     * Single shared writer: later calls return the first instance whatever the path. The file is
     * truncated on creation; returns null if it cannot be opened.
     */
    public static ContainerADC createWriter(File path)
    {
    	if (theWriter == null)
    	{
			try
			{
				theWriter = new ContainerADC(path);
				theWriter.channel
					.truncate(0)
					.position(0)
					.force(true);
			}
			catch (IOException ex)
			{
				System.err.println("could not create ContainerADC-writer: " + ex.getMessage());
				ex.printStackTrace();
				return theWriter = null;
			}
			
			theWriter.flusherThread = new Thread(theWriter);
			theWriter.flusherThread.setDaemon(true);
			theWriter.flusherThread.setName("ContainerADC::flusherThread--"+path.getName());
			theWriter.flusherThread.start();
    	}
    	
    	return theWriter;
    }
    
    /**
     * Opens the file without truncating it and starts no flusher thread; returns null if it cannot
     * be opened.
     */
    public static ContainerADC createReader(File path)
    {
		ContainerADC adc = null;
		
		try
		{
			adc = new ContainerADC(path);
		}
		catch (IOException ex)
		{
			System.err.println("could not create ContainerADC-writer: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return adc;
    }
	
	public void run()
	{
		while (flusherThread != null)
		{
			try { synchronized (this) {
				while (!flusherFlush)
					this.wait();
				// flusherWriting is set before flusherFlush is cleared, so flusherWait never sees
				// both false while a buffer is unwritten.
				flusherWriting = true; }
			} catch (InterruptedException e) {}
			
			boolean flush;
			
			synchronized (this)
			{
				// Re-reading the flag covers an interrupted wait, which may leave no buffer
				// pending; then nothing is written.
				flush = flusherFlush;
				flusherFlush = false;
			}
			
			if (flush)
			try
			{
				int len = flusherBuffer.limit() - flusherBuffer.position();
				int written = channel.write(flusherBuffer);
				
				// A short write is only reported; sizeHD still grows by the bytes actually
				// written.
				if (written != len)
				{
					System.err.print("ContainerADC serious error: written("+written+") != len("+len+"). ");
					System.err.println("data is corrupt (missing/wrong values)");
				}
				
				sizeHD += written;
			}
			catch (Exception e)
			{
				System.err.println("could not flush: " + e.getMessage());
				e.printStackTrace();
			}
			synchronized (this)
			{
				flusherWriting = false;
				this.notifyAll();
			}
		}
	}
	
	// PUBLIC
	
	public void clear() throws Exception
	{
		// Waits for any pending write so no flusher write lands in the emptied file.
		synchronized (mutexFlush)
		{
			flusherWait();
			synchronized (mutexHD)
			{
				channel
					.truncate(0)
					.position(0)
					.force(true);

				sizeHD = 0;
				timeHDBegin = 0;

				setCurrentBuffer(0);
				bufferItemIx = 0;
				timeRAMBegin = timeHDBegin;
				timeRAMEnd = timeHDBegin;
				timeRAMPrev = timeHDBegin;

				timeDelta = 0;
				size = 0;

				prevValueA = 0;
				prevValueB = 0;
			}
		}
	}
	
	/**
	 * calls to this function must be sorted ascending by ADCData.time;
	 * data older than the current end is rejected with WriteNotLinear,
	 * short gaps are filled with the previous values and long gaps
	 * reset the container.
	 */
	public ContainerResult dataWrite(ADCData data)
	{
		ContainerResult ret = ContainerResult.Empty;

		synchronized (mutexDataWrite)
		{
			// A changed step, including the first write after clear, restarts at data.time; the
			// reset sets timeRAMEnd to data.time, so the short-gap path below runs with no
			// fillers.
			if (timeDelta != data.timeDelta)
				if (resetByData(data))
					ret = ContainerResult.WriteNewData;
				else
					return ret = ContainerResult.ResetError;

			// Data starting before the current end is refused as WriteNotLinear and nothing is
			// stored.
			if (timeRAMEnd <= data.time)
			{
				// Example: end 5000 and time 6000 discard everything and restart; time 5999 is
				// filled instead.
				if (timeRAMEnd+TIMEGAP_MAX <= data.time)
				{
					if (!resetByData(data))
						ret = ContainerResult.ResetError;
					else
					{
						timeRAMEnd = data.time;
						
						int ixA = 0;
						int ixB = 0;
						// The longer array sets the item count and the shorter side is padded with
						// 0: three A values and one B value push (a0,b0), (a1,0), (a2,0).
						int i = 0, max = Math.max(data.aDataSize, data.bDataSize);
						while (i != max)
						{
							prevValueA = ixA != data.aDataSize ? data.aData[ixA++] : 0;
							prevValueB = ixB != data.bDataSize ? data.bData[ixB++] : 0;

							pushItem(prevValueA, prevValueB);
							timeRAMEnd += data.timeDelta;
							i++;
						}
						timeRAMPrev = data.time;
						ret = ContainerResult.WriteLongGap;
					}
				}
				else
				{
					// Short gap: repeats the previous pair until data.time.
					// Example: end 100, step 10, time 130 pushes three fillers and leaves end at
					// 130.
					while (timeRAMEnd+data.timeDelta <= data.time)
					{
						pushItem(prevValueA, prevValueB);

						timeRAMEnd += data.timeDelta;
						ret = ContainerResult.WriteTimeSkip;
					}

					// Without fillers ret stays Empty, or WriteNewData after a step change.
					int ixA = 0;
					int ixB = 0;
					int i = 0, max = Math.max(data.aDataSize, data.bDataSize);
					while (i != max)
					{
						prevValueA = ixA != data.aDataSize ? data.aData[ixA++] : 0;
						prevValueB = ixB != data.bDataSize ? data.bData[ixB++] : 0;

						pushItem(prevValueA, prevValueB);
						timeRAMEnd += data.timeDelta;
						i++;
					}
					timeRAMPrev = data.time;
				}
			}
			else
				ret = ContainerResult.WriteNotLinear;
			
			return ret;
		}
	}

	/**
	 * returns count of items read into bufferA and bufferB
	 */
	public int dataRead(
		short[] bufferA, int sizeA,
		short[] bufferB, int sizeB,
		ValuesRange range)
	{
		long timeBegin = range.timeBegin;
		long timeEnd   = range.timeEnd;
		// The coarser of the stored and requested steps is used, so a coarser request skips stored
		// items.
		long timeDelta = Math.max(this.timeDelta, range.timeDelta);
		int  size      = Math.min(
				(int)range.getSize(),
				Math.min(sizeA, sizeB));
		
		int ramBeginIx, ramEndIx;
		long hdBeginIx, hdEndIx;
		// An empty container has no step yet and holds nothing to read.
		if (this.timeDelta == 0) { range.timeEnd = range.timeBegin; return 0; }
		
		// compute read range
		
		synchronized (mutexFlush)
		{
			// Output slots lying before the RAM part, rounded up: RAM begin 1000, timeBegin 970
			// and step 10 give (30+9)/10 = 3, so slots 0 to 2 come from file.
			ramBeginIx = Math.min(size,
					(int)(
							(timeRAMBegin - Math.min(timeRAMBegin, timeBegin) + timeDelta - 1) / timeDelta));
			// Slot index where the RAM part ends, capped at the stored items, the requested size and
			// the caller's array lengths.
			ramEndIx = Math.min(size,
					(int)(
							(Math.max(timeRAMBegin, Math.min(timeEnd, timeRAMEnd)) - Math.min(timeRAMBegin, timeBegin) + timeDelta - 1) / timeDelta));
			
			// Byte offsets from the file begin, clamped to the bytes written so far.
			hdBeginIx = Math.min(sizeHD,
					(Math.max(timeHDBegin, timeBegin) - timeHDBegin) / this.timeDelta * ITEM_SIZE);
			hdEndIx = Math.min(sizeHD,
					(Math.max(timeHDBegin, timeEnd) - timeHDBegin) / this.timeDelta * ITEM_SIZE);

			// read RAM
			
			for (int i = ramBeginIx; i != ramEndIx; i++)
			{
				// With RAM end 1050 and timeEnd 1100 in the example, ramEndIx is (1050-970+9)/10 =
				// 8, so slots 3 to 7 come from RAM and slot 3 has t 1000 and offset 0.
				long t = timeBegin + i * timeDelta;

				try
				{
					int ix = (int)((t - timeRAMBegin) / this.timeDelta) * ITEM_SIZE;
					
					// duplicate() leaves the shared position alone but returns big-endian order,
					// hence the order is copied; holding mutexFlush stops bufferFlush from
					// swapping the buffer meanwhile.
					ByteBuffer buf = buffer
						.duplicate()
						.order(buffer.order());
					buf.position(ix);

					bufferA[i] = buf.getShort();
					bufferB[i] = buf.getShort();
				}
				catch (Exception e)
				{
					System.err.println("could not read RAM part into buffer: " + e.getMessage());
					e.printStackTrace();

					range.timeEnd = range.timeBegin;
				
					return 0;
				}
			}
		}
		
		if (ramBeginIx != 0)
		{
			try
			{
				long mappedPosition = hdBeginIx;
				long mappedSize     = hdEndIx - hdBeginIx;

				synchronized (mutexHD)
				{
					// Holding mutexHD keeps clear, channelRead and resetByData from truncating the
					// file during the mapping.
					MappedByteBuffer rbuf = channel.map(
							FileChannel.MapMode.READ_ONLY,
							mappedPosition,
							mappedSize);

					rbuf.order(ByteOrder.LITTLE_ENDIAN);

					// read HD

					for (int i = 0; i != ramBeginIx; i++)
					{
						long t = timeBegin + i * timeDelta;

						// Offsets are relative to the mapping start; stored step 10 and read step
						// 20 put slot 1 at byte 8.
						int ix = (int)((t - timeBegin) / this.timeDelta) * ITEM_SIZE;
						
						ByteBuffer tbuf = rbuf
								.duplicate()
								.order(rbuf.order());
						
						tbuf.position(ix);
						
						bufferA[i] = tbuf.getShort();
						bufferB[i] = tbuf.getShort();
					}
				}
			}
			catch (Exception e)
			{
				System.err.println("could not read HD part into buffer: " + e.getMessage());

				range.timeEnd = range.timeBegin;
				
				return 0;
			}
		}

		// The count and range end both cover slots 0 to ramEndIx-1, and the range reports the step
		// actually used.
		range.timeEnd   = timeBegin + ramEndIx * timeDelta;
		range.timeDelta = timeDelta;
		
		return ramEndIx;
	}

	/**
	 * Replaces the file with at most range.getSize() items from stream and makes them the whole
	 * series, starting at range.timeBegin with range.timeDelta.
	 */
	public boolean channelRead(FileChannel stream, ValuesRange range)
	{
		synchronized (mutexFlush)
		{
			flusherWait();
			synchronized (mutexHD)
			{
				try
				{
					channel.truncate(0);
					channel.position(0);
					channel.force(true);

					long res = channel.transferFrom(
							stream,
							0,
							range.getSize() * ITEM_SIZE);
					// transferFrom leaves the position, so new data is written after the loaded data.
					channel.position(res);
					
					timeHDBegin   = range.timeBegin;
					timeDelta     = range.timeDelta;
					
					// RAM starts right after the loaded items: 400 bytes at begin 0 and step 10
					// are 100 items, so timeRAMBegin is 1000.
					timeRAMBegin  = range.timeBegin + res / ITEM_SIZE * range.timeDelta;
					timeRAMEnd    = timeRAMBegin;
					timeRAMPrev   = timeRAMBegin;

					size          = (int)res / ITEM_SIZE;
					sizeHD        = res;
					bufferItemIx       = 0;
					setCurrentBuffer(0);
					
					range.timeEnd = timeRAMBegin;
				}
				catch (IOException ex)
				{
					System.err.println("ContainerADC::channelRead: " + ex.getMessage());
					ex.printStackTrace();

					return false;
				}
			}
			
			return true;
		}
	}
	
	public boolean channelWrite(FileChannel stream, ValuesRange range)
	{
		// Hands the current RAM buffer to the flusher and waits until it is on file before the file
		// range is copied.
		bufferFlush();
		flusherWait();

		long
			bufBegin, bufEnd,
			pos, count, res;
		
		// File byte offsets of the requested times: begin 100 with file begin 0 and step 10 gives
		// 40.
		bufBegin = bufferIxFromTime(range.timeBegin);
		bufEnd   = bufferIxFromTime(range.timeEnd);
		
		pos      = bufBegin;
		count    = bufEnd - bufBegin;
		
		synchronized (mutexHD)
		{
			try
			{
				// transferTo with an explicit position leaves the channel position unchanged, so
				// later flusher appends still go to the end.
				res = channel.transferTo(pos, count, stream);
			}
			catch (IOException ex)
			{
				System.err.println("ContainerADC::channelWrite: " + ex.getMessage());
				return false;
			}

			// The end reflects bytes actually copied: from offset 40 with 80 bytes copied, timeEnd
			// is 120/4*10 = 300.
			range.timeEnd   = timeHDBegin + (pos + res) / ITEM_SIZE * timeDelta;
			range.timeDelta = timeDelta;

			return true;
		}
	}

	public long getTimeBegin()
	{
		return timeHDBegin;
	}

	public long getTimeEnd()
	{
		return timeRAMEnd;
	}

	public long getTimeDelta()
	{
		return timeDelta;
	}

	public long getSize()
	{
		return size;
	}
	
	public ValuesRange getRange()
	{
		return new ValuesRange(timeHDBegin, timeRAMEnd, timeDelta);
	}

	// PRIVATE
	
	private boolean bufferIsFull()
	{
		return bufferItemIx == RAM_BUFFER_ITEMS;
	}
	
	private void bufferFlush()
	{
		synchronized (mutexFlush)
		{
			// The other buffer is reused below, so the flusher must be done with it.
			flusherWait();
			ByteBuffer buf = buffer;
			int itemIxEnd  = bufferItemIx;
			
			bufferCurrentIx = (bufferCurrentIx + 1) % 2;
			setCurrentBuffer(bufferCurrentIx);
			buffer.clear();
			
			bufferItemIx = 0;
			// The new RAM part begins where the handed-off data ends, so dataRead's RAM offsets
			// restart at 0.
			timeRAMBegin = timeRAMEnd;

			flusherFlush(buf, itemIxEnd * ITEM_SIZE);
		}
	}

	private void pushItem(short valueA, short valueB)
	{
		if (bufferIsFull())
			bufferFlush();

		try
		{
			// Writing through a duplicate never moves the shared buffer's position or limit.
			ByteBuffer buf = buffer.duplicate();
			buf.order(buffer.order());
			buf
				.position(bufferItemIx * ITEM_SIZE);
			buf.putShort(valueA)
			   .putShort(valueB);

			bufferItemIx++;
			size += 1;
		}
		catch (IndexOutOfBoundsException e)
		{
			// On an index error the item is not counted and the buffer state is printed.
			printBuffers("pushValueAValueB::IndexOutOfBoundsException: " + e.getMessage());
		}
	}
	
	private void flusherFlush(ByteBuffer buf, int len)
	{
		// The duplicate is limited to the filled bytes, so the flusher writes exactly len bytes
		// from the start.
		ByteBuffer flush = buf.duplicate();
		flush.position(0);
		flush.limit(len);

		synchronized (this)
		{
			// Callers must run flusherWait first, since this replaces any buffer still pending.
			flusherBuffer = flush;
			flusherFlush = true;
			this.notifyAll();
		}
	}
	
	/**
	 * Waits until the flusher has written the buffer handed to it; returns at once without a
	 * flusher thread.
	 */
	private void flusherWait()
	{
		synchronized (this)
		{
			while (flusherThread != null && (flusherFlush || flusherWriting))
				try { this.wait(); } catch (InterruptedException e) {}
		}
	}
	
	/**
	 * Like clear, but starts the new series at data.time with data.timeDelta and keeps prevValueA
	 * and prevValueB.
	 */
	private boolean resetByData(ADCData data)
	{
		synchronized (mutexFlush)
		{
			flusherWait();
			synchronized (mutexHD)
			{
				try
				{
					channel.truncate(0);
					channel.position(0);
					channel.force(true);

					// Fields change only after truncation succeeds; on IOException they keep their
					// old values and false is returned.
					sizeHD = 0;
					timeHDBegin = data.time;

					setCurrentBuffer(0);
					bufferItemIx = 0;
					timeRAMBegin = timeHDBegin;
					timeRAMEnd = timeHDBegin;
					timeRAMPrev = timeHDBegin;

					timeDelta = data.timeDelta;
					size = 0;
				}
				catch (IOException ex)
				{
					System.err.println("ContainerIMU: FIX CODE!! serious error:");
					System.err.println("ContainerIMU::reset(): could not clear HD, " + ex.getMessage());
					return false;
				}

				return true;
			}
		}
	}

	// PRIVATE - INDEX HELPERS

	private long itemIxFromTime(long time)
	{
		// Floors and clamps at 0: time 125 with begin 100 and step 10 gives item 2, byte offset 8.
		return Math.max(0, (time - timeHDBegin) / timeDelta);
	}
	
	private int bufferIxFromItemIx(int ix) {
	    return ix * ITEM_SIZE;
	}
	
	private long bufferIxFromItemIx(long ix) {
	    return ix * ITEM_SIZE;
	}

	private long bufferIxFromTime(long time) {
	    return bufferIxFromItemIx(itemIxFromTime(time));
	}
	
	private void setCurrentBuffer(int ix)
	{
		bufferCurrentIx = ix;
		buffer        = bufferCurrentIx == 0 ? buffer0 : buffer1;
	}
	
}
