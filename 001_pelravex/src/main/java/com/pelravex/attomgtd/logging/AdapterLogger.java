/*
 * Logger whose only handler is an AttoFileHandler, without stack traces, writing to files named
 * after the last segment of the logger name. The initial configuration is applied at creation. If
 * it is rejected, the handler is still kept but stays disabled until a later setConfiguration
 * succeeds.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;

class AdapterLogger extends AttoLogger
{
	public AdapterLogger(String name, NotificationConfig config)
	{
		super(name, config);
	}
	
	protected List<Handler> createHandlers(NotificationConfig config)
	{
		if (config == null || config.getLogConfiguration() == null)
		{
			throw new IllegalArgumentException("The configuration object cannot be null");
		}
		
		List<Handler> handlers = new ArrayList<Handler>();
		
		handlers.add(new AttoFileHandler(getFilePattern(this.getName()), false));
		
		for (Handler h : handlers)
		{
			if (h instanceof AttoHandler)
			{
				try
				{
					((AttoHandler) h).setConfiguration(config);
				}
				catch (ConfigurationException ce)
				{
					System.err.println(
							"An error occurred applying the initial configuration to handler: " + 
							h.getClass().getSimpleName() + ".  This handler " +
							"will be disabled until a valid configuration is" + 
							" applied.");
					ce.printStackTrace();
				}
			}
		}
		
		return handlers;
	}
	
	// Calculates the log file pattern from the characters after the last '.' to the end of the logger name.
	private static String getFilePattern(String loggerName)
	{
		int pos = loggerName.lastIndexOf(".");
		// For "a.b.Foo" this gives "Foo_%g.log", where %g is the FileHandler generation number;
		// with no '.', lastIndexOf returns -1 and the whole name is used.
		return loggerName.substring(pos + 1) + "_%g.log";
	}
}
