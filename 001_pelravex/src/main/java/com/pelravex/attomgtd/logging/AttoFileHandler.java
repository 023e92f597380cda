/*
 * Wraps a JDK FileHandler that exists only once a configuration has been applied; while
 * internalHandler is null, publish, flush and close return at once. setConfiguration builds a
 * FileHandler from the config's directory and size limit plus this handler's file pattern,
 * replacing any previous one. On IOException it reports through the ErrorManager and leaves the
 * handler disabled. internalHandler and cachedConfig are always set and cleared together, and
 * testConfiguration relies on that to compare directories. Every entry point is synchronized on
 * the instance, so a reconfiguration cannot swap the FileHandler during a publish.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class AttoFileHandler extends Handler implements AttoHandler
{
	/**
	 * Number of rotating files given to FileHandler; it is 2 when the property is absent or not an
	 * integer.
	 */
	private static final int NUM_FILES = Integer.getInteger("com.pelravex.attomgtd.logging.AttoFileHandler.fileCount", 2);
	/**
	 * True only if the doNotAppend property is "true"; every FileHandler below receives !APPEND as
	 * its append flag, so by default records are appended to existing files.
	 */
	private static final Boolean APPEND = Boolean.getBoolean("com.pelravex.attomgtd.logging.AttoFileHandler.doNotAppend");

	private FileHandler internalHandler;
	private final Formatter formatter;
	private final String filePattern;
	private NotificationConfig cachedConfig; // Last successfully applied configuration, compared against test configurations
	
	public AttoFileHandler(String filePattern, boolean printStackTraces)
	{
		if ("".equals(filePattern))
		{
			throw new IllegalArgumentException("The file pattern cannot be null or the empty string");
		}
		
		if (printStackTraces)
		{
			formatter = new LogFormatter("{0} {1} {2} {10}", true, "{0} {1} {2} {10}{3}");
		}
		else
		{
			formatter = new LogFormatter("{0} {1} {2} {10}", false, null);
		}
		this.filePattern = filePattern;
		
		this.setErrorManager(ErrorManager.getInstance());
		
		internalHandler = null;
		
		cachedConfig = null;
	}

	public synchronized void publish(LogRecord record)
	{
		if (internalHandler == null)
		{
			return;  // This "handler" is effectively disabled until the next configuration is applied
		}
		
		// The inner FileHandler is set to ALL, so this handler's own level, set by applyLevel from
		// the configuration, does the filtering here.
		if (isLoggable(record))
		{
			internalHandler.publish(record);
		}
	}

	public synchronized void flush()
	{
		if (internalHandler == null)
		{
			return;  // This "handler" is effectively disabled until the next configuration is applied
		}
		
		internalHandler.flush();
	}

	public synchronized void close() throws SecurityException
	{
		if (internalHandler == null)
		{
			return;  // This "handler" is effectively disabled until the next configuration is applied
		}
		
		this.flush();
		internalHandler.close();
	}
	
	public synchronized void setConfiguration(NotificationConfig newConfig)
	throws ConfigurationException
	{
		if (newConfig == null || newConfig.getLogConfiguration() == null)
		{
			throw new IllegalArgumentException("The configuration object cannot be null");
		}
		
		if (internalHandler == null)
		{
			/*
			 *  Old configuration not loaded; 
			 *  Now has a loading configuration
			 */
			try
			{
				NotificationConfig.Log logConfig = newConfig.getLogConfiguration();
				
				// Runs before any file is opened; a ConfigurationException from it propagates with
				// the handler still disabled.
				ConfigurationManager.validateLogConfiguration(logConfig);
				
				FileHandler handler = new FileHandler(getFileName(logConfig, filePattern), logConfig.getLimit().intValue(), NUM_FILES, !APPEND);
				handler.setFormatter(formatter);
				handler.setLevel(Level.ALL);
				applyLevel(newConfig);
				internalHandler = handler;
				cachedConfig = newConfig;
			}
			catch (IOException ioe)
			{
				this.reportError(
						"An error occurred creating the internal file handler.  This handler " + 
						"will be disabled until a valid configuration is applied.",
						ioe, ErrorManager.GENERIC_FAILURE);
				
				internalHandler = null;
				cachedConfig = null;
			}
		}
		else
		{
			/*
			 *  Old configuration loaded; 
			 *  Now has a loading configuration
			 */
			internalHandler.flush();
			// The old FileHandler is closed, releasing its files, before the new one is opened; if
			// opening then fails, the handler ends up disabled rather than left on the old
			// settings.
			internalHandler.close();
			internalHandler = null;
			cachedConfig = null;
			
			try
			{
				NotificationConfig.Log logConfig = newConfig.getLogConfiguration();
				FileHandler handler = new FileHandler(getFileName(logConfig, filePattern), logConfig.getLimit().intValue(), NUM_FILES, !APPEND);
				handler.setFormatter(formatter);
				handler.setLevel(Level.ALL);
				applyLevel(newConfig);
				internalHandler = handler;
				
				cachedConfig = newConfig;
			}
			catch (IOException ioe)
			{
				this.reportError(
						"An error occurred updating the internal file handler settings.  " + 
						"This handler will be disabled until a valid configuration is applied.",
						ioe, ErrorManager.GENERIC_FAILURE);
				
				internalHandler = null;
				cachedConfig = null;
			}
		}
	}

	public synchronized void testConfiguration(NotificationConfig config, LogRecord message)
	{
		if (config == null || config.getLogConfiguration() == null)
		{
			throw new IllegalArgumentException("The configuration object cannot be null");
		}
		
		if (message == null)
		{
			throw new IllegalArgumentException("The test message cannot be null");
		}
		
		if (internalHandler == null)
		{
			/*
			 *  Old configuration not loaded; 
			 *  New test configuration loaded
			 */
			NotificationConfig.Log testConfig = config.getLogConfiguration();
			performHandlerTest(testConfig, message);
		}
		else
		{
			/*
			 *  Old configuration loaded; 
			 *  New test configuration loaded
			 */
			NotificationConfig.Log currentConfig = cachedConfig.getLogConfiguration();
			NotificationConfig.Log testConfig = config.getLogConfiguration();
			
			// Only the directory is compared. When it differs, the test writes through a temporary
			// FileHandler and the live files are untouched.
			if (!currentConfig.getFile().equals(testConfig.getFile()))
			{
				/*
				 *  Old configuration loaded; 
				 *  New test configuration loaded; 
				 *  File names are different; 
				 */
				performHandlerTest(testConfig, message);
			}
			else
			{
				// With the same directory the live handler is used directly, bypassing this
				// handler's level in favour of the test level. For example, a SEVERE (1000)
				// message against a WARNING (900) level is written, and a null test level writes
				// nothing.
				if (testConfig.getLevel() != null && message.getLevel().intValue() >= testConfig.getLevel().intValue())
				{
					/*
					 *  Old configuration loaded; 
					 *  New test configuration loaded; 
					 *  file names are the same;
					 *  test message is at or above test level;  Do test
					 */
					internalHandler.publish(message);
				}
			}
		}
	}

	private String getFileName(NotificationConfig.Log config, String filePattern)
	{
		// Example: a file setting "/var/log" and the pattern "Foo_%g.log" give
		// "/var/log/Foo_%g.log"; a setting already ending in the separator gets no second one.
		String fileSep = System.getProperty("file.separator");
		String fileName = config.getFile();
		
		if (!fileName.endsWith(fileSep))
		{
			fileName +=	fileSep;
		}
		
		fileName += filePattern;
		
		return fileName;
	}

	private void applyLevel(NotificationConfig config)
	{
		Level level = config.getLogConfiguration().getLevel();
		if (level == null)
		{
			// A missing log level sets OFF rather than keeping the previous level.
			this.setLevel(Level.OFF);
		}
		else
		{
			this.setLevel(level);
		}
	}

	private void performHandlerTest(NotificationConfig.Log testConfig, LogRecord message)
	{
		try
		{
			// The temporary handler is opened, given the one message, flushed and closed within
			// this call, so a test leaves no file open; its level follows the test config, with
			// null meaning OFF.
			FileHandler tempHandler = new FileHandler(getFileName(testConfig, filePattern), testConfig.getLimit().intValue(), NUM_FILES, !APPEND);
			tempHandler.setFormatter(formatter);
			tempHandler.setLevel(testConfig.getLevel() == null ? Level.OFF : testConfig.getLevel());
			tempHandler.publish(message);
			tempHandler.flush();
			tempHandler.close();
		}
		catch (IOException ioe)
		{
			this.reportError(
					"An error occurred while testing the configuration", ioe,
					ErrorManager.GENERIC_FAILURE);
		}
	}
}
