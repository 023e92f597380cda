/*
 * LogManager that builds an AttoLogger subclass for each new logger name, choosing the subclass
 * from the name through LoggerType. It keeps each AttoLogger it builds in a map so configuration
 * changes and tests reach their handlers. Records from these loggers run on one shared executor.
 * setConfiguration and testConfiguration pause it around their passes, and reset waits on it
 * before the handlers are closed. The JDK's own root logger is handled in addLogger by moving a
 * RootLogger's handlers onto it.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AttoLogManager extends LogManager
{
	/**
	 * The single instance handed to every AttoLogger through getLoggingThread, so all their
	 * records go to the same executor.
	 */
	private static final PauseableExecutorService EXECUTOR = new PauseableExecutorService(1, new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "ATTO Logging Thread");
		}
	});
	/**
	 * Includes the RootLogger made for the JDK root logger, which is never itself registered with
	 * LogManager; the concurrent map lets getLogger insert while configuration passes iterate.
	 */
	private final Map<String, AttoLogger> loggers = new ConcurrentHashMap<String, AttoLogger>();
	private static final ConfigurationManager CONFIG_MANAGER = ConfigurationManager.getInstance();
	
	static final ScheduledExecutorService getLoggingThread()
	{
		return EXECUTOR;
	}
	
	/**
	 * The JDK adds its own root logger when it starts, before anything asks for the name "", so
	 * it gets the handlers of the ROOT type's logger here.
	 */
	@Override
	public boolean addLogger(Logger logger)
	{
		boolean added = super.addLogger(logger);
		// Fires only when a non-Atto logger named "" is newly registered. The RootLogger is kept
		// only as owner of the handlers, so configuration driven through the map reaches the same
		// handler objects now on the JDK root logger.
		if (added && LoggerType.ROOT.isLoggerType(logger.getName()) && !(logger instanceof AttoLogger))
		{
			AttoLogger root = new RootLogger(logger.getName(), CONFIG_MANAGER.getConfiguration());
			loggers.put(root.getName(), root);
			for (Handler h : logger.getHandlers())
			{
				logger.removeHandler(h);
			}
			for (Handler h : root.getHandlers())
			{
				logger.addHandler(h);
			}
		}
		return added;
	}
	
	@Override
	public Logger getLogger(String name)
	{
		//Get the logger if it exists.  
		Logger logger = super.getLogger(name);
		
		//If the logger did not exist, create one and return it
		if (logger == null)
		{
			NotificationConfig config = CONFIG_MANAGER.getConfiguration();
			// The first LoggerType in declaration order that matches wins. VDA names and names
			// matching none get a DefaultLogger, for example "<system name>.foo.vda" or "<system
			// name>.foo.bar".
			LoggerType lt = getLoggerType(name);
			
			if (lt == null)
			{
				logger = new DefaultLogger(name, config);
				logger.setLevel(Level.ALL);
			}
			else
			{
				switch (lt)
				{
					case ROOT:
						logger = new RootLogger(name, config);
						logger.setLevel(Level.ALL);
						break;
					case SYSTEM:
						logger = new SystemLogger(name, config);
						// Level.parse accepts a name such as "FINE" or a number such as "500"; any
						// value it rejects leaves CONFIG.
						Level debugLevel = Level.CONFIG;
						
						String level = System.getProperty(
								"com.pelravex.attomgtd.logging.debugLevel",
								"CONFIG");
						
						try
						{
							debugLevel = Level.parse(level);
						}
						catch (IllegalArgumentException e)
						{
							System.err.println("Invalid debug log level: " + 
									level + "." + 
									"  Using the default level of " + debugLevel +
									".");
							e.printStackTrace();
						}
						logger.setLevel(debugLevel);
						break;
					case ADAPTER:
						logger = new AdapterLogger(name, config);
						logger.setLevel(Level.ALL);
						break;
					case SNMP:
						logger = new SnmpLogger(name, config);
						logger.setLevel(Level.ALL);
						break;
					default:
						logger = new DefaultLogger(name, config);
						logger.setLevel(Level.ALL);
						break;
				}
			}
			
			//Also pass records on to the parent logger's handlers
			logger.setUseParentHandlers(true);
			
			//Register the logger with the LogManager, then put it in the map
			if (this.addLogger(logger))
			{
				loggers.put(name, (AttoLogger) logger);
			}
			else
			{
				// addLogger returns false when another thread registered this name first. That
				// logger is returned instead, and the one built here is dropped without entering
				// the map.
				logger = super.getLogger(name);
			}
		}
		
		// The property is read on every fetch, so it can be turned on while the program runs.
		// Privileged, since the JDK also fetches loggers from callers without permissions (RMI).
		Boolean debug = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				return Boolean.getBoolean("com.pelravex.attomgtd.logging.debug");
			}
		});
		if (debug) System.err.println("==> Logger fetched: " + getLoggerDetails(logger));
		
		return logger;
	}
	
	// Applies a new configuration to all known loggers.
	public synchronized void setConfiguration(NotificationConfig newConfig)
	{
		// Being synchronized keeps configuration and test passes from overlapping, and resume sits
		// in finally so an exception from a logger cannot leave the executor paused.
		EXECUTOR.pause();
		try
		{
			for (AttoLogger al : loggers.values())
			{
				al.setConfiguration(newConfig);
			}
		}
		finally
		{
			EXECUTOR.resume();
		}
	}
	
	// Tests a configuration against all known loggers.
	public synchronized void testConfiguration(NotificationConfig config)
	{
		EXECUTOR.pause();
		try
		{
			LogRecord testRecord = new LogRecord(Level.SEVERE, "This is a notification test message.");
			
			for (AttoLogger al : loggers.values())
			{
				al.testConfiguration(config, testRecord);
			}
		}
		finally
		{
			EXECUTOR.resume();
		}
	}
	
	// Writes the records already handed to the logging thread before the handlers are closed.
	@Override
	public void reset()
	{
		try
		{
			// get blocks until the empty task has run; any exception, including interruption, is
			// swallowed so the reset still happens.
			EXECUTOR.submit(new Runnable() { public void run() {} }).get();
		}
		catch (Exception e)
		{
			// The handlers are closed all the same.
		}
		super.reset();
	}
	
	public static String getLoggerDetails(Logger logger)
	{
		if(logger == null) throw new IllegalArgumentException("The logger cannot be null");
		
		StringBuilder buffer = new StringBuilder(2048);
		
		buffer
        	.append("Logger Name=\"").append(logger.getName()).append("\": ")
            .append("Level=").append(logger.getLevel()).append(", ")
            .append("Handlers=[");
				
        // length marks the end of "Handlers=[", so a comma goes only before later entries, for
        // example Handlers=[AttoFileHandler(ALL), ConsoleHandler(INFO)].
        int length = buffer.length();
        for (Handler h : logger.getHandlers())
		{
        	if (buffer.length() != length) buffer.append(", ");
        	buffer.append(h.getClass().getSimpleName()).append("(").append(h.getLevel().toString()).append(")"); 
        }
        		
        buffer.append("]");
        		
        return buffer.toString();
	}
	
	/*package*/ LoggerType getLoggerType(String name)
	{
		// Order matters. SYSTEM precedes ADAPTER, so the bare system name never reaches ADAPTER's
		// substring(1). ADAPTER rejects names ending in ".snmp" or ".vda", so those fall through
		// to SNMP or VDA.
		for (LoggerType lt : LoggerType.values())
		{
			if (lt.isLoggerType(name))
			{
				return lt;
			}
		}
		
		return null;
	}
	
	
	public static enum LoggerType
	{
		ROOT("")
		{
			@Override
			public boolean isLoggerType(String name)
			{
				return uniqueId.equals(name);
			}
			
			@Override
			public String getReadableName(String loggerName)
			{
				return uniqueId;
			}
		},
		SYSTEM(ManagementServer.class.getName())
		{
			@Override
			public boolean isLoggerType(String name)
			{
				return uniqueId.equals(name);
			}
			
			@Override
			public String getReadableName(String loggerName)
			{
				return "System";
			}
		},
		ADAPTER("")
		{
			@Override
			public boolean isLoggerType(String name)
			{
				if (name == null)
				{
					return false;
				}
				
				// ADAPTER ignores its own uniqueId and matches a direct child of the system
				// logger: "<system name>.Foo" matches, while "<system name>.Foo.Bar" has a further
				// '.' and does not.
				if (name.startsWith(SYSTEM.getUniqueId()))
				{
					String rest = name.substring(SYSTEM.getUniqueId().length());
					if (!rest.endsWith(VDA.getUniqueId()) && !rest.endsWith(SNMP.getUniqueId()))
					{
						String theRest = rest.substring(1); // Get rid of the leading '.' so it doesn't match.
						if (theRest.contains("."))
						{
							return false;
						}
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			
			@Override
			public String getReadableName(String loggerName)
			{
				if (loggerName != null && !"".equals(loggerName))
				{
					int pos = loggerName.lastIndexOf(".");
					return loggerName.substring(pos + 1);
				}
				else
				{
					return "";
				}
			}
		},
		SNMP(".snmp")
		{
			@Override
			public boolean isLoggerType(String name)
			{
				if (name == null)
				{
					return false;
				}
				// Both the system prefix and the ".snmp" suffix are required, for example "<system
				// name>.Foo.snmp"; VDA below needs only its suffix.
				return name.startsWith(SYSTEM.getUniqueId()) && name.endsWith(uniqueId);
			}
			
			public String getReadableName(String loggerName)
			{
				return "Snmp";
			}
		},
		VDA(".vda")
		{
			@Override
			public boolean isLoggerType(String name)
			{
				if (name == null)
				{
					return false;
				}
				
				return name.endsWith(uniqueId);
			}
			
			@Override
			public String getReadableName(String loggerName)
			{
				if (loggerName != null && !"".equals(loggerName))
				{
					// For "a.b.Foo.vda" the last segment is cut to give "a.b.Foo", whose last
					// segment "Foo" is returned.
					int pos = loggerName.lastIndexOf(".");
					String s = loggerName.substring(0, pos);
					pos = s.lastIndexOf(".");
					return s.substring(pos + 1, s.length());
				}
				else
				{
					return "";
				}
			}
		};
		
		protected final String uniqueId;
		
		private LoggerType(String uniqueId)
		{
			this.uniqueId = uniqueId;
		}
		
		public abstract boolean isLoggerType(String name);
		
		private String getUniqueId() { return uniqueId; }
		
		public abstract String getReadableName(String loggerName);
	}
}
