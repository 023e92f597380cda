package com.pelravex.attomgtd.desktop;

/**
 * <p>Thrown when a desktop operation, such as a beep or a message dialog,
 * cannot be performed.</p>
 */
public class DesktopException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param cause The error that prevented the desktop operation.
	 */
	public DesktopException(Throwable cause) {
		super(cause);
	}
}
