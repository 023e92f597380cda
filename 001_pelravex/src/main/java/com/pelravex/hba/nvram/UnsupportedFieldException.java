package com.pelravex.hba.nvram;

/**
  *
  * This exception indicates that an NVRAM setting is not
  * offered by the adapter, or is not held in its NVRAM image.
  *
  * It is unchecked: callers ask the matching <code>supports</code>
  * method first, and the GUI panels call the getters without handling it.
  *
  **/
public class UnsupportedFieldException extends RuntimeException {
	/**
	  * @see RuntimeException#RuntimeException(String)
	  **/
	public UnsupportedFieldException(String message) {
		super(message);
	}
}
