package com.pelravex.hba.nvram;

/**
  *
  * This exception indicates that a particular section
  * of EEPROM is not supported, or EEPROM access in
  * general is not supported.
  *
  **/
public class NvRamNotSupportedException extends NvRamException {
	/**
	  * @see NvRamException#NvRamException()
	  **/
	public NvRamNotSupportedException() {
		super();
	}
	/**
	  * @see NvRamException#NvRamException(String)
	  **/
	public NvRamNotSupportedException(String message) {
		super(message);
	}
	/**
	  * @see NvRamException#NvRamException(Throwable)
	  **/
	public NvRamNotSupportedException(Throwable cause) {
		// Leaves the message null; the cause's text is not copied into it.
		super(cause);
	}
	/**
	  * @see NvRamException#NvRamException(String, Throwable)
	  **/
	public NvRamNotSupportedException(String message, Throwable cause) {
		// SPI uses this form when a native method is missing, passing the UnsatisfiedLinkError.
		super(message, cause);
	}
}
