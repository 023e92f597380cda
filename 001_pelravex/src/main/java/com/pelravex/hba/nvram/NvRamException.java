package com.pelravex.hba.nvram;

import java.io.IOException;

/**
  *
  * This class is used to indicate an exceptional condition
  * which has occurred while attempting to manipulate a section
  * of the EEPROM.
  *
  **/
public class NvRamException extends IOException {
	/**
	  * @see IOException#IOException()
	  **/
	public NvRamException() {
		super();
	}
	/**
	  * @see IOException#IOException(String)
	  **/
	public NvRamException(String message) {
		super(message);
	}
	/**
	  * @see IOException#IOException(String)
	  **/
	public NvRamException(String message, Throwable cause) {
		super(message);
		// The cause is set once here; a later initCause call throws IllegalStateException.
		super.initCause(cause);
	}
	/**
	  * @see IOException#IOException(Throwable)
	  **/
	public NvRamException(Throwable cause) {
		super();
		// Unlike IOException(Throwable), getMessage() here returns null rather than the cause's
		// text.
		super.initCause(cause);
	}
}
