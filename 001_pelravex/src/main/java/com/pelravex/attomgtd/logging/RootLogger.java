/*
 * Builds the handler list for the root logger: a console handler and a file handler writing
 * ManagementServer_%g.log. The file handler filters out JDK-internal loggers and, unless a system
 * property allows it, records from VdaProvider classes. The configuration is then applied to every
 * handler that implements AttoHandler.
 */
package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class RootLogger extends AttoLogger {
    public RootLogger(final String name, final NotificationConfig config) {
        super(name, config);
    }

    protected List<Handler> createHandlers(final NotificationConfig config) {
        final List<Handler> handlers = new ArrayList<Handler>();
        handlers.add(new ConsoleHandler());

        final AttoFileHandler fileHandler = new AttoFileHandler
                ("ManagementServer_%g.log", true) {
            // Calls the parent's setConfiguration first, then sets INFO, so this file handler
            // always ends at INFO whatever level the configuration set. Reversing the two calls
            // would let the configuration overwrite it.
            public synchronized void setConfiguration(final NotificationConfig
                                                              newConfig) throws ConfigurationException {
                super.setConfiguration(newConfig);
                setLevel(Level.INFO);
            }
        };
        fileHandler.setFilter(new Filter() {
            public boolean isLoggable(final LogRecord record) {
                String src = record.getSourceClassName();
                // Boolean.getBoolean reads a system property, so records from classes ending in
                // VdaProvider are dropped unless the JVM is started with the RootLogger class name
                // plus ".enableVda" set to true.
                if (src != null && src.endsWith("VdaProvider")) {
                    if (!Boolean.getBoolean(RootLogger.class.getName() +
                            ".enableVda")) {
                        return false;
                    }
                }

                String s = record.getLoggerName();
                // A record with no logger name passes. Matching is by plain prefix, so
                // "javax.swing" (it starts with "java") and "sunrise" (it starts with "sun") are
                // also dropped.
                return s == null || !(s.startsWith("java") || s.startsWith("com.sun") ||
                        s.startsWith("sun"));
            }
        });
        handlers.add(fileHandler);
        for (Handler h : handlers) {
            if (h instanceof AttoHandler) {
                // A failing configuration is only reported to standard error; the loop goes on and
                // the handler stays in the returned list.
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
