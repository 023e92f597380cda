/*
 * Base class for java.util.logging handlers that adds a toString showing the class name and level,
 * and a formatRecord helper that subclasses use to turn a LogRecord into text.
 */
package com.pelravex.management.server.handlers;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A simple superclass for Java logging handlers.
 *
 */
public abstract class LoggerHandler extends Handler {

    //==
    //== Class Constants
    //==
    private static final Formatter DEFAULT_FORMATTER = new SimpleFormatter();

    //==
    //== Public Interface Methods
    //==
    @Override
    public String toString() {
        return this.getClass().getName() + "[level=" + this.getLevel() + "]";
    }

    //==
    //== Protected Helper Methods
    //==
    protected String formatRecord(LogRecord record) {
        Formatter formatter = this.getFormatter();
        // Uses this handler's own formatter when one is set, and otherwise a single
        // SimpleFormatter shared by all instances.
        return null != formatter ? formatter.format(record) : DEFAULT_FORMATTER.format(record);
    }
}
