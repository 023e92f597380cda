package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.logging.LogRecord;

/**
 * Implemented by handlers that AttoLogger reconfigures and tests. Handlers that do not implement
 * it are skipped. AttoLogManager calls these methods with the logging executor paused.
 * AdapterLogger also calls setConfiguration while the logger is still being constructed.
 * testConfiguration must not change the configuration that is applied.
 */
interface AttoHandler
{
	/**
	 * This method is called when the ConfigurationManager receives a new
	 * configuration, and must either re-initialize with the new configuration or
	 * disable itself until a valid configuration is applied.<p>
	 * 
	 * If the handler's initialization has been postponed because of a problem with
	 * the configuration data, the handler will initialize against the newly applied
	 * configuration.
	 * 
	 * @param newConfig the new configuration object.
	 * @throws ConfigurationException used to signal that there was an error applying configuration information.
	 */
	void setConfiguration(final NotificationConfig newConfig)
		throws ConfigurationException;
	
	/**
	 * This method is called to tell this handler to test a configuration that
	 * is not the current configuration.<p>
	 * 
	 * If this handler is disabled, the testMessage will be used to test the provided
	 * configuration information.<p>
	 * 
	 * If this handler is enabled, the testMessage will be used to test the provided 
	 * configuration information if the file name is different (in that case the
	 * handler must log the message to a different file).  If the file 
	 * names are the same, each handler  must take the testMessage and provide it to 
	 * the current, active handler which deals with logging and let it decide whether 
	 * to log the message to the file or ignore it.<p>
	 * 
	 * The configuration argument passed in must have been pre-validated.
	 * 
	 * @param config the configuration with which the handler will test.
	 * @param message the message to test with.
	 */
	void testConfiguration(final NotificationConfig config, final LogRecord message);
}
