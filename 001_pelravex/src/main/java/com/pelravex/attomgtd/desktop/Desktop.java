package com.pelravex.attomgtd.desktop;

import com.pelravex.management.server.ManagementServer;
import com.pelravex.system.OperatingSystem;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * <p>Desktop objects provide a consistent interface for creating and
 * performing desktop GUI interactions and functions regardless of the native
 * platform or JVM version.</p>
 * 
 * <p>Depending on the platform, either a native implementation or the Java
 * default desktop is used behind this abstraction.</p>
 */
public abstract class Desktop {
	
	// Private class data members
	
	private static Desktop INSTANCE;
	
	static {
		// The implementation is chosen once, when the class loads, and INSTANCE is not reassigned
		// afterwards.
		OperatingSystem operatingSystem = OperatingSystem.getInstance();
		
		/*
		 * OS X and newer Windows versions use the native implementation. All
		 * other platforms use the Java default desktop.
		 */
		if (operatingSystem.isMacOSX() || (operatingSystem.isWindows() &&
		operatingSystem.getValue() >= 4)) {
			// Windows systems with a version value of 4 or more, and OS X, take this branch. The
			// Swing look and feel is left untouched here.
			INSTANCE = new PlatformDesktop();
		} else {
			try {
				// This runs before DefaultDesktop is first constructed. Its static frame and
				// dialogs are therefore created under the system look and feel.
				UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				// A failure is only logged, under the ManagementServer logger name, and the
				// current look and feel stays in effect. The exception itself is not passed to the
				// log.
				Logger logger = Logger.getLogger(
				ManagementServer.class.getName());
				logger.log(Level.WARNING,
				"An error occurred setting the system look and feel");
			}

			INSTANCE = new DefaultDesktop();
		}
	}
	
	
	// Class methods
	
	/**
	 * <p>Returns the single static instance of the Desktop class for the
	 * current platform and JVM.</p>
	 * 
	 * @return The static instance of the Desktop class.
	 */
	public static Desktop getInstance() {
		// Always the object created in the static initializer.
		return INSTANCE;
	}
	

	// Constructors
	
	/**
	 * <p>Internal constructor. Use the getInstance method to retrieve the
	 * static instance of this class.</p>
	 */
	protected Desktop() {
		// Enforce singleton
	}
	
	
	// Static non-object methods
	
	/**
	 * <p>Converts a Java logging Level to an ATTOMGTD logging priority
	 * level (Error, Information, or Warning).</p>
	 * 
	 * @param level The Java Level to encode.
	 * 
	 * @return The specified Level as a ATTOMGTD logging priority level.
	 */
	public static int translateLevel(Level level) {
		// Levels are compared by identity. Every level other than SEVERE and WARNING, such as
		// INFO, CONFIG or FINE, maps to INFORMATION_MESSAGE.
		if (level == Level.SEVERE) {
			return PlatformDesktop.ERROR_MESSAGE;
		} else if (level == Level.WARNING) {
			return PlatformDesktop.WARNING_MESSAGE;
		} else {
			return PlatformDesktop.INFORMATION_MESSAGE;
		}
	}
	
	
	// Abstract methods
	
	/**
	 * <p>Causes the system to emit an audible beep. Depending upon the
	 * platform or JVM this beep may be an internal speaker beep or a sound
	 * chime.</p>
	 */
	public abstract void beep() throws DesktopException;
	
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
	public abstract void showMessageDialog(String message, String title,
	int messageType) throws DesktopException;
	
	/**
	 * Returns whether or not audible notifications are enabled for this
	 * Desktop. This corresponds to whether the Desktop beep() method
	 * will generate audible sounds.
	 * 
	 * @return True if audible notifications are enabled. Otherwise false.
	 */
	public abstract boolean audibleNotificationsEnabled();
	
	/**
	 * Returns whether or not visual notifications are enabled for this
	 * Desktop. This corresponds to whether the Desktop showMessageDialog()
	 * method will generate screen displays.
	 * 
	 * @return True if display notifications are enabled. Otherwise false.
	 */
	public abstract boolean visualNotificationsEnabled();
}
