package com.pelravex.attomgtd.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Reports handler errors as SEVERE records through an internal ConsoleHandler,
 * naming the code that reported the error as the record's source.
 */
class ErrorManager extends java.util.logging.ErrorManager
{
	/**
	 * One instance is shared by all handlers. error is synchronized so that concurrent reports go
	 * out one at a time.
	 */
	private static final ErrorManager INSTANCE = new ErrorManager();

	private final ConsoleHandler console;

	private ErrorManager()
	{
		console = new ConsoleHandler();
	}

	public synchronized void error(String msg, Exception ex, int code)
	{
		LogRecord rec = new LogRecord(Level.SEVERE, msg);
		rec.setThrown(ex);

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Index 3 skips getStackTrace, this method and Handler.reportError, so the record names
		// the handler method that reported the error.
		rec.setSourceClassName(stackTrace[3].getClassName());
		rec.setSourceMethodName(stackTrace[3].getMethodName());

		console.publish(rec);
	}

	public static ErrorManager getInstance()
	{
		return INSTANCE;
	}
}
