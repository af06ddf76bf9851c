package com.norlazo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The one shared pipe for decoded PCM: the stream decoder writes 16-bit little-endian stereo
 * samples into it and the audio track feeder reads them out. One writer and one reader.
 * A write waits while the ring is full and a read waits while it is empty; a waiting read or
 * write ends with an InterruptedIOException when its thread is interrupted.
 */
public class CircularByteBuffer {
	/**
	 * With 16-bit stereo at 44100 frames a second (176400 bytes/s), the 1048576 bytes hold about
	 * 5.9 seconds.
	 */
	static final int SIZE = 1024 * 1024;

	private static CircularByteBuffer instance = null;

	private final byte[] buffer = new byte[SIZE];
	private int readPos = 0;
	/**
	 * The write position is derived as readPos + available, so available runs from 0 to SIZE and
	 * full and empty stay distinct.
	 */
	private int available = 0;

	private final InputStream inputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			if (read(one, 0, 1) <= 0)
				return -1;
			// Masks the byte to 0..255, since Java bytes are signed and InputStream.read must not
			// return a negative byte.
			return one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Never reports end of stream. A reader blocks until bytes arrive or its thread is
			// interrupted.
			return take(b, off, len);
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			put(b, off, len);
		}
	};

	private CircularByteBuffer() {
	}

	/**
	 * Synchronized so two threads asking at once get the same instance.
	 */
	public static synchronized CircularByteBuffer getInstance() {
		if (instance == null)
			instance = new CircularByteBuffer();
		return instance;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Drops everything not yet read, so a stopped stream's samples never reach the next one.
	 */
	public synchronized void clear() {
		readPos = 0;
		available = 0;
		// Wakes a writer blocked on a full ring.
		notifyAll();
	}

	// Copies out up to len bytes once at least one is there.
	private synchronized int take(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns at once, as InputStream requires, instead of waiting for
		// data.
		if (len == 0)
			return 0;
		while (available == 0) {
			waitForChange();
		}
		int num = Math.min(len, available);
		// If readPos = SIZE - 10 and num = 30, then 10 bytes come from the end, 20 from the start,
		// and readPos becomes 20.
		int first = Math.min(num, SIZE - readPos);
		System.arraycopy(buffer, readPos, b, off, first);
		System.arraycopy(buffer, 0, b, off + first, num - first);
		readPos = (readPos + num) % SIZE;
		available -= num;
		// Wakes a writer waiting for room.
		notifyAll();
		return num;
	}

	// Copies in all len bytes, waiting for room as often as needed.
	private synchronized void put(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			while (available == SIZE) {
				waitForChange();
			}
			int writePos = (readPos + available) % SIZE;
			// Writes at most the free room and then loops. put returns only once all len bytes are
			// in.
			int num = Math.min(len, SIZE - available);
			int first = Math.min(num, SIZE - writePos);
			System.arraycopy(b, off, buffer, writePos, first);
			System.arraycopy(b, off + first, buffer, 0, num - first);
			available += num;
			off += num;
			len -= num;
			// Wakes the reader after each chunk, so it can drain the ring while this write waits
			// for more room.
			notifyAll();
		}
	}

	private void waitForChange() throws IOException {
		try {
			// wait releases the monitor, and callers re-check their condition on waking because
			// clear or the other side may have changed it.
			wait();
		} catch (InterruptedException e) {
			// Bytes a write copied before the interrupt stay in the ring.
			throw new InterruptedIOException("Interrupted while waiting on the PCM buffer");
		}
	}
}
