package com.pelravex.hba.flash;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.system.device.FlashException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Flash driver for the ATTO Flash Module API.
 */
public class FmapiFlash extends AbstractFlash {

	/**
	 * The highest allowed API version
	 */
	private static final int API_VERSION_MAX = 1;

	/**
	 * The IOCTL interface version.
	 */
	public static final int API_VERSION_0 = 0;
	/**
	 * FMAPI update for Thunderbolt capable cards.
	 */
	public static final int API_VERSION_1 = 1;

	/**
	 * Every read, write and serialization synchronizes on this bridge, so it is also the lock that
	 * guards the cached header, length and version.
	 */
	private final ProviderBridge spi;
	/** A reference to the last flash header */
	protected final FlashImage header;
	/** The firmware version */
	protected String version;

	/**
	 * The total image length read from bytes 4..7 of the probed header. Zero means probing failed,
	 * and readFlash then refuses to run.
	 */
	protected int length;

	public FmapiFlash(SPI spi, String compatibleID) {
		this(spi, compatibleID, API_VERSION_MAX);
	}

	/**
	 * Adapts an SPI driver. Its lock and unlock do nothing, and a read wraps the image's backing
	 * array in a FlashData handed to the SPI.
	 */
	public FmapiFlash(final SPI spi, final String compatibleID, int maxVersion) {
		this(new ProviderBridge() {

			@Override
			public void readFlash(FmapiFlash flash, FmapiFlash.FlashImage image)
					throws IOException {
				spi.readFlash(flash, new FlashData(compatibleID,
						flash.os, image.buffer.array(), flash.version));
			}

			@Override
			public void writeFlash(FmapiFlash flash, FlashData data)
					throws IOException {
				spi.writeFlash(flash, data);
			}

			@Override
			public boolean isAccessible() {
				return spi.isAccessible();
			}

			@Override
			public void lock(int size) throws IOException {
			}

			@Override
			public void unlock() {
			}

		}, compatibleID, maxVersion);
		// Obtain the firmware version
		try {
			// The version is fetched separately on OS X only when the header gave none.
			// buildVersionString returns null there unless the BIOS, Mac, config and EFI versions
			// agree. A failure leaves the version null.
			if(os.isMacOSX() && version == null) {
				version = spi.GetVersion();
			}
		} catch(IOException ioe) { ioe.printStackTrace(); }
	}

	public FmapiFlash(IoctlProvider provider, String compatibleID) {
		this(provider, compatibleID, API_VERSION_MAX);
	}

	/**
	 * Adapts an IoctlProvider. The FlashImage itself is the ioctl structure, and verify() turns
	 * any non-success status left in it into an exception after each execute.
	 */
	FmapiFlash(final IoctlProvider provider, final String compatibleID, int maxVersion) {
		this(new ProviderBridge() {

			@Override
			public void readFlash(FmapiFlash flash, FmapiFlash.FlashImage image)
					throws IOException {
				provider.execute(image);
				image.verify();
			}

			@Override
			public void writeFlash(FmapiFlash flash, FlashData data)
					throws IOException {
				// Built over data.getFlash() so that verify() reads the status the driver returned
				// for this write.
				final FmapiFlash.FlashImage image
						= new FmapiFlash.FlashImage(data.getFlash());
				provider.execute(image);
				image.verify();
			}

			@Override
			public boolean isAccessible() {
				return provider.isAccessible();
			}

			@Override
			public void lock(int size) throws IOException {
				provider.lock(size);
			}

			@Override
			public void unlock() {
				// Guarded so unlock is harmless when lock itself failed, since the constructor
				// calls it from a finally block.
				if(provider.isLocked()) provider.unlock();
			}

			
		}, compatibleID, maxVersion);		
	}

	/**
	 * Probes the NVRAM header from maxVersion down to 0. Only an FI_STAT_IMG_VER failure moves on
	 * to the next lower version. Any other failure, or running out of versions, leaves length at
	 * 0.
	 */
	private FmapiFlash(ProviderBridge spi, String compatibleID, int maxVersion) {
		super(compatibleID);
		this.spi = spi;
		FlashImage header = null;
		try {
			// The maxVersion header is the largest one tried (2176 bytes for version 1, 2160 for
			// version 0), so a single lock covers every probe. A maxVersion above 1 throws
			// IllegalArgumentException out of the constructor.
			spi.lock(FlashImage.getHeaderLength(maxVersion));
			// Get the firmware length from the NVRAM header
			for(byte ver = (byte)maxVersion; ver >= 0; ver--) {
				header = FlashImage.create(ver);
				try {
					spi.readFlash(this, header);
					// If the exception isn't thrown, then we don't need to try again.
					ver = -1;
					length = header.getLength();
					version = buildVersionString(header);
				} catch(IOException ioe) {
					// If it's not the version that's incompatible
					if(header.getStatus() != FlashImage.FI_STAT_IMG_VER) {
						ioe.printStackTrace();
						length = 0;
						break;
					}
				}
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
			length = 0;
		} finally {
			spi.unlock();
		}
		// Holds the last image tried, even when its read failed. It is null if lock failed before
		// any image was created. readFlash copies it into the start of every read.
		this.header = header;
	}

	public boolean isAccessible() {
		return spi.isAccessible();
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Builds a read request of the full image length whose leading bytes are the cached header.
	 * length must be at least the header length or the copy throws.
	 */
	@Override
	protected FlashData readFlash() throws FlashException {
		// Synchronize to prevent write during read
		synchronized(spi) {
			if(length == 0) {
				throw new FlashException("Unable to determine the flash length");
			}
			// Allocate the image
			final byte[] data = new byte[length];
			FlashData flash = new FlashData(compatibleID, os, data, version);
			// The header should be cached
			final byte[] hdr = header.buffer.array();
			// setAction comes before the copy so the request carries FI_ACT_UP instead of the
			// FI_ACT_UPSZ the header was probed with. The cached header keeps FI_ACT_UP
			// afterwards.
			header.setAction(FlashImage.FI_ACT_UP);
			System.arraycopy(hdr, 0, data, 0, hdr.length);

			try {
				spi.readFlash(this, new FlashImage(data));
			} catch(IOException ioe) {
				throw new FlashException(ioe.getMessage(), ioe);
			}

			return flash;
		}
	}

	@Override
	void write(FlashData data) throws IOException {

		byte[] buffer = data.getFlash();
		final FlashImage image = new FlashImage(buffer);
		// image wraps the array returned by data.getFlash() and supplies the new length and
		// version once the write succeeds.
		image.setAction(FlashImage.FI_ACT_DOWN);

		synchronized(spi) {

			// If writeFlash throws, nothing below runs, so the cached header, length and version
			// keep describing the previous image, unless the download succeeded with the NVRAM
			// reset to default, which is reported after the cache is updated.
			FlashInfoException info = null;
			try {
				spi.writeFlash(this, data);
			} catch(FlashInfoException fie) {
				if(image.getStatus() != FlashImage.FI_STAT_SUCCESS) throw fie;
				info = fie;
			}
			// If it was successful then, cache the header
			final byte[] hdr = header.buffer.array();
			// Only the first header-length bytes of the new image are cached, so the header size
			// probed at construction stays fixed.
			System.arraycopy(buffer, 0, hdr, 0, hdr.length);
			// Update the length
			length = image.getLength();
			// Update the firmware version
			String v = buildVersionString(image);
			// Don't update if we're on OS X, since we have to do it via a seperate call.
			if(!os.isMacOSX() || v != null) {
				this.version = v;
			}
			if(info != null) throw info;
		}

	}

	@Override
	void checkExtracted(FlashData data) throws FlashException {
		if(data.getType() != FlashData.TYPE_FMAPI) {
			throw new FlashException("The flash image is not compatible with this driver or application");
		}
	}

	@Override
	protected void verify(byte[] data) throws FlashException {
		new FlashImage(data).verify();
	}

	/**
	 * Serializes under the same lock as reads and writes so the fields are never captured halfway
	 * through an update.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		synchronized(spi) {
			oos.defaultWriteObject();
		}
	}

	/**
	 * Gives a long-form date only when the BIOS, Mac, config and EFI components all exist and
	 * carry the same version. EFI is component 5, which getComponent returns only for
	 * six-component images, so a version-0 header never yields a date.
	 */
	private String buildVersionString(final FlashImage header) {
		/*
		 * @n String representing the BIOS build date [YY.MM.DD]
		 * @n String representing the MAC build date [YY.MM.DD]
		 * @n String representing the CFG build date [YY.MM.DD]
		 * @n String representing the EFI build date [YY.MM.DD]
		 */
		FlashImage.Component
			bios = header.getComponent(FlashImage.Component.CH_IT_BIOS),
			mac = header.getComponent(FlashImage.Component.CH_IT_MAC),
			cfg = header.getComponent(FlashImage.Component.CH_IT_CFG),
			efi = header.getComponent(FlashImage.Component.CH_IT_EFI);
		// Make sure all of them exist
		if(bios != null && mac != null && cfg != null && efi != null) {
			// The version packs the year in bits 0..15, the day in bits 16..23 and a 1-based month
			// in bits 24..31. A top byte of 12, for example, becomes Calendar month 11.
			int v = bios.getVersion();
			// Make sure all of them are equal
			if(v == mac.getVersion() && v == cfg.getVersion() && v == efi.getVersion()) {
				// Reverse the bytes YY.M.D to D.M.YY
				int year = v&0xFFFF, day  = (v >>>= 16)&0xFF, month = ((v >>>= 8)&0xFF) - 1;
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				// The time-of-day fields keep the current time, but only the date is formatted.
				return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
			}
		}
		// If we're not on OS X
		if(!os.isMacOSX()) {
			final FlashImage.Component c = header.getComponent(FlashImage.Component.CH_IT_BIOS);
			return c != null ? c.getVersionString() : null;
		}
		return null;
	}

	/**
	 * Defines a flash image.  The offsets are from the FMAPI spec.
	 */
	protected static class FlashImage implements IoctlProvider.HwIoctl {

		/**
		 * Little-endian view of the ioctl structure. Version is at byte 0, status at 1, action at
		 * 3, total length at 4..7, driver error at 10..11 and flags at 12..13. The 16-byte
		 * component entries start at byte 32.
		 */
		private final ByteBuffer buffer;

		// Actions									// Hex value
		public static final byte FI_ACT_DOWN = 0;   /// Flash Download           00
		public static final byte FI_ACT_UP = 1;     /// Flash Upload             01
		public static final byte FI_ACT_UPSZ = 2;   /// Flash Upload Size        02
		public static final byte FI_ACT_DOWN1 = -128;/// Flash Download Phase 1  80

		// Status
		protected static final byte FI_STAT_SUCCESS = 0x00; /// success
		protected static final byte FI_STAT_FAILED = 0X01;  /// fail
		protected static final byte FI_STAT_REBOOT = 0X02;  /// reboot success
		protected static final byte FI_STAT_ADAPTYP = 0X03; /// img not valid for adapter
		protected static final byte FI_STAT_INVALID = 0X04; /// invalid action/flags field
		protected static final byte FI_STAT_CHKSUM = 0X05;  /// checksum failure
		protected static final byte FI_STAT_LENGTH = 0X06;  /// invalid length
		protected static final byte FI_STAT_UNKNOWN = 0X07; /// unknown error
		protected static final byte FI_STAT_IMG_VER = 0x08; /// invalid image version
		protected static final byte FI_STAT_BUSY = 0x09;    /// endpt in use
		protected static final byte FI_STAT_DUAL = 0x0A;    /// other chnl not found
		protected static final byte FI_STAT_MISSING = 0x0B; /// img is missing comp
		protected static final byte FI_STAT_DIAG = 0x0C;    /// in degraded mode
		protected static final byte FI_STAT_ERASE = 0x0D;   /// diag mode erase error
		protected static final byte FI_STAT_FLASH = 0x0E;   /// diag mode flash error
		protected static final byte FI_STAT_UNAVAIL = 0x0F; /// flash not avail

		// Flags
		protected static final short FI_FLG_NVR_DEF = 0x1;	/// Reset NVRAM to default

		/// The maximum number of components that the interface can process.
		private final int maxComponents;

		/**
		 * A header-only probe. The version byte is written first because maxComponents is derived
		 * from it.
		 */
		private FlashImage(byte version, int length) {
			this.buffer = ByteBuffer.wrap(new byte[length])
					.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(0, version);
			setAction(FI_ACT_UPSZ);
			this.maxComponents = getMaxComponents(this);
		}

		/**
		 * Version 1 is 16 bytes longer than version 0. Any other version throws
		 * IllegalArgumentException.
		 */
		static int getHeaderLength(int version) {
			switch(version) {
				case 0: return 2160;
				case 1: return 2160 + 16;
				default: throw new IllegalArgumentException("Unsupported version: " + version);
			}
		}

		static FlashImage create(byte version) {
			return new FlashImage(version, getHeaderLength(version));
		}

		public FlashImage(byte[] data) {
			this.buffer = ByteBuffer.wrap(
					data
			).order(ByteOrder.LITTLE_ENDIAN);
			this.maxComponents = getMaxComponents(this);
		}

		/**
		 * Unrecognized versions are treated like version 1, with six components.
		 */
		private static int getMaxComponents(FlashImage image) {
			switch(image.getVersion()) {
				case 0: return 5;
				case 1: return 6;
				default: return 6;
			}
		}

		@Override
		public int getDriverError() {
			// We're not processing the cmd, so the code should be zero
			// The IOCTL processor should handle the errors from the
			// driver as it doesn't matter what the content is and getStatus()
			// will produce the proper  user message
			return 0;
		}

		@Override
		public int getCmdStatus() {
			return 0;
		}

		@Override
		public ByteBuffer getBytes() {
			return buffer;
		}

		/**
		 * Returns the length of this structure.  This is the total length
		 * needed for the flash image.  For version 0, the header length is
		 * 2160 and for version 1, the header length is 2176.
		 * @return The length of this structure.
		 */
		public int getStructLength() {
			// The ioctl() method requires the length of the actual structure.
			// The NVR size is reported at byte [4 - 8] and includes the header
			// length and the length of the flash image if available.
			int reported = getAction() == FlashImage.FI_ACT_UPSZ
					? getHeaderLength(buffer.get(0)) : getLength();
			return Math.min(reported, buffer.capacity());
		}

		/**
		 * Returns the capacity of the buffer.
		 */
		public int getCapacity() {
			return buffer.capacity();
		}

		/**
		 * A number identifying the version of the flash image.
		 * @return The version.
		 */
		public byte getVersion() {
			return buffer.get(0);
		}

		/**
		 * A number identifying the status of last flash operation.  Zero
		 * indicates a successful flash image download or upload operation.
		 * A non-zero value indicates an error.
		 * @return Zero for a successful download or upload or a non-zero value
		 * for error codes.
		 */
		public byte getStatus() {
			return buffer.get(1);
		}

		public int getLength() {
			return buffer.getInt(4);
		}

		/**
		 * Sets the action code giving the field.  An action must be set
		 * before the image can be sent to the driver. Valid values are:
		 * <ul><li>FI_ACT_DOWN</li>
		 * <li>FI_ACT_UP</li>
		 * <li>FI_ACT_UPSZ</li></ul>
		 * @param action The action code.
		 */
		public void setAction(byte action) {
			buffer.put(3, action);
		}

		protected byte getAction() {
			return buffer.get(3);
		}

		protected short getFlags() {
			return buffer.getShort(12);
		}

		/**
		 * Entries are 16 bytes from offset 32, so type 2 sits at 64. Types outside
		 * 0..maxComponents-1 give null. Each call creates a new Component that caches its version
		 * string from the current bytes.
		 */
		public Component getComponent(byte type) {
			if(type < 0 || type >= maxComponents) return null;
			Component c = new Component(32 + type*16);
			return c;
		}

		/**
		 * Checks to see if the operation was successful.  If it is not, an
		 * exception is thrown with the cause.  This method does nothing if
		 * the operation was successful.
		 */
		public void verify() throws FlashException {
			// Success with the NVRAM-default flag and FI_STAT_REBOOT throw FlashInfoException,
			// while plain success returns. Every other status throws FlashException, and the
			// constructor's probe relies on that to detect FI_STAT_IMG_VER.
			String msg = null;

			switch(this.getStatus()) {
				case FlashImage.FI_STAT_SUCCESS:	// 0
					if ((getFlags() & FlashImage.FI_FLG_NVR_DEF) == FlashImage.FI_FLG_NVR_DEF) {
						final String suffix = "Updated successfully, but the NVRAM was reset to default";
						throw new FlashInfoException(suffix);
					}
                    return;
				case FlashImage.FI_STAT_REBOOT:		// 2
					msg = "The card has been prepared for firmware updating, but "
						+ "the machine must be rebooted for the changes to take "
						+ "effect.  You need to repeat this process after "
						+ "rebooting to actually update the firmware";
					throw new FlashInfoException(msg);
				// Adapter type invalid
				case FlashImage.FI_STAT_ADAPTYP:	// 3
					msg = new String("The firmware cannot be used with this adapter");
					break;
				// Invalid action or flag
				case FlashImage.FI_STAT_INVALID:	// 4
					msg = "The action (0x" + Integer.toHexString(getAction())
							+ ") or flags (0x" + Integer.toHexString(getFlags()) + ") field is invalid";
					break;
				// Checksum error
				case FlashImage.FI_STAT_CHKSUM:		// 5
					msg = "The checksum in the firmware is incorrect";
					break;
				// Invalid length
				case FlashImage.FI_STAT_LENGTH:		// 6
					msg = "The length of the firmware is incorrect";
					break;
				// Failure: report the driver error if there is one
				case FlashImage.FI_STAT_FAILED:		// 1
				{
					// The driver error is the unsigned 16-bit value at bytes 10..11.
					final int err = buffer.getShort(10) & 0xFFFF;
					if(err != 0) {
						throw new FlashException("A driver error occurred (code 0x"
								+ Integer.toHexString(err) + ")");
					}
				}
				// Without a driver error, check the components as for an unknown error
				// Unknown error (don't trust IOControl error here)
				case FlashImage.FI_STAT_UNKNOWN:	// 7
					// Pending, retry and success count as no error. The first component with any
					// other status, including CH_STAT_INVALID, is named in the exception. Statuses
					// are sign-extended bytes, so CH_STAT_PENDING compares as -1.
					for(int i = 0; i < maxComponents; i++) {
						final FlashImage.Component comp = getComponent((byte)i);
						final int status = (int)comp.getStatus();
						// If there was an error, notify the user which component failed to update
						if(status != FlashImage.Component.CH_STAT_PENDING && // -1
								status != FlashImage.Component.CH_STAT_RETRY && // 2
								status != FlashImage.Component.CH_STAT_SUCCESS) {
							throw new FlashException(
								  "An error occurred processing the " + comp.getName()
								+ " component  (code " + status + ")");
						}
					}
					// If we got here, none of the above errors occurred.
					msg = "The driver failed the operation (code "
							+ this.getStatus() + ")";
					break;
				case FlashImage.FI_STAT_IMG_VER:	// 8
					msg = "The selected version of firmware is not supported "
						+ "by this driver";
					break;
				case FlashImage.FI_STAT_BUSY:		// 9
					msg = "There are not enough system resources to update "
						+ "the firmware";
					break;
				// Couldn't find other channels
				case FlashImage.FI_STAT_DUAL:		// 10
					msg = "The other channel(s) on the adapter could not be "
						+ "found";
					break;
				// Couldn't find a component
				case FlashImage.FI_STAT_MISSING:	// 11
					msg = "A required component is missing";
					// Try to find a component
					for (int i = 0; i < maxComponents; i++) {
						Component comp = this.getComponent((byte)i);
						if(comp.getStatus() == (byte)FlashImage.Component.CH_STAT_INVALID) {
							msg = "The " + comp.getName() + " component is missing";
							break;
						}
					}
					break;
				// The driver is in diagnostic mode
				case FlashImage.FI_STAT_DIAG:		// 12
					msg = "The operation cannot be performed in degraded mode";
					break;
				case FlashImage.FI_STAT_ERASE:		// 13
					msg = "Erase failure in diagnostic mode";
					break;
				case FlashImage.FI_STAT_FLASH:		// 14
					msg = "Flash failure in diagnostic mode";
					break;
				case FlashImage.FI_STAT_UNAVAIL:	// 15
					msg = "Flashing is not possible in the current state";
					break;
				default:
					throw new FlashException("An unknown status code was returned: "
								+ this.getStatus());
			}

			throw new FlashException(msg);
		}

		protected class Component {

			private final int offset;

			/** The cached version string */
			private final String version;
			private final String name;

			/** The length of the component struct */
			final static int LENGTH = 16;

			public final static byte
				CH_IT_FW = 0,
				CH_IT_NVR = 1,
				CH_IT_BIOS = 2,
				CH_IT_MAC = 3,
				CH_IT_CFG = 4,
				CH_IT_EFI = 5;

			public final static byte
				CH_STAT_PENDING = -1,
				CH_STAT_FAILED = 0,
				CH_STAT_SUCCESS = 1,
				CH_STAT_RETRY = 2,
				CH_STAT_INVALID = 3;
			public final static int UNKNOWN_VERSION = -1;

			/**
			 * Constructs an component with the offset on the image.
			 * @param offset The distance from 0 where this component
			 * is located within the image.  This value must be valid.
			 */
			public Component(int offset) {
				// name is set before the version is cached because getVersion prints it on error.
				this.offset = offset;
				final byte type = getType();
				if(type == CH_IT_FW) {
					name = "firmware";
				} else if(type == CH_IT_NVR) {
					name = "NVRAM";
				} else if(type == CH_IT_BIOS)  {
					name = "BIOS driver";
				} else if(type == CH_IT_MAC)  {
					name = "Mac driver";
				} else if(type == CH_IT_CFG) {
					name = "config program";
				} else if(type == CH_IT_EFI) {
					name = "EFI driver";
				} else {
					name = "unknown";
				}
				// Cached once, so later changes to the buffer, such as a new status after an
				// ioctl, are not reflected.
				version = this.getVersion(this);
			}

			/**
			 * Returns the type associated with this component.  The type
			 * can be CH_IT_FW for firmware, CH_IT_NVR for NVRAM parameters,
			 * CH_IT_BIOS for a BIOS driver, CH_IT_MAC for a Mac OS X driver,
			 * CH_IT_CFG for a configuration program and CH_IT_EFI for an
			 * EFI driver.
			 * @return The component code.
			 */
			public byte getType() {
				return buffer.get(offset + 0);
			}

			/**
			 * Returns the status of the last operation on this component.
			 * @return The component status code.
			 */
			public byte getStatus() {
				return buffer.get(offset + 1);
			}

			/**
			 * Returns the version of the component.  This value can be a
			 * firmware version, an NVRAM id, or a driver version.
			 * @return The hex version.
			 */
			public int getVersion() {
				return buffer.getInt(offset + 4);
			}

			/**
			 * The length of the component image.
			 * @return The length of the image that follows the header.
			 */
			public int getLength() {
				return buffer.getInt(offset + 8);
			}

			/**
			 * Returns the offset where the image data is stored.
			 * @return The byte offset for the image.
			 */
			public int getImageOffset() {
				return buffer.getInt(offset + 12);
			}

			/**
			 * The cached version string of the component.
			 * @return A string representation of the version.
			 */
			public String getVersionString() {
				return version;
			}

			/**
			 * Returns the name of the component as a human readable name.
			 * @return The name associated with the component.
			 */
			public String getName() {
				return name;
			}

			@Override
			public String toString() {
				return this.getName();
			}

			/**
			 * A status other than CH_STAT_SUCCESS gives a fixed non-null message, and a version of
			 * -1 gives null. Otherwise the major is bits 24..31 and the two-digit minor is bits
			 * 16..23, plus an 'a' or 'b' and the low byte when bits 8..15 hold one. So 0x02056203
			 * gives "2.05b3" and 0x02050000 gives "2.05".
			 */
			private String getVersion(Component c) {
				// If the component isn't saved
				if(c.getStatus() != Component.CH_STAT_SUCCESS) {
					System.out.println("Error: FMAPI \"" + c.name
							+ "\" header not set " + "successfully.  ("
							+ c.getStatus() + ")");
					return "Could not be determined.";
				}

				int version = c.getVersion();
				// Version unknown
				if(-1 == version) {
					System.err.println("Component version is unknown.");
					return null;
				}

				StringBuffer buffer = new StringBuffer(25);
				DecimalFormat df = new DecimalFormat("00");
				buffer.append(((version >>> 24) & 0xff)).append('.');
				buffer.append(df.format(((version >>> 16) & 0xff)));

				// Maintain a b format
				char ch = (char)((version >> 8) & 0xff);
				if(ch == 'a' || ch == 'b') {
					buffer.append(ch).append((version & 0xff));
				}
				return buffer.toString();
			}

		}

	}

	/**
	 * Common face over SPI and IoctlProvider. lock receives the largest structure size about to be
	 * sent, and unlock must tolerate being called after lock failed.
	 */
	private interface ProviderBridge {

		public void readFlash(FmapiFlash flash, FmapiFlash.FlashImage image)
				throws IOException;

		public void writeFlash(FmapiFlash flash, FlashData data)
				throws IOException;

		public boolean isAccessible();

		public void lock(int size) throws IOException;

		public void unlock();

	}
}
