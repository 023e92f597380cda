package com.pelravex.hbaconfig.raid.wizard;

/**
 * Data on a wizard page that cannot be used; the message tells the user why.
 */
public class DataException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
