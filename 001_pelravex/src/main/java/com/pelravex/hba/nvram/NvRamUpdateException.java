package com.pelravex.hba.nvram;

/**
  *
  * This class is used to report a serious failure
  * while attempting to write to EEPROM.
  *
  **/
public class NvRamUpdateException extends NvRamException {
	/**
	  * @see NvRamException#NvRamException(String)
	  **/
	public NvRamUpdateException(String message) {
		super(message);
	}
	/**
	  * @see NvRamException#NvRamException(String, Throwable)
	  **/
	public NvRamUpdateException(String message, Throwable cause) {
		// SPI.writeNvRam uses this form when the driver throws a runtime exception during a write.
		super(message, cause);
	}
	/**
	  * @see NvRamException#NvRamException(Throwable)
	  **/
	public NvRamUpdateException(Throwable cause) {
		super(cause);
	}
}
