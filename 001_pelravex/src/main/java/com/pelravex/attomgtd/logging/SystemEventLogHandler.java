package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.system.OperatingSystem;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 
 * Handler for logging records to the system
 * event log (Windows Event Log on windows;
 * syslog on Linux).
 *
 */
class SystemEventLogHandler extends Handler implements AttoHandler {
	
	/**
	 * Codes passed to nativeLogMessage. getNativeLevel maps every java.util.logging level onto one
	 * of these four.
	 */
	public static final int LEVEL_OFF = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_SEVERE = 3;
	
	private static final String LINE_SEPARATOR = 
		System.getProperty("line.separator");
	
	/**
	 * Formatter
	 * 
	 * This will be used to format the messages.
	 */
	private final Formatter formatter;

	/**
	 * Creates the handler.  On windows and Linux the formatter also
	 * appends the extended (exception) format to each message.
	 */
	public SystemEventLogHandler() {
		
		// The same prefix pattern is used on every platform. Only Windows and Linux also get the
		// extended exception pattern.
		final String prefixStr = "{2}";
		
		if(OperatingSystem.getInstance().isWindows() || 
				OperatingSystem.getInstance().isLinux()) {
			
			final String exceptionStr = new StringBuilder()
				.append(prefixStr)					//First arg
				.append(" {").append(10).append("}")//Second arg
				.append("{").append(3).append("}")	//Third arg
				.toString();
			
			formatter = new LogFormatter(prefixStr, true, exceptionStr);
		}
		else {
			formatter = new LogFormatter(prefixStr, false, null);
		}
		
		// Errors raised inside this handler are reported through the shared ErrorManager instance.
		setErrorManager(ErrorManager.getInstance());
	}
	
	static {
		System.loadLibrary("SystemEventLog");
	}
	
	private static native void nativeLogMessage(int logLevel, 
			String logMessage);
	
	public void publish(LogRecord record) {
		
		//Check if the record should be published.
		//This takes into account the configured filter
		//as well as the level of the handler itself.
		if(!this.isLoggable(record)) {
			return;
		}
		
		if(OperatingSystem.getInstance().isLinux()) {
			
			//Each line is logged separately, with tabs replaced by spaces.
			final String msg = formatter.format(record);
			// The split uses the platform line separator, and String.split drops trailing empty
			// strings. A message ending in a newline therefore logs no blank final entry.
			final String[] fmtMsgs = msg.split(LINE_SEPARATOR);

			for(String mesg : fmtMsgs) {
				// Tabs are replaced on each line before it goes to syslog.
				String temp = mesg.replace('\t', ' ');

				nativeLogMessage(getNativeLevel(record.getLevel()), temp);
			}
		}
		else {
			// On non-Linux platforms the whole multi-line message goes out as a single event.
			final String msg = formatter.format(record);
			final int level = this.getNativeLevel(record.getLevel());
			nativeLogMessage(level, msg);
		}
	}

	public void flush() {
		//NO OP
	}

	public void close() throws SecurityException {
		
		/*
		 * Set the log level on the handler to OFF so
		 * messages are no longer logged.
		 */
		this.setLevel(Level.OFF);
	}

	/**
	 * Gets the native logging level used by the system event log
	 * code.
	 * 
	 * @param level a {@link java.util.logging.Level}
	 * @return The native level integer for the given level.
	 */
	private int getNativeLevel(Level level) {
		
		// OFF maps to LEVEL_OFF. ALL and all the fine-grained levels are collapsed into
		// LEVEL_INFO.
		if(level.equals(Level.OFF)) {
			return LEVEL_OFF;
		}
		else if(level.equals(Level.CONFIG) ||
				level.equals(Level.FINE) ||
				level.equals(Level.FINER) ||
				level.equals(Level.FINEST) ||
				level.equals(Level.INFO) ||
				level.equals(Level.ALL)) {
			
			return LEVEL_INFO;
		}
		else if(level.equals(Level.WARNING)) {
			return LEVEL_WARNING;
		}
		else if(level.equals(Level.SEVERE)) {
			return LEVEL_SEVERE;
		}
		
		// Any level not listed, such as a custom Level subclass, is logged as SEVERE rather than
		// dropped.
		return LEVEL_SEVERE;
	}
	
	/**
	 * Sets the handler's configuration based on the values from the
	 * {@link NotificationConfig}.
	 * 
	 * @param newConfig a {@link NotificationConfig} - cannot be null.
	 * @throws ConfigurationException if the {@link NotificationConfig}
	 * parameter has an invalid level set for the system log level.
	 */
	public void setConfiguration(NotificationConfig newConfig) 
		throws ConfigurationException 
	{
		if(newConfig == null) {
			throw new IllegalArgumentException(
					"The configuration object cannot be null");
		}
		
		final Level systemLogLevel = newConfig.getSystemLogLevel();
		if(systemLogLevel == null) {
			// A missing system log level disables the handler without raising an error.
			this.setLevel(Level.OFF);
		}
		else if(!ConfigurationManager.validateLevel(systemLogLevel)) {
			// The handler is switched off before throwing, so an invalid level leaves it disabled
			// until a valid configuration is applied.
			this.setLevel(Level.OFF);
			throw new ConfigurationException(
					"Invalid audible level setting: " + systemLogLevel);
		}
		else {
			this.setLevel(systemLogLevel);
		}
	}

	/**
	 * Tests that the test handler has been set properly and the OS event log
	 * is working properly.  This method will test that the log event was
	 * properly formatted and dispatched with out errors.  It will
	 * not test that the user actually received the notification.
	 * 
	 * The message is logged if its level is at or above the system log
	 * level of the given configuration.
	 * 
	 * 
	 * @param config a {@link NotificationConfig} object that holds the
	 * current in memory configuration for the handlers.
	 * @param message a {@link LogRecord} to be used as a log message during
	 * the test.
	 */
	public void testConfiguration(NotificationConfig config,
			LogRecord message) 
	{
		if(config == null) {
			throw new IllegalArgumentException(
					"The configuration object cannot be null");
		}
		
		if(message == null) {
			throw new IllegalArgumentException(
					"The test message cannot be null");
		}
		
		// This path skips isLoggable, the filter and the handler's current level. It compares only
		// against the level in the supplied config, so a config that has not been applied can
		// still be tested.
		final Level level = config.getSystemLogLevel();
		// With no system log level configured, the test logs nothing.
		if(level != null) {
			if(message.getLevel().intValue() >= level.intValue()) {
				nativeLogMessage(getNativeLevel(
						message.getLevel()), formatter.format(message));
			}
		}
	}
}
