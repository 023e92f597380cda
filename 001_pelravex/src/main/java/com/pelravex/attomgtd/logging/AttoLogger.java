/*
 * Logger base class whose subclasses choose their handlers in createHandlers, called from the
 * constructor with the initial configuration. log hands each record to the shared logging
 * executor, so level checks and handler output happen on that thread. setConfiguration and
 * testConfiguration forward to each attached AttoHandler and skip other handlers.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

abstract class AttoLogger extends Logger
{
	private final ScheduledExecutorService worker;
	
	public AttoLogger(String name, NotificationConfig config)
	{
		// No resource bundle is used. createHandlers runs in this constructor, before a subclass's
		// own fields are initialised, so implementations must not depend on them.
		super(name, null);
		
		this.worker = AttoLogManager.getLoggingThread();
		
		addHandlers(createHandlers(config));
	}
	
	@Override
	public void log(final LogRecord record)
	{
		// Resolve the caller on this thread, before the record is handed to the logging thread
		record.getSourceMethodName();
		
		//Offload the logging to a separate thread
		worker.schedule(new Runnable()
		{
			public void run()
			{
				// Logger.log(LogRecord) applies the level and filter and calls this logger's
				// handlers and then its parents' handlers, all on the executor thread.
				AttoLogger.super.log(record);
			}						
		}, 0, TimeUnit.SECONDS);
	}
	
	public void setConfiguration(NotificationConfig newConfig)
	{
		if (newConfig == null)
		{
			throw new IllegalArgumentException("The configuration object cannot be null");
		}
		
		for (Handler handler : this.getHandlers())
		{
			if (handler instanceof AttoHandler)
			{
				try
				{
					((AttoHandler) handler).setConfiguration(newConfig);
				}
				catch (ConfigurationException ce)
				{
					// A failing handler is reported and skipped, so the remaining handlers still
					// receive the configuration.
					System.err.println(
							"An error occurred applying the configuration to the handler: " + 
							handler.getClass().getSimpleName() + ".");
					ce.printStackTrace();
				}
			}
		}
	}
	
	public void testConfiguration(final NotificationConfig config, final LogRecord message)
	{
		if (config == null)
		{
			throw new IllegalArgumentException("The configuration object cannot be null");
		}
		
		if (message == null)
		{
			throw new IllegalArgumentException("The test message cannot be null");
		}
		
		for (Handler h : this.getHandlers())
		{
			if (h instanceof AttoHandler)
			{
				((AttoHandler)h).testConfiguration(config, message);
			}
		}
	}
	
	protected abstract List<Handler> createHandlers(NotificationConfig config);
	
	private void addHandlers(Collection<Handler> handlers)
	{
		for (Handler h : handlers)
		{
			this.addHandler(h);
		}
	}
}
