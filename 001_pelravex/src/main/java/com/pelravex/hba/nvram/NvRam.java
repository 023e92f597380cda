package com.pelravex.hba.nvram;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
  *
  * This class provides management of persistent data stored in
  * EEPROM on a device.
  * Subclasses are used to manage specific EEPROM variations.
  *
  **/
public abstract class NvRam {
	/**
	  *
	  * Controls EEPROM access on the hardware level. It is not expected
	  * that an end-user will need to access this API in a general application.
	  *
	  **/
    public static abstract class SPI {
		/**
		 * Computed once when SPI is first loaded, from the current operating system's name; used
		 * whenever a native method is not linked.
		 */
		private static final String ERROR_NO_SUPPORT =
			"NvRam access is not supported on "+
			OperatingSystem.getInstance().getName();
		/**
		  * This constructor should never be called by an end-user.
		  **/
		protected SPI() {
		}
		/**
		  * The native call to read the NvRam from EEPROM.
		  * @param nvram The byte array in which the data will be stored.
		  * @return <code>1</code> = The data was read from the currently <i>active</i> EEPROM.
		  * 		<code>0</code> = The data was read from the <i>default</i> EEPROM
		  * <code>-1</code> = The EEPROM contains invalid data
		  *
		  * The valid types of EEPROM vary by adapter.
		  *
		  **/
		protected int ReadNvRam(byte[] nvram) throws IOException {
			throw new NvRamNotSupportedException("This driver does not support reading NVRAM");
		}
		/**
		  * The native call to write the NvRam to EEPROM.
		  * @param nvram The byte array which will be stored to EEPROM.
		  * @return True if the data was successfully written, false otherwise.
		  **/
		protected boolean WriteNvRam(byte[] nvram) throws IOException {
			throw new NvRamNotSupportedException("This driver does not support writing NVRAM");
		}
		/**
		  * The native call to read the <i>default</i> NvRam from EEPROM.
		  * @param nvram The byte array which will hold the data from EEPROM.
		  * @return True if the data was returned, false otherwise.
		  *
		  * This array will <b>NOT</b> be populated if ReadNvRam returns 0.
		  **/
		protected boolean DefaultNvRam(byte[] nvram) throws IOException {
			throw new NvRamNotSupportedException("This driver does not support default NVRAM");
		}
		/**
		  * Returns an instance of the device driver which is responsible
		  * for facilitating NvRam access.
		  **/
		public abstract DeviceDriver getDriver();
		/**
		  * Reads the contents of the <i>active</i> NvRam data.
		  * If the <i>active</i> NvRam data is invalid, the <i>default</i> NvRam data is used.
		  *
		  * The <i>active</i> NvRam data is stored in the main EEPROM and is the data which controls
		  * device initialization. The <i>default</i> NvRam data is stored in a backup or
		  * non-volatile EEPROM. It is overwritten when the <i>active</i> NvRam data is changed.
		  * @param nvram The byte array in which the data will be stored.
		  * @return <code>true</code> = The data was read from the <i>active</i> EEPROM.
		  * 		<code>false</code> = The data was read from the <i>default</i> EEPROM.
		  *
		  * Default values are considered much safer because a device can still initialize with these values.
		  * Many devices will not initialize if invalid data is present in the <i>active</i> EEPROM.
		  *
		  **/
		public final boolean readNvRam(byte[] nvram) throws IOException {
			try {
				// 1 means active data and 0 means default data; any other value, including -1 for
				// invalid EEPROM contents, becomes an IOException.
				switch(ReadNvRam(nvram)) {
					case 0:
						return false;
					case 1:
						return true;
					default:
						throw new IOException("An unknown error occurred while reading the NVRAM");
				}
			} catch(RuntimeException rte) {
				// initCause returns Throwable, hence the cast; the runtime exception stays
				// available as the cause.
				throw (IOException)new IOException(rte.toString()).initCause(rte);
			} catch(UnsatisfiedLinkError ule) {
				// A missing native method means the platform has no NvRam support, not an I/O
				// failure.
				throw new NvRamNotSupportedException(ERROR_NO_SUPPORT, ule);
			}
		}
		/**
		  * Writes the contents of the specified byte array to the <i>active</i> NvRam.
		  * @param nvram The byte array from which the data will be read.
		  * @throws IOException If any error occurs.
		  * @see NvRam.SPI#readNvRam
		  **/
		public final void writeNvRam(byte[] nvram) throws IOException {
			try {
				// A false return gives a plain IOException, while a runtime exception from the
				// driver gives NvRamUpdateException.
				if(!WriteNvRam(nvram))
					throw new IOException("An unknown error occurred while storing the values");
			} catch(RuntimeException rte) {
				throw new NvRamUpdateException(rte.toString(), rte);
			} catch(UnsatisfiedLinkError ule) {
				throw new NvRamNotSupportedException(ERROR_NO_SUPPORT, ule);
			}
		}
		/**
		  * Reads the contents of the <i>default</i> NvRam data.
		  * @param nvram The byte array in which the data will be stored.
		  * @throws IOException If any error occurs.
		  * @see NvRam.SPI#readNvRam
		  **/
		public final void defaultNvRam(byte[] nvram) throws IOException {
			try {
				// A false return means nvram was not filled, so it is reported rather than left
				// for the caller to use.
				if(!DefaultNvRam(nvram))
					throw new IOException("An unknown error occurred loading the default values");
			} catch(RuntimeException rte) {
				throw (IOException)new IOException(rte.toString()).initCause(rte);
			} catch(UnsatisfiedLinkError ule) {
				throw new NvRamNotSupportedException(ERROR_NO_SUPPORT, ule);
			}
		}
	}
	/**
	  * Used for locating values and managing the data buffer.
	  **/
    protected static abstract class Setting {
        private final String desc;
		/**
		  * This constructor should never be called by an end-user.
		  **/
        protected Setting(String desc) {
            this.desc = desc;
        }
		/**
		  * Returns the human-readable description.
		  **/
        public String toString() {
            return desc;
        }
		/**
		  * Determines if this setting is a component of the specified group.
		  * @param group An array of settings which are to be checked.
		  * @return True if this setting is contained within the array, false otherwise.
		  **/
        protected boolean isOneOf(Setting[] group) {
            // Compares by identity, not equals; a null group throws NullPointerException.
            for(int i=0; i<group.length; i++)
                if(group[i] == this)
                    return true;
            return false;
        }

    }
	/**
	  * Archives the pertinent data because ByteBuffer is not <code>Serializable</code>.
	  **/
	private static class SerializableByteBuffer implements Serializable {
		static final int BIG_ENDIAN = 1;
		static final int LITTLE_ENDIAN = 2;

		private final byte[] data;
		private final int endian;

		/**
		 * array() returns the backing array itself, so data is shared, not copied; a direct or
		 * read-only buffer throws here.
		 */
		SerializableByteBuffer(ByteBuffer buffer) {
			ByteOrder bo = buffer.order();
			data = buffer.array();
			if(bo == ByteOrder.BIG_ENDIAN)
				endian = BIG_ENDIAN;
			else if(bo == ByteOrder.LITTLE_ENDIAN)
				endian = LITTLE_ENDIAN;
			else
				throw new IllegalStateException("Unknown byte order: "+bo);
		}

		/**
		 * Replaces this wrapper with a ByteBuffer over the same array in the recorded order.
		 */
		private Object readResolve() throws ObjectStreamException {
			switch(endian) {
				case BIG_ENDIAN:
					return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				case LITTLE_ENDIAN:
					return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				default:
					throw new StreamCorruptedException("Unrecognized byte order: "+endian);
			}
		}
	}
    /**
     * Last image read from or written to the active EEPROM; restore() reverts to it.
     */
    private final byte[] nvramData;
    private final byte[] defaultData;
    /**
     * Working copy; the only array edited by processData and updateBuffer through nvram.
     */
    private final byte[] modifiableData;

    protected final ByteBuffer nvram;
	protected final SPI spi;
    /**
     * The operating system of the host of the adapter.
     */
    protected final OperatingSystem os;

	private boolean usingDefault = true;
    private transient String identifier;
	/**
	  * The main constructor which should be called by subclasses.
	  * @param spi An instance of the SPI used by this nvram (must not be <code>null</code>).
	  * @param length The expected length of the buffer.
	  * @throws NvRamException If the <i>active</i> EEPROM contained invalid data or this
	  * 						   class does not support the hardware of the device.
	  * @throws NullPointerException If <code>spi</code> is <code>null</code>.
	  **/
    protected NvRam(SPI spi, int length) throws NvRamException {
		if(spi == null)
			throw new NullPointerException();
        this.spi = spi;
        this.os = spi.getDriver() != null ? spi.getDriver().getOperatingSystem() : OperatingSystem.getInstance();
        this.nvramData = new byte[length];
        this.defaultData = new byte[length];
        this.modifiableData = new byte[length];
		// nvram is a view of modifiableData, so buffer writes change modifiableData directly;
		// values are decoded in native byte order.
		this.nvram = ByteBuffer.wrap(modifiableData).order(ByteOrder.nativeOrder());

        try {
			// Fill the arrays with the values from the ActiveNvRam
			if(spi.readNvRam(nvramData)) {
				usingDefault = false;
				// The last operation succeeded so attempt to read the DefaultNvRam
				try {
					// Reached only when the active read succeeded; a failing default read falls
					// back to the active image.
					spi.defaultNvRam(defaultData);
				} catch(IOException ioe) {
					// Use the ActiveNvRam if the DefaultNvRam fails and hope for the best
					System.arraycopy(nvramData, 0, defaultData, 0, nvramData.length);
				}
			} else
				// The ActiveNvRam was reset to default values
				System.arraycopy(nvramData, 0, defaultData, 0, nvramData.length);
        } catch(NvRamException ne) {
			// It's not likely we can do anything of worth here
			// Let this sort out at a higher level
			throw ne;
        } catch(IOException ioe) {
			// Other I/O failures are rewrapped so the constructor throws only NvRamException.
			throw new NvRamException(ioe.getMessage(), ioe);
		}
        // The working copy always starts equal to the EEPROM image.
        System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length);

		// Assumes the driver controls a PciDevice; any other device throws ClassCastException.
		PciDevice pci = (PciDevice)spi.getDriver().getControlledDevice();
		PciDevice.Properties props = pci.properties;
		// Must precede the two getters below, which read props.
		pci.getName(); // load the properties
		int ssid = props.getSubSystemID();
		int ssvid = props.getSubSystemVendorID();

		// Lowercase hex without padding, e.g. vendor 0x117C and subsystem 0x42 give "pci117c,42";
		// load() compares stored files against this.
		identifier = "pci"+Integer.toHexString(ssvid)+","+Integer.toHexString(ssid);
    }
	/**
	  * Loads the data which is currently active in the EEPROM.
	  * @return <code>true</code> = The data was read from the <i>active</i> EEPROM.
	  * 		<code>false</code> = The data was read from the <i>default</i> EEPROM.
	  * @throws IOException If there is a serious I/O error.
	  * @see #load
	  **/
    public final boolean read() throws IOException {
		// usingDefault is set from what was actually read, before the working copy and visible
		// values are refreshed.
		boolean state = spi.readNvRam(nvramData);
		usingDefault = !state;
		System.arraycopy(nvramData, 0, modifiableData, 0, modifiableData.length);
		processData();
		return state;
    }
	/**
	  * Saves the current settings to the EEPROM. These will immediately
	  * become <i>active</i> and overwrite the <i>default</i> settings.
	  * @throws IOException If there is a <b>serious</b> I/O error which indicates
	  * 					that the data is not properly stored in the EEPROM. This
	  * 					may result in device failure if the <i>active</i> EEPROM
	  * 					does not contain any valid settings.
	  *
	  * This is a critical function and must be used only with care. This
	  * particularly true with adapters which manage multiple ports on as single device.
	  * A setting will be considered <i>active</i> system-wide and therefore
	  * have the potential to adversely affect other adapters.
	  *
	  **/
    public final void write() throws IOException {
		// Settings that are valid one by one but not together are refused before anything is
		// written.
		validate();
		// Pulls pending edits from the visible component into modifiableData before writing.
		updateBuffer();
        spi.writeNvRam(modifiableData);
        // nvramData changes only after the write returns, so a failed write leaves restore()
        // pointing at the previous image.
        System.arraycopy(modifiableData, 0, nvramData, 0, modifiableData.length);
		usingDefault = false;
    }
	/**
	  * Loads the default data which is currently stored in the EEPROM.
	  **/
    public final void getDefault() {
        // Only the working copy changes; nothing is written and usingDefault is unchanged.
        System.arraycopy(defaultData, 0, modifiableData, 0, defaultData.length);
        processData();
    }
	/**
	  * Resets the data to the values which were read
	  * when this object was instantiated, or the values
	  * most recently read by <code>read</code>.
	  * @see #read
	  **/
    public final void restore() {
        System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length);
        processData();
    }
	/**
	  * Checks to see if the default data is active in the EEPROM.
	  * @return <code>true</code> = The data was read from the <i>default</i> EEPROM.
	  * 		<code>false</code> = The data was read from the <i>active</i> EEPROM.
	  *
	  * The default data is considered much safer because a device can still initialize with these values.
	  * Many devices will not initialize if invalid data is present in the <i>active</i> EEPROM.
	  *
	  * @see #read
	  **/
	public final boolean usingDefaultData() {
		return usingDefault;
	}
	/**
	  * Zip a copy of the current listing of settings.
	  * @param destination The location in which to store the file.
	  *
	  * This is used as a backup tool.
	  **/
	public void store(URL destination) throws IOException {
		// Ensures the archive holds the visible values, not a stale buffer.
		updateBuffer();

		OutputStream os;
		if("file".equals(destination.getProtocol()))
			os = new FileOutputStream(new File(destination.getFile()));
		else {
			java.net.URLConnection conn = destination.openConnection();
			conn.setDoOutput(true);
			os = conn.getOutputStream();
		}

		// Yields "BIG_ENDIAN" or "LITTLE_ENDIAN", the field name load() resolves by reflection.
		String order = nvram.order().toString();
		PciDevice pci = (PciDevice)spi.getDriver().getControlledDevice();
		String adapter = pci.getName();

		// zos stays null until the first entry is opened, so earlier failures close only the raw
		// stream.
		ZipOutputStream zos = null;
		try {
			ZipOutputStream tmp = new ZipOutputStream(os);
			tmp.setMethod(ZipOutputStream.DEFLATED);
			tmp.setLevel(Deflater.BEST_COMPRESSION);
			tmp.setComment(adapter+", "+order);

			ZipEntry zip;
			zip = new ZipEntry("Identifier");
			// The adapter name in the extra field is what load() reports when identifiers differ.
			zip.setExtra(adapter.getBytes());
			tmp.putNextEntry(zip);
			zos = tmp;
			// Encoded with the platform default charset; load() decodes with the same default.
			zos.write(identifier.getBytes());
			zos.closeEntry();

			zip = new ZipEntry("NvRam");
			zip.setExtra(order.getBytes());
            zos.putNextEntry(zip);
			// Writes the whole backing array regardless of buffer position.
			zos.write(nvram.array());
			zos.closeEntry();
		} finally {
			if(zos != null) {
				zos.finish();
				zos.close();
			} else
				os.close();
		}
	}
	/**
	  * Load a saved configuration of settings.
	  * @param source The location from which the file will be loaded.
	  *
	  * This does not write the data to EEPROM.
	  **/
	public void load(URL source) throws IOException {
		ZipInputStream zis = new ZipInputStream(source.openStream());
		ZipEntry zip = null;
		ByteOrder original = nvram.order();
		ByteOrder order = null;
		byte[] data = null;
		try {
			while((zip = zis.getNextEntry()) != null) {
				if("Identifier".equals(zip.getName())) {
					byte[] id = readEntry(zis, zip);
					// A mismatch aborts before any data is touched; the comparison ignores
					// surrounding whitespace.
					if(!identifier.equals(new String(id).trim())) {
						id = zip.getExtra();
						String adapter = (id != null ? new String(id).trim() : identifier);
						throw new NvRamException("This NVRAM is only supported by "+adapter);
					}
				} else if("NvRam".equals(zip.getName())) {
					// Without an extra field, order stays null and the file is rejected after the
					// loop.
					byte[] bo = zip.getExtra();
					try {
						if(bo != null)
							order = (ByteOrder)ByteOrder.class.
								getField(new String(bo).trim()).
									get(null);
					} catch(NoSuchFieldException nsfe) {
						throw new NvRamException("Unable to handle byte order: "+new String(bo));
					} catch(IllegalAccessException iae) {
						throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
					}
					// Entries may appear in any order; a later NvRam entry replaces an earlier
					// one.
					data = readEntry(zis, zip);
				}
			}
		} catch(ZipException ze) {
			throw new NvRamException("The file appears to be corrupted", ze);
		} finally {
			zis.close();
		}

		if(data == null) throw new NvRamException("The file does not contain NVRAM data");
		if(order == null) throw new NvRamException("Unable to determine the byte order of the data");
		// The saved image must be exactly the buffer's length.
		if(data.length != nvram.capacity()) throw new NvRamException("The NVRAM is not compatible with this adapter");

		boolean ok = false;
		try {
			// Switching to the file's order lets processData decode the values as they were saved.
			System.arraycopy(data, 0, modifiableData, 0, data.length);
			nvram.order(order);
			processData();
			ok = true;
		} finally {
			// restore the order
			nvram.order(original);
			if(ok) {
				// Do not touch this list a bit - it's keeping the buffer and the
				// lists in sync - a wonderful thing not to mess up
				System.arraycopy(nvramData, 0, modifiableData, 0, nvramData.length);
				updateBuffer();
			} else {
				// On failure the visible values are rebuilt from the EEPROM image.
				restore();
			}
		}
	}
	/**
	  * Read an entry from a zip file.
	  * @param zis The stream to read.
	  * @param zip The entry to read.
	  **/
	private byte[] readEntry(ZipInputStream zis, ZipEntry zip) throws IOException {
		// Used only as a read chunk; the output grows, so entries longer than capacity are
		// returned whole.
		byte[] data = new byte[nvram.capacity()];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		BufferedInputStream bis = new BufferedInputStream(zis, data.length);

		int ret = -1;
		while((ret = bis.read(data)) != -1)
			bos.write(data, 0, ret);

		return bos.toByteArray();
	}
	/**
	  * Initializes the data in the visible component.
	  **/
	protected abstract void processData();
	/**
	  * Updates the data buffer represented by the visible component.
	  **/
	protected abstract void updateBuffer();
	/**
	  * Checks that the current settings may be written together; by default any combination
	  * may.
	  * @throws InvalidDataException If the settings cannot be written together.
	  **/
	protected void validate() throws InvalidDataException {
	}
	/**
	  * Custom serialization of the fields.
	  **/
	private void writeObject(ObjectOutputStream out) throws IOException {
		// identifier is transient and is not written.
		ObjectOutputStream.PutField fields = out.putFields();

		fields.put("nvramData", nvramData);
		fields.put("defaultData", defaultData);
		fields.put("modifiableData", modifiableData);
		fields.put("nvram", new SerializableByteBuffer(nvram));
		fields.put("spi", spi);
		fields.put("os", os);
		fields.put("usingDefault", usingDefault);

		out.writeFields();
	}
}
