/*
 * Base for handlers that turn log records into beeps: subclasses supply publish, produceBeep and
 * stopBeeping, while this class fixes how a NotificationConfig maps onto the handler level. The
 * constructor sends handler errors to the shared ErrorManager. Unless the enableSNMPAlerts system
 * property is true, it also installs a filter that drops records from loggers whose names end in
 * ".snmp". All subclass instances schedule their beeps on one static single-thread executor.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

abstract class AbstractBeepHandler extends Handler implements AttoHandler
{
	// Single shared thread on which beeps are scheduled.
	protected static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "ATTO Beep Thread");
		}
	});
	
	protected AbstractBeepHandler()
	{
		this.setErrorManager(ErrorManager.getInstance());
		
		final String propertyName = "com.pelravex.attomgtd.logging.BeepHandler.enableSNMPAlerts";
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case, so by default SNMP records are filtered out.
		boolean enableSnmpAlerts = Boolean.getBoolean(propertyName);
		if (!enableSnmpAlerts)
		{
			this.setFilter(new BeepHandlerFilter());  // Filter out messages from the SNMP loggers
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.Handler#close()
	 */
	public abstract void close();
	
	/* (non-Javadoc)
	 * @see java.util.logging.Handler#flush()
	 */
	public abstract void flush();
	
	/* (non-Javadoc)
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	public abstract void publish(LogRecord record);
	
	protected abstract void produceBeep(LogRecord message);
	
	protected abstract void stopBeeping();
	
	public final void setConfiguration(NotificationConfig newConfig)
		throws ConfigurationException
	{
		if (newConfig == null)
		{
			throw new IllegalArgumentException("The NotificationConfig instance cannot be null.");
		}

		// The handler level doubles as the on/off switch. A null or invalid audible level stops
		// any beep in progress and sets OFF, and an invalid one also throws after disabling, so
		// the handler stays silent until a valid config arrives.
		Level level = newConfig.getAudibleLevel();
		if (level == null)
		{
			stopBeeping();
			this.setLevel(Level.OFF);
		}
		else
		{
			if (!ConfigurationManager.validateLevel(level))
			{
				stopBeeping();
				this.setLevel(Level.OFF);
				throw new ConfigurationException("Invalid audible level: " + level);
			}
			else
			{
				// An explicit OFF level also stops current beeping before it is stored; any other
				// valid level only replaces the level.
				if (level == Level.OFF)
				{
					stopBeeping();
				}
				this.setLevel(level);
			}
		}
	}
	
	public abstract void testConfiguration(NotificationConfig config, LogRecord message);
	
	
	private class BeepHandlerFilter implements Filter
	{
		//SNMP loggers end in ".snmp", so stop them from notifying BeepHandler instances.
		public boolean isLoggable(LogRecord record)
		{
			String loggerName = record.getLoggerName();
			if (loggerName.endsWith(".snmp"))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}
}
