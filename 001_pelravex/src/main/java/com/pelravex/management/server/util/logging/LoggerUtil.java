package com.pelravex.management.server.util.logging;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 *	A logger utilities class.
 */

public final class LoggerUtil {

    // ================================================================================================================
    // STATIC METHODS

    /**
     * Add all the handlers to the logger.
     *
     * @param logger    the logger to which the handlers will be added.
     * @param handlers  the set of handlers to be added.
     *
     * @exception  java.lang.SecurityException
     *  if a security manager exists and if the caller does not have
     *  <code>LoggingPermission("control")</code>.
     */
    public static void addAllHandlers(final Logger logger, final Set<Handler> handlers) throws SecurityException {
        final Iterator<Handler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            // LogManager's managed loggers reject addHandler, so this throws
            // UnsupportedOperationException for them.
            logger.addHandler(iterator.next());
        }
    }

    /**
     * Create a log record with the given level and message and remember the logger name which created it.
     *
     * @param logger    the logger which will be associated with the log record
     * @param level     the level of the log record
     * @param message   the message of the log record
     *
     * @return  the log record with remembered logger name.
     */
    public static LogRecord createRecord(final Logger logger, final Level level, final String message) {
        final LogRecord record = new LogRecord(level, message);
        // The logger name lets UniqueIdFormat find the logger again.
        record.setLoggerName(logger.getName());

        return record;
    }

    /**
     * Parses a level name string into a Level if possible.
     *
     * @param name a nullable level name string.
     * @param defaultValue the default if the level parse cannot be done.
     *
     * @return the parsed level or the default level.
     */
    public static Level parseLevel(String name, Level defaultValue) {
        try {
            // Level.parse accepts names and integer values, e.g. "WARNING" or "900". Anything it
            // rejects, and null, yields defaultValue.
            Level level = (null != name) ? Level.parse(name) : defaultValue;
            return level;
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Remove all the handlers from the logger.
     *
     * @param logger        the logger to be stripped of it's handlers.
     * @param closeHandlers <code>true</code> if all handlers are to be closed and all the resources the handlers
     *                      hold are given up.
     *
     * @exception  java.lang.SecurityException
     *  if a security manager exists and if the caller does not have
     *  <code>LoggingPermission("control")</code>.
     */
    public static void removeAllHandlers(final Logger logger, final boolean closeHandlers) throws SecurityException {
        final Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            // On a LogManager managed logger removeHandler is ignored, so its handlers stay
            // attached, though they are closed when closeHandlers is true.
            logger.removeHandler(handler);
            if (closeHandlers) {
                handler.close();
            }
        }
    }

    // ================================================================================================================
    // PRIVATE CONSTRUCTORS

    /**
     * Utility classes should not have a public (or default) constructor.
     */
    private LoggerUtil() {
    }
}
