/*
 * Builds the single handler for the SNMP logger: a file handler writing snmp_%g.log, which then
 * gets the supplied configuration. A null configuration, or one with no log configuration, is
 * rejected before any handler is created.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;

class SnmpLogger extends AttoLogger {
    public SnmpLogger(final String name, final NotificationConfig config) {
        super(name, config);
    }

    protected List<Handler> createHandlers(final NotificationConfig config) {
        // The message mentions only a null configuration, but the exception is also thrown when
        // getLogConfiguration() returns null.
        if (config == null || config.getLogConfiguration() == null) {
            throw new IllegalArgumentException("The configuration object "
                    + "cannot be null");
        }

        List<Handler> handlers = new ArrayList<Handler>();
        handlers.add(new AttoFileHandler("snmp_%g.log", false));
        for (Handler h : handlers) {
            if (h instanceof AttoHandler) {
                // If applying the configuration fails, the error is printed to standard error and
                // the handler is still returned.
                try {
                    ((AttoHandler) h).setConfiguration(config);
                } catch (ConfigurationException ce) {
                    System.err.println("An error occurred applying the " +
                            "initial configuration to handler: " + h.getClass
                            ().getSimpleName() + ".  This handler " +
                            "will be disabled until a valid configuration is" +
                            " applied.");
                    ce.printStackTrace();
                }
            }
        }
        return handlers;
    }
}
