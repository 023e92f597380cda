package com.pelravex.attomgtd.desktop;

import com.pelravex.system.OperatingSystem;

/**
 * <p>Platform specific implementation of the Desktop class that uses native
 * methods.</p>
 */
class PlatformDesktop extends Desktop {

	// public class data members
	
	/**
	 * <p>Constant int value representing an error message. This is used to
	 * set the messageType for the showMessageDialog method.</p>
	 */
	public static final int ERROR_MESSAGE = 0;
	
	/**
	 * <p>Constant int value representing an information message. This is used
	 * to set the messageType for the showMessageDialog method.</p>
	 */
	public static final int INFORMATION_MESSAGE = 1;
	
	/**
	 * <p>Constant int value representing a plain message. This is used to
	 * set the messageType for the showMessageDialog method.</p>
	 */
	public static final int PLAIN_MESSAGE = -1;
	
	/**
	 * <p>Constant int value representing a question message. This is used to
	 * set the messageType for the showMessageDialog method.</p>
	 */
	public static final int QUESTION_MESSAGE = 3;
	
	/**
	 * <p>Constant int value representing a warning message. This is used to
	 * set the messageType for the showMessageDialog method.</p>
	 */
	public static final int WARNING_MESSAGE = 2;
	
	// Private class data members
	
	private static boolean AUDIBLE_ENABLED;
	/**
	 * Both flags are set only in the static block below and are fixed for the life of the class.
	 */
	private static boolean VISUAL_ENABLED;
	
	static {
		// Audible notifications are disabled on newer Windows versions
		OperatingSystem os = OperatingSystem.getInstance();
		// This is the same condition under which Desktop picks PlatformDesktop on Windows. There,
		// audibleNotificationsEnabled reports false.
		if (os.isWindows() && os.getValue() >= 4) {
			AUDIBLE_ENABLED = false;
			VISUAL_ENABLED = true;
		} else {
			VISUAL_ENABLED = true;
			AUDIBLE_ENABLED = true;
		}
	}
	
	
	// Native methods
	
	/**
	 * <p>Causes the system to emit an audible beep. Depending upon the
	 * platform this beep may be an internal speaker beep or a sound
	 * chime.</p>
	 */
	public static native void nativeBeep() throws DesktopException;
	
	/**
	 * <p>Displays the specified message using the same type of dialog
	 * boxes used by the default JOptionPane Swing dialogs.</p>
	 * 
	 * @param message The message that will be displayed to the user.
	 * @param title The title of the dialog.
	 * @param messageType The type of the message dialog. This should be one of
	 * the following message type identifiers defined in the PlatformDesktop
	 * class: ERROR_MESSAGE, INFORMATION_MESSAGE, PLAIN_MESSAGE, QUESTION_MESSAGE,
	 * or WARNING_MESSAGE.
	 * 
	 * @throws DesktopException If there is an error occurred while performing
	 * this desktop operation.
	 */
	private static native void nativeShowMessageDialog(String message,
	String title, int messageType) throws DesktopException;
	
	
	// Constructors
	
	/**
	 * <p>Creates and returns a PlatformDesktop object.</p>
	 */
	public PlatformDesktop() {
		// No-op
	}
	
	
	// Methods from the parent
	
	/**
	 * <p>Sounds the native system beep.</p>
	 */
	public void beep() throws DesktopException {
		// AUDIBLE_ENABLED is not consulted here. Callers check audibleNotificationsEnabled
		// themselves.
		nativeBeep();
	}
	
	public void showMessageDialog(String message, String title, int messageType)
	throws DesktopException {
		// messageType is passed on unchanged. The constants above equal JOptionPane's values
		// (error 0, information 1, warning 2, question 3, plain -1), so DefaultDesktop hands the
		// same numbers to JOptionPane.
		nativeShowMessageDialog(message, title, messageType);
	}
	
	public boolean audibleNotificationsEnabled() {
		// Fixed at class load; see the static block.
		return AUDIBLE_ENABLED;
	}
	
	public boolean visualNotificationsEnabled() {
		return VISUAL_ENABLED;
	}

}
