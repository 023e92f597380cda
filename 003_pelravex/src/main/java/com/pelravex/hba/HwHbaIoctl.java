/*
 * Builds a native-order ioctl request: a 64-byte header carrying version, sub-function code,
 * status and payload size, followed by a payload area sized by the Function. The constructor fills
 * the header and keeps a slice over the payload. getBytes and getStructLength tell the transport
 * how many bytes to send, and after execution getAdapterInfo or getAdapterAddr read the reply
 * through that shared slice.
 */
package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HwHbaIoctl implements IoctlProvider.HwIoctl {
	private static final int DATA_OFFSET = 4 * 16; // Header is 64 bytes

	private final ByteBuffer ioctl;
	private final ByteBuffer data;
	private final Function function;

	public enum Function {
		/**
		 * Each entry gives the sub-function code, the payload size and how many payload bytes are
		 * input: GET_ADAP_INFO sends only the header, GET_ADAP_ADDR the header plus 2 bytes.
		 */
		GET_ADAP_INFO((byte) 0, HwiHbaGetAdapInfo.SIZE, 0), GET_ADAP_ADDR((byte) 1, 260, 2);

		private final byte code;
		private final int size;
		private final int input;

		private Function(byte code, int size, int input) {
			this.code = code;
			this.size = size;
			this.input = input;
		}

		public byte getCode() {
			return this.code;
		}

		public int getPayloadSize() {
			return this.size;
		}

		public int getInputSize() {
			return this.input;
		}
	}

	protected HwHbaIoctl(Function function) {
		this.function = function;

		int length = function.getPayloadSize();
		// For GET_ADAP_INFO this allocates 64 + 512 = 576 bytes.
		this.ioctl = ByteBuffer.allocate(DATA_OFFSET + length).order(ByteOrder.nativeOrder());
		this.ioctl.put(0, (byte) 0); // version
		this.ioctl.put(1, function.getCode()); // sub-function
		this.ioctl.putInt(4, length); // payload size

		// Setup the data buffers
		this.ioctl.position(DATA_OFFSET);
		// The slice shares content with ioctl, so reply bytes written into ioctl show in data; a
		// slice starts big-endian, hence the native order is set again.
		this.data = this.ioctl.slice().order(ByteOrder.nativeOrder());
		this.ioctl.position(0);
	}

	public byte getVersion() {
		return this.ioctl.get(0);
	}

	public int getCmdStatus() {
		return this.ioctl.get(2);
	}

	public int getStructLength() {
		return this.ioctl.getInt(4) + DATA_OFFSET;
	}

	public int getCapacity() {
		return this.ioctl.capacity();
	}

	public ByteBuffer getBytes() {
		// The duplicate shares content but has its own limit: 64 plus the input size, e.g. 66 for
		// GET_ADAP_ADDR.
		ByteBuffer copy = this.ioctl.duplicate();
		copy.limit(DATA_OFFSET + function.getInputSize());
		return copy;
	}

	public int getDriverError() {
		return 0;
	}

	public void verify() throws IOException {
	}

	public HwiHbaGetAdapInfo getAdapterInfo() {
		if (this.function != Function.GET_ADAP_INFO)
			throw new IllegalStateException("Unexpected: " + this.function);

		return new HwiHbaGetAdapInfo(data);
	}

	public HwiHbaGetAdapAddr getAdapterAddr() {
		if (this.function != Function.GET_ADAP_ADDR)
			throw new IllegalStateException("Unexpected: " + this.function);

		return new HwiHbaGetAdapAddr(data);
	}
}
