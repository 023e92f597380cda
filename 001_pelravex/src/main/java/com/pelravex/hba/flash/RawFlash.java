package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashMismatchException;

import java.io.IOException;

/**
 * A flash driver that reads and writes the whole raw firmware image.
 */
public class RawFlash extends AbstractFlash {

	/** The interface to the driver */
	protected final SPI spi;
	/** The firmware version */
	private final String version;
	/** The actual length of the image */
	private final int length;
	/** The image algorithm */
	private final int algorithm;

	public RawFlash(SPI spi, String compatibleID, int length) {
		super(compatibleID);
		this.spi = spi;
		String version = null;
		// A failed version query only leaves the version null and does not stop construction.
		try { version = spi.getVersion(); }
		catch(IOException ioe) { ioe.printStackTrace(); version = null; }
		this.version = version;
		this.length = length;
		// The algorithm depends on the image size
		this.algorithm = length == 0x80000  ? 67 : 70;
		if(length != 0x80000 && length != 0x40000) {
			throw new IllegalArgumentException("Illegal image length: " + length);
		}
	}

	public boolean isAccessible() {
		return spi.isAccessible();
	}

	/**
	 * Reads the flash data from the adapter.
	 * @return The FlashData object containing the firmware.
	 * @throws FlashException if an error occurs.
	 */
	@Override
	protected FlashData readFlash() throws FlashException {
		// The buffer is sized to the fixed length given at construction.
		try {
			FlashData flash = new FlashData(compatibleID,
					OperatingSystem.getInstance(), new byte[length],
					algorithm, version);
			spi.readFlash(this, flash);
			return flash;
		} catch(IOException ioe) {
			throw new FlashException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Writes the flash data to the adapter through the driver interface.
	 * @param data The data to flash onto the driver.
	 */
	@Override
	void write(FlashData data) throws IOException {
		spi.writeFlash(this, data);
	}

	/**
	 * Checks to make sure that the flash image is a flash image that this
	 * class can flash to the adapter.
	 * @param data The part of the flash image extracted from the
	 * flash archiver to check.
	 * @throws FlashException if this class cannot flash the data to the
	 * adapter.
	 */
	@Override
	void checkExtracted(FlashData data) throws FlashException {
		// A type mismatch throws FlashMismatchException. A wrong length throws a plain
		// FlashException, and the length must equal the constructor's exactly.
		if(data.getType() != FlashData.TYPE_RAW) {
			throw new FlashMismatchException("The flash image is not compatible "
					+ "with this driver");
		}
		if(data.getFlash().length != length) {
			throw new FlashException("The flash image is not the correct length");
		}
	}

	public String getVersion() {
		return version;
	}

}
