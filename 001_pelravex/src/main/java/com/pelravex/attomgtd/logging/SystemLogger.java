package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.notification.CancelAudibleAlertEvent;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.NotificationEventListener;
import com.pelravex.service.notification.NotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * A specialized java.util.logging.Logger
 * for ATTO system wide logging.
 * 
 *
 */
class SystemLogger extends AttoLogger implements NotificationEventListener {

	/**
	 * The audible notification handler that handles the actual OS beeping.
	 */
	private AbstractBeepHandler osBeepHandler;
	
	/**
	 * The audible notification handler that handles the RAID beeping.
	 */
	private AbstractBeepHandler raidBeepHandler;
	
	/**
	 * SystemLogger
	 * 
	 * A logger class that contains general handlers that
	 * will be applied to every logger.  For instance, a {@link PopupHandler}
	 * and a {@link SystemEventLogHandler}.
	 * 
	 * @param loggerName a {@link String} that is the name of the
	 * SystemLogger.
	 * @param config an in memory configuration to be used for the configuration
	 * of each of the handlers upon creation
	 */
	public SystemLogger(String loggerName, NotificationConfig config) {
		super(loggerName, config);
	}

	/**
	 * The beep fields are assigned here, and they stay null when no notification service exists.
	 */
	protected List<Handler> createHandlers(NotificationConfig config) {
		
		if(config == null) {
			throw new IllegalArgumentException(
					"The configuration object cannot be null");
		}
		
		List<Handler> handlers = new ArrayList<Handler>();
		
		/*
		 * Add the beep and popup handlers when the notification
		 * service is available.
		 */
		final NotificationService service = NotificationService.getInstance();
		// Without a notification service, only the mail and event-log handlers are created, and
		// this logger never receives cancel events.
		if(service != null) {
			osBeepHandler = new OsBeepHandler(service);
			raidBeepHandler = new RaidBeepHandler();
			
			handlers.add(osBeepHandler);
			handlers.add(raidBeepHandler);
			handlers.add(new PopupHandler("ExpressSAS", service));
			
			// Registering here lets a CancelAudibleAlertEvent stop both beep handlers created just
			// above.
			service.addNotificationEventListener(this);
		}
		
		/*
		 * Add the periodic mail handler.
		 */
		handlers.add(new PeriodicMailHandler(Level.SEVERE, "ExpressSAS"));
		
		/*
		 * Create the system event log handler.
		 */
		handlers.add(new SystemEventLogHandler());
		
		/*
		 * Apply the initial configuration to each of the handlers.
		 */
		for(Handler h : handlers) {
			// Only AttoHandler instances receive the configuration. A failure on one handler is
			// reported and the loop continues with the rest. The failing handler keeps whatever
			// level its setConfiguration left, which is OFF for SystemEventLogHandler.
			if(h instanceof AttoHandler) {
				try {
					((AttoHandler)h).setConfiguration(config);
				}
				catch(ConfigurationException ce) {
					
					//In this case, an error occurred applying a configuration
					//for the specified handler.  It will be disabled until
					//a valid configuration is applied.
					System.err.println(
							new StringBuilder()
								.append("An error occurred applying the initial")
								.append(" configuration to handler: ")
								.append(h.getClass().getSimpleName())
								.append(".  This handler ")
								.append("will be disabled until a valid")
								.append(" configuration is")
								.append(" applied.")
								.toString());
					
					//Also, dump out the stacktrace in case it is helpful.
					ce.printStackTrace();
				}
			}
		}
			
		return handlers;
	}

	public void eventReceived(NotificationEvent event) {
		
		if(event == null) {
			throw new IllegalArgumentException(
					"The NotificationEvent cannot be null.");
		}
		
		// All other event types are ignored.
		if(event instanceof CancelAudibleAlertEvent) {
			// The null checks cover the case where no notification service existed when the
			// handlers were created.
			if(osBeepHandler != null) {
				osBeepHandler.stopBeeping();
			}
			
			if(raidBeepHandler != null) {
				raidBeepHandler.stopBeeping();
			}
		}
	}

}
