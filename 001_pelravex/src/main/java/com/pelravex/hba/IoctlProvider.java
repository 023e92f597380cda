package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Carries HwIoctl buffers to the driver.
 */
public interface IoctlProvider
{
	public static interface HwIoctl
	{
		/**
		 * Returns the length get the data structure (header + payload)
		 * 
		 * @return the ioctl length
		 */
		public int getStructLength();

		/**
		 * Returns the data structure capacity in bytes.
		 * 
		 * @return the ioctl capacity
		 */
		public int getCapacity();

		/**
		 * @return the ioctl byte buffer
		 */
		public ByteBuffer getBytes();

		/**
		 * Returns the status of a command
		 * 
		 * @return the command status
		 */
		public int getCmdStatus();

		public void verify() throws IOException;

		public int getDriverError();

	}

	public void execute(HwIoctl ioctl) throws IOException;

	/**
	 * Called before execute with the needed length. FastFrm pairs it with unlock in a finally
	 * block.
	 */
	public void lock(int capacity) throws IOException;

	public void unlock();

	public boolean isLocked();

	public boolean isAccessible();
}
