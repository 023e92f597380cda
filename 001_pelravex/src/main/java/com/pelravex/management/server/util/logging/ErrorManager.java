package com.pelravex.management.server.util.logging;

import com.pelravex.management.server.ManagementServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class provides the base functionality for managing errors encountered by the
 * ManagementServer project.</p>
 */
public class ErrorManager extends java.util.logging.ErrorManager
{
    /**
     * This holder builds INSTANCE on the first getInstance() call, and JVM class initialization
     * makes that creation thread-safe without locking.
     */
    private static final class Singleton
    {
        public static final ErrorManager INSTANCE;

        /**
         * Create and initialize the singleton object.
         */
        static
        {
            INSTANCE = new ErrorManager();
        }
    } // Singleton

    // the logger to use when logging error messages
    private static final Logger LOGGER;

    static
    {
        // Reports go to the ManagementServer logger and whatever handlers it has.
        LOGGER = Logger.getLogger(ManagementServer.class.getName());
    }

    /**
     * Retrieve the singleton instance of this class.
     * @return The singleton instance of this class.
     */
    public static ErrorManager getInstance()
    {
        return Singleton.INSTANCE;
    } // getInstance

    /**
     * Private constructor for the singleton class.
     */
    private ErrorManager()
    {

    } // ErrorManager

    /**
     * Process the error report.
     * @param msg
     *        The error message.
     * @param exception
     *        Optional exception, null when not present.
     * @param code
     *        The error code.
     * @see java.util.logging.ErrorManager#error(java.lang.String, java.lang.Exception, int)
     */
    @Override
    public synchronized void error(final String msg, final Exception exception, final int code)
    {
        final StringBuilder logMessage;

        // Code 2 with msg "disk full" gives "Logger handler error: 2: disk full", and with a null
        // msg it gives "Logger handler error: 2.".
        logMessage = new StringBuilder("Logger handler error: ").append(code);

        if (null != msg)
        {
            logMessage.append(": ").append(msg);
        }
        else
        {
            logMessage.append('.');
        }

        // The exception may be null, in which case the record carries no thrown value.
        LOGGER.log(Level.SEVERE, logMessage.toString(), exception);
    } // error

    /**
     * Reports an error through the error manager.
     * @param msg
     *        The error message.
     * @param ex
     *        Optional exception, null when not present.
     * @param code
     *        The error code.
     * @see java.util.logging.ErrorManager#error(java.lang.String, java.lang.Exception, int)
     */
    public void reportError(final String msg, final Exception ex, final int code)
    {
        // Any exception thrown while reporting is caught here so that it never reaches the caller,
        // and System.err is used because it bypasses the logger.
        try
        {
            error(msg, ex, code);
        }
        catch (Exception ex2)
        {
            System.err.println("ErrorManager.reportError exception caught:");
            ex2.printStackTrace();
        }
    } // reportError

} // ErrorManager
