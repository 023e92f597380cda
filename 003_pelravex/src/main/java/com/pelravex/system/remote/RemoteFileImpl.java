package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Channel view of a file on another system, addressed by fd. Reads and writes are split into
 * packets of at most xferSize bytes and dispatched before any reply is awaited.
 */
class RemoteFileImpl implements RemoteFile {
	// For blocking calls
	private final ReentrantReadWriteLock rwl = 
		new ReentrantReadWriteLock();

	// Duplicate of the FileChannel private lock
	private final Object closeLock = new Object();
	private volatile boolean open = true;

	private volatile long size;
	private volatile long position = 0;
	
	// Descriptor and capabilities
	private final short fd;
	private final boolean writable;
	private final boolean readable;
	private final int xferSize;

	// The channel can be served locally or remotely.  This class only 
	// provides a view into a file on another system.
	private final ProtocolProvider provider;
	private final Location location;
	private final String filename;

	RemoteFileImpl(
		ProtocolProvider provider, 
		Location location, 
		String filename,
		boolean readable, 
		boolean writable, 
		int xferSize, 
		long size, 
		short fd) {
		this.filename = filename;
		this.provider = provider;
		this.readable = readable;
		this.writable = writable;
		this.xferSize = xferSize;
		this.size = size;
		this.fd = fd;
		this.location = location;
	}

	static Location getLocation(int dir) {
		switch(dir) {
		case 0: return Location.TEMP;
		case 1: return Location.SUPPORT_ARCHIVE;
		default: return Location.UNKNOWN;
		}
	}

	/**
	 * Inverse of getLocation(int). UNKNOWN has no number and throws.
	 */
	static int getLocation(Location dir) {
		switch(dir) {
		case TEMP:            return 0;
		case SUPPORT_ARCHIVE: return 1;
		default:
			throw new IllegalArgumentException(dir.toString());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (isOpen()) {
			// The interrupt flag makes implCloseChannel send the close without waiting for the
			// reply. The flag is then restored to its earlier state.
			boolean interrupted = Thread.currentThread().isInterrupted();
			// Ensure the connection is closed
			if (!interrupted) {
				Thread.currentThread().interrupt();
			}
			close();
			// Put back the old state
			if (!interrupted) {
				Thread.interrupted();
			}
		}
		super.finalize();
	}

	@Override
	public final boolean isOpen() {
		return this.open;
	}

	@Override
	public final void close() throws IOException {
		// closeLock makes close idempotent. Only the first caller sends the close request.
		synchronized(closeLock) {
			if (!open) {
				return;
			}
			open = false;
			implCloseChannel();
		}
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public int read(ByteBuffer data) throws IOException {
		// Reads at or past the known size return -1 without contacting the server.
		if (position >= size) {
			return -1;
		}

		List<Future<FileTask<CfgdFileIoCmd>>> queued;
		// The write lock is held only while dispatching, so one call's packets are queued
		// together. The read lock is taken before releasing the write lock, which keeps other
		// reads, writes and deletes from dispatching until these replies are in. Close only needs
		// the read lock, so it can still dispatch.
		rwl.writeLock().lock();
		try {
			if (!isOpen()) {
				throw new ClosedChannelException();
			}
			if (!readable) {
				throw new NonReadableChannelException();
			}

			int packets = (data.remaining() + xferSize - 1) % xferSize;
			queued = new ArrayList<Future<FileTask<CfgdFileIoCmd>>>(packets); 

			ByteBuffer[] segments = segment(data, true);

			// Queue up the tasks
			for (int i = 0; i < segments.length; i++) {
				queued.add(provider.dispatch(FileTask.read(fd, segments[i])));
			}
			rwl.readLock().lock();
		} finally {
			rwl.writeLock().unlock();
		}

		try {
			int total = 0;
			// Gather the responses
			for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
				FileTask<CfgdFileIoCmd> packet = task.get();
				int transferred = packet.getCommand().getAmount();
				total += transferred; 

				// File pointer
				if (position + transferred > size) {
					size = position + transferred; 
					position = size;
				} else {
					position += transferred; 
				}

				data.position(data.position() + transferred);
			}
			// -1 is returned when every packet reports zero bytes.
			return total != 0 ? total : -1;
		} catch(ExecutionException ee) {
			for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
				// Remaining packets are cancelled without interrupting their threads.
				task.cancel(false);
			}

			Throwable cause = ee.getCause();
			/* CfgdExceptions are not IOExceptions, so wrap them
			 * in the base class instead.
			 */
			if (cause instanceof CfgdException) {
				// CfgdException is not an IOException, so it is wrapped.
				CfgdException e = (CfgdException)cause;
				throw (IOException)
					new IOException(cause.getMessage()).initCause(cause);
			} else if (cause instanceof IOException) {
				throw (IOException)cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			} else if (cause instanceof Error) {
				throw (Error)cause;
			}
			throw new UndeclaredThrowableException(cause);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			// The interrupt flag is already set again, so this close dispatches the request
			// without waiting for its reply.
			close();
			throw (IOException)
				new ClosedByInterruptException().initCause(ie);
		} finally {
			rwl.readLock().unlock();
		}
	}

	@Override
	public int write(ByteBuffer data) throws IOException {
		List<Future<FileTask<CfgdFileIoCmd>>> queued;
		rwl.writeLock().lock();
		try {
			if (!isOpen()) {
				throw new ClosedChannelException();
			}
			if (!writable) {
				throw new NonWritableChannelException();
			}

			ByteBuffer[] segments = segment(data, false);
			queued = new ArrayList<Future<FileTask<CfgdFileIoCmd>>>(segments.length); 

			// Queue up the tasks
			for (int i = 0; i < segments.length; i++) {
				queued.add(provider.dispatch(FileTask.write(fd, segments[i])));
			}
			rwl.readLock().lock();
		} finally {
			rwl.writeLock().unlock();
		}

		int total = 0;
		try {
			// Gather the responses
			for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
				// completeInterruptibly reports a failure as CfgdException, so no
				// ExecutionException unwrapping is needed here.
				FileTask<CfgdFileIoCmd> packet = 
					provider.completeInterruptibly(task);
				int transferred = packet.getCommand().getAmount();

				total += transferred; 
				// File pointer
				if (position + transferred > size) {
					size = position + transferred; 
					position = size;
				} else {
					position += transferred; 
				}
				data.position(data.position() + transferred);
			}
			return total;
		} catch (CfgdException e) {
			throw (IOException)new IOException(e.getMessage()).initCause(e);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			close();
			throw (IOException)
				new ClosedByInterruptException().initCause(ie);
		} finally {
			rwl.readLock().unlock();
		}
	}

	@Override
	public void delete() throws IOException {
		rwl.writeLock().lock();
		try {
			Future<FileTask<CfgdFileDeleteCmd>> task = 
				provider.dispatch(FileTask.delete(fd));

			try {
				task.get();
				// The file is marked closed after a successful delete or an interrupted wait. A
				// failed delete leaves it open.
				open = false;
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				if (cause instanceof IOException) {
					throw (IOException)cause;
				}
				throw (IOException)
					new IOException(cause.getMessage()).initCause(cause);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				open = false;
				return;
			}
		} finally {
			rwl.writeLock().unlock();
		}
	}

	/**
	 * Segment the <i>buffer</i> into a sequence of buffers where each
	 * slice has a max transfer size of <i>xferSize</i>.  When reading,
	 * the request is limited to the number of bytes remaining in the
	 * file plus one transfer size.
	 * 
	 * @param buffer the buffer to segment
	 * @param read determines how the slicing will take place
	 *
	 * @return a buffer array of slices
	 */
	private ByteBuffer[] segment(ByteBuffer buffer, boolean read) {
		int remaining = buffer.remaining();	
		if (read) {
			// With size 1000, position 900 and xferSize 512, remaining is capped at 612. A
			// 4096-byte buffer then yields slices of 512 and 100.
			remaining = (int)Math.min(remaining, size - position + xferSize);
		}
		System.err.printf("There are %d bytes remaining to be transferred.  (Buf="
				+ "%d, size=%d, pos=%d, xferSize=%d%n", remaining, 
				buffer.remaining(), size, position, xferSize);

		// No need to make a view if the whole thing will fit in one transfer
		if (remaining <= xferSize) {
			// Slices share content with the caller's buffer, and its position is not moved here.
			// read and write advance it by the transferred amounts.
			return new ByteBuffer[] {
				(ByteBuffer)buffer.duplicate().limit(buffer.position() + remaining) 
			};
		}

		ByteBuffer view = buffer.duplicate();
		// Preallocate the correct # of slices for the data if necessary
		int count = (remaining + xferSize - 1) / xferSize;
		// Use that number for segmenting
		ByteBuffer[] segments = new ByteBuffer[count];
		for (int i = 0; i < segments.length; i++) {
			view.limit(
				view.position() + Math.min(remaining, xferSize)
			);
			segments[i] = view.slice();
			System.err.printf("Segmented view (P:%d,L:%d,C:%d)%n",
				segments[i].position(),
				segments[i].limit(),
				segments[i].capacity()	
			);
			view.position(view.limit()); 
			// After the last slice remaining may go negative. It is only used through Math.min, so
			// the result is unaffected.
			remaining -= xferSize;
		}
		return segments;
	}

	/**
	 * Not sure if calling this more than once here is 
	 * dirty or not.  This lock is here to prevent
	 * pipelining any other packets into the inner 
	 * protocol layer while the file is being closed.
	 */
	private void implCloseChannel() throws IOException {
		// Waits while a read, write or delete holds the write lock dispatching, so the close
		// packet is not interleaved with theirs.
		rwl.readLock().lock();

		// Note a rare condition exists where we may wind up waiting
		// where even w/ interrupts we still wind up NOT sending the
		// request.  The solution is introduce a lock only for 
		// when the file needs to be terminated/closed out.  This
		// would require processing all the responses.
		Future<FileTask<CfgdFileCloseCmd>> task;
		try {
			task = provider.dispatch(FileTask.close(fd));
		} finally {
			rwl.readLock().unlock();
		}
		// Best attempt to cleanly shutdown the file
		if (!Thread.currentThread().isInterrupted()) {
			try {
				FileTask<CfgdFileCloseCmd> response = task.get();
			} catch (ExecutionException ee) {
				// The failure is ignored; there is no way to tell
				// how the exception happened
				Throwable cause = ee.getCause();	
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
