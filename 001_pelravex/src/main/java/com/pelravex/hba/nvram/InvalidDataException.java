package com.pelravex.hba.nvram;

/**
  *
  * This exception indicates that a value given for an NVRAM
  * setting is not one the adapter accepts.
  *
  **/
public class InvalidDataException extends NvRamException {
	/**
	  * @see NvRamException#NvRamException(String)
	  **/
	public InvalidDataException(String message) {
		super(message);
	}
	/**
	  * @see NvRamException#NvRamException(String, Throwable)
	  **/
	public InvalidDataException(String message, Throwable cause) {
		// The GUI passes the NumberFormatException of a field it could not parse.
		super(message, cause);
	}
}
