/*
 * Builds one hardware ioctl as a byte buffer in native byte order: a 64-byte header followed by
 * the payload of the chosen function. The header holds version 0 at byte 0, the function code at
 * byte 1 and the payload length as an int at byte 4. The payload view is handed to the struct
 * wrappers, so they decode whatever execute wrote into the shared backing array.
 */
package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HwHbaIoctl implements IoctlProvider.HwIoctl
{
	public static enum Function
	{
		/**
		 * The payload size sets the buffer size: GET_ADAP_ADDR gives 64 + 260 = 324 bytes.
		 */
		GET_ADAP_INFO((byte)0x00, HwiHbaGetAdapInfo.SIZE),
		GET_ADAP_ADDR((byte)0x01, HwiHbaGetAdapAddr.SIZE);
		
		private final byte code;
		private final int size;
		
		Function(byte code, int size)
		{
			this.code = code;
			this.size = size;
		}
		
		public byte getCode()
		{
			return code;
		}
		
		public int getPayloadSize()
		{
			return size;
		}
	}

	/** The payload follows a 64-byte header. */
	private static final int DATA_OFFSET = 64;

	private final ByteBuffer ioctl;
	private final ByteBuffer data;
	private final Function function;

	protected HwHbaIoctl(final Function function)
	{
		this.function = function;
		final int length = function.getPayloadSize();

		ioctl = ByteBuffer.allocate(DATA_OFFSET + length).order(ByteOrder.nativeOrder());
		ioctl.put(0, (byte) 0);
		ioctl.put(1, function.getCode());
		ioctl.putInt(4, length);

		ioctl.position(DATA_OFFSET);
		// A slice starts in big-endian order whatever its source uses, so the order is set again.
		// Position is then reset to 0 so that getBytes copies start at the header.
		data = ioctl.slice().order(ByteOrder.nativeOrder());
		ioctl.position(0);
	}

	public byte getVersion()
	{
		return ioctl.get(0);
	}

	public int getCmdStatus()
	{
		return ioctl.get(2);
	}

	@Override
	public int getStructLength()
	{
		// Built from the length stored in the header, for example 64 + 512 = 576 for
		// GET_ADAP_INFO.
		return DATA_OFFSET + ioctl.getInt(4);
	}
	
	@Override
	public int getCapacity()
	{
		return ioctl.capacity();
	}

	@Override
	public ByteBuffer getBytes()
	{
		// The copy shares content with this buffer but has its own position and limit.
		return ioctl.duplicate();
	}

	@Override
	public int getDriverError()
	{
		return 0;
	}

	@Override
	public void verify() throws IOException
	{
	}
	
	public HwiHbaGetAdapInfo getAdapterInfo()
	{
		if (function != Function.GET_ADAP_INFO)
		{
			throw new IllegalStateException("Unexpected: " + function);
		}
		
		return new HwiHbaGetAdapInfo(data);
	}
	
	public HwiHbaGetAdapAddr getAdapterAddr()
	{
		if (function != Function.GET_ADAP_ADDR)
		{
			throw new IllegalStateException("Unexpected: " + function);
		}
		
		return new HwiHbaGetAdapAddr(data);
	}
}
