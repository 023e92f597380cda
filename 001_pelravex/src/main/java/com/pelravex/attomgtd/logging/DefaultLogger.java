/*
 * Logger with no handlers of its own; since AttoLogManager turns on parent handlers, its records
 * reach only ancestor handlers.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;

class DefaultLogger extends AttoLogger
{
	public DefaultLogger(String name, NotificationConfig config)
	{
		super(name, config);
	}
	
	protected List<Handler> createHandlers(NotificationConfig config)
	{
		return Collections.emptyList();
	}
}
