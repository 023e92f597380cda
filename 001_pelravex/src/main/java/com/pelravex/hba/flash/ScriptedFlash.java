package com.pelravex.hba.flash;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.system.device.FlashException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The flash driver for writing an ATTO flash script.
 */
public class ScriptedFlash extends AbstractFlash {

	private final IoctlProvider provider;
	private final FmapiFlash fmapi;

	/** A cancel command */
	private static final FsHwIoctl CANCEL;

	static {
		// CANCEL is a 32-byte ioctl built from command 0 of a blank script. Its command code is
		// 0x05, the byte toString maps to "Cancel", and it carries no data because its image
		// offset is zero.
		FsImage image = new FsImage(new byte[0x20]);
		image.data.put(16, (byte)0x05);
		CANCEL = new FsHwIoctl(image.getCommand(0));
	}

	/**
	 * Constructs an instance of this class with the IOCTL provider and the
	 * compatible ID.
	 * @param provider The IOCTL provider that executes the flash script.
	 * This must not be null.
	 * @param compatibleID The unique identifier for the adapter.  Each
	 * adapter has a unique compatible ID.
	 * @throws NullPointerException if the provider is null.
	 */
	public ScriptedFlash(IoctlProvider provider, String compatibleID) {
		super(compatibleID);
		if(provider == null) throw new NullPointerException();
		this.provider = provider;
		// Creating the FMAPI driver probes the adapter's header at once. Reads, the version and
		// the final image write all go through it.
		this.fmapi = new FmapiFlash(provider, compatibleID);
	}

	public boolean isAccessible() {
		// We ask the provider about ourself.
		return provider.isAccessible();
	}

	public String getVersion() {
		return fmapi.getVersion();
	}

	@Override
	protected FlashData readFlash() throws FlashException {
		// Reading is done through the FMAPI interface
		return fmapi.readFlash();
	}

	@Override
	void checkExtracted(FlashData data) throws FlashException {
		// Check to make sure that it's a script image.
		if(data.getType() != FlashData.TYPE_SCRIPT) {
			throw new FlashException("The flash image is not compatible with this driver or application");
		}
	}

	/**
	 * Executes the flash script commands and then writes the image through
	 * the FMAPI interface.  The script is cancelled if a command fails.
	 * @param data The data to flash onto the driver.
	 */
	@Override
	void write(FlashData data) throws IOException {
		byte[] script = data.getScript();

		FsImage image = new FsImage(script);
		FsHwIoctl[] commands = new FsHwIoctl[image.getCommandCount()];
		// The lock size starts at the total length in the image header (bytes 4..7) and grows to
		// the largest command, so one lock covers the whole sequence.
		int size = new FmapiFlash.FlashImage(data.getFlash()).getLength();
		// Create the commands
		for(int i = 0; i < image.getCommandCount(); i++) {
			final FsImage.Command command = image.getCommand(i);
			if(!command.isWithinImage()) {
				throw new IOException("The flash script is malformed");
			}
			commands[i] = new FsHwIoctl(command);
			// The driver compares the length of buffer with the reported sizes
			// of the data written
			size = Math.max(commands[i].getStructLength(), size);
		}

		// Declare the success flag
		boolean success = false;

		provider.lock(size);
		try {
			for(int i = 0; i < commands.length; i++) {
				provider.execute(commands[i]);
			}
			// success is set before fmapi.write, so CANCEL is sent only when a script command
			// fails, not when the image write does.
			success = true;
			fmapi.write(data);
		} finally {
			try {
				// If there was another error before this, then don't replace it
				if(!success) provider.execute(CANCEL);
			} catch(IOException ioe) {
				// Cancelling isn't a big deal, just print it.  It's just good practice.
				System.err.println("WARNING: Unable to cancel flash script.  "
						+ ioe.getMessage());
			} finally {
				// In its own finally so the provider is unlocked even if cancelling throws.
				provider.unlock();
			}
		}
	}

	private static class FsImage {

		private final ByteBuffer data;

		FsImage(byte[] data) {
			this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		}

		public int getVersion() {
			return data.get(0)&0xFF;
		}

		public int getCommandCount() {
			return data.get(2)&0xFF;
		}

		public byte getAdapterType() {
			return data.get(3);
		}

		public byte getDriverVer() {
			return data.get(4);
		}

		public Command getCommand(int cmd) {
			return new Command(cmd);
		}

		private class Command {

			private int LENGTH = 16;

			private final int offset;

			Command(int cmd) {
				// Command i starts at 16 + 16*i, so command 2 starts at 48. The count is a single
				// byte, at most 255.
				this.offset = cmd*LENGTH + 16;
			}

			public FsImage getImage() {
				return FsImage.this;
			}

			private boolean isWithinImage() {
				final int capacity = data.capacity();
				// Comparing against capacity minus the length keeps offset plus length from
				// overflowing int.
				if(offset < 0 || offset > capacity - LENGTH) return false;
				final int len = getDataLength();
				if(len < 0) return false;
				if(len == 0) return true;
				final int imageOffset = getImageOffset();
				return imageOffset >= 0 && imageOffset <= capacity - len;
			}

			public int getDataLength() {
				// A command without a positive image offset has no data, whatever its length field
				// says.
				return getImageOffset() > 0
						? data.getInt(offset + 8) : 0;
			}

			public int getImageOffset() {
				return data.getInt(offset + 12);
			}

			/**
			 * Copies the header of the command.
			 * @param dest The destination of the copy.
			 * @param destPos The position in the destination buffer to write.
			 */
			public void copyHeader(byte[] dest, int destPos) {
				System.arraycopy(data.array(), offset, dest, destPos, LENGTH);
			}

			/**
			 * Copies the data (firmware, NVRAM, etc) part of the command
			 * and returns the length that was copied.
			 * @param dest The destination of the copy.
			 * @param destPos The position in the destination buffer to write.
			 */
			public int copyData(byte[] dest, int destPos) {
				int len = getDataLength();
				if(len > 0) {
					System.arraycopy(data.array(), getImageOffset(), dest, destPos, len);
				}
				return len;
			}

		}

	}

	private static class FsHwIoctl implements IoctlProvider.HwIoctl {

		/*
		 * The first 16 bytes of the HW_IOCTL_s struct is independent of
		 * the hardware command.  The command header and the command data
		 * are copied after it.
		 */
		private static final int BASE_LENGTH = 16;

		private final ByteBuffer data;

		/**
		 * The structure is a 16-byte base holding version 0 and the script's adapter type and
		 * driver version, then the command header at 16 and its data from 32. A command with 100
		 * data bytes makes a 132-byte structure.
		 */
		FsHwIoctl(FsImage.Command cmd) {
			byte[] data = new byte[BASE_LENGTH + cmd.LENGTH
			                       + cmd.getDataLength()];
			this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			// Set the version, the adapter type and the driver version
			this.data.put(0, (byte)0);
			this.data.put(3, cmd.getImage().getAdapterType());
			this.data.put(4, cmd.getImage().getDriverVer());
			// Copy the command header
			cmd.copyHeader(data, 16);
			// Copy the components data (image, data, etc)
			cmd.copyData(data, 16*2);
		}

		public int getStructLength() {
			return data.array().length;
		}

		public int getCapacity() {
			return data.capacity();
		}

		public ByteBuffer getBytes() {
			return data;
		}

		public int getCmdStatus() {
			return data.get(1) & 0xFF;
		}

		/**
		 * Results reach callers only through getCmdStatus (byte 1) and getDriverError (byte 2).
		 */
		@Override
		public void verify() throws IOException {
		}

		public int getDriverError() {
			return data.get(2) & 0xFF;
		}

		public static String toString(FsHwIoctl cmd) {
			switch(cmd.data.get(16)&0xFF) {
				case 0x00: return "Erase";
				case 0x01: return "Read";
				case 0x02: return "BeginW";
				case 0x03: return "Write";
				case 0x04: return "Commit";
				case 0x05: return "Cancel";
				default: return Integer.toHexString(cmd.data.get(16)&0xFF);
			}
		}

	}

}
