package com.pelravex.management.server.lib.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An instance of the ExceptionHandler class is used to hold zero or more
 * checked Exceptions.
 */
public final class ExceptionHandler {

    /**
     * The separator used to separate multiple detailed fault messages in a
     * single String.
     */
    private static final String SEPARATOR = ": ";

    /**
     * The name of this ExceptionHandler.
     */
    private final String m_name;

    /**
     * The list of recorded exceptions.
     */
    private final List<Exception> m_exceptions = new ArrayList<Exception>();

    /**
     * Flag indicating whether exception handling is enabled for the recording
     * of exceptions
     */
    private final boolean m_enabled;

    /**
     * Convenience allowing an ExceptionHandler to optionally handle a throwable
     * condition.
     * <p>
     * If the exceptionHandle parameter is null, the condition is thrown
     * directly,. If exceptionHandler parameter is non-null, the condition is
     * delegated to the specified ExceptionHandler.
     * 
     * @param <T>
     *            the type of Exception to be thrown
     * @param exceptionHandler
     *            may be null.
     * @param exception
     *            the condition to be prosessed
     * 
     * @exception <T>
     *                when exceptionHandler is null.
     */
    public static <T extends Exception> void handle(
            final ExceptionHandler exceptionHandler, final T exception)
            throws T {
        // Without a handler nothing is recorded and the caller sees the original exception.
        if (null != exceptionHandler) {
            exceptionHandler.handle(exception);
        } else {
            // The same object is rethrown, so its stack trace and type are preserved.
            throw exception;
        }
    }

    /**
     * Public constructor.
     * <p>
     * Equivalent to calling:<br>
     * <code>ExceptionHandler(null,true);</code>
     */
    public ExceptionHandler() {
        // The handler is unnamed and enabled, so every exception is recorded rather than rethrown.
        this(null, true);
    }

    /**
     * Public constructor.
     * 
     * @param name
     *            can be any string, or null.
     * @param enabled
     *            setting whether or not the instance is enabled.
     */
    public ExceptionHandler(final String name, final boolean enabled) {
        m_enabled = enabled;
        m_name = name;
    }

    /**
     * Returns the number of handled exceptions.
     * 
     * @return the number of handled exceptions.
     */
    public int getExceptionCount() {
        return m_exceptions.size();
    }

    /**
     * Returns the exception message or null If there are no detailed faults.
     */
    public String getExceptionMessages() {
        // The result is null rather than an empty string when nothing has been recorded.
        if (m_exceptions.size() <= 0)
            return null;
        StringBuilder messages = new StringBuilder();
        for (Iterator<Exception> iterator = m_exceptions.iterator(); iterator
                .hasNext();) {
            Exception element = iterator.next();
            // Each entry has the form SimpleName(message), joined by ": ". For example:
            // IOException(disk full): IllegalStateException(busy).
            messages.append(element.getClass().getSimpleName());
            messages.append('(');
            messages.append(ThrowableUtil.getLocalizedMessage(element));
            messages.append(')');
            // The separator goes only between entries, never after the last one.
            if (iterator.hasNext())
                messages.append(SEPARATOR);
        }
        return messages.toString();
    }

    /**
     * Returns an unmodified view of the handled exceptions as a List.
     * 
     * @return an unmodified view of the handled exceptions as a List.
     */
    public List<Exception> getExceptions() {
        // The view reflects exceptions added later, but callers cannot change the list through it.
        return Collections.unmodifiableList(m_exceptions);
    }

    /**
     * Returns the name of this ExceptionHandler as specified in the
     * constructor.
     * 
     * @return the name of this ExceptionHandler as specified in the
     *         constructor.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Handle the specified exception.
     * <p>
     * The exceptions is either recorded for later inspection, or is rethrown,
     * depending on {@link #willHandle}.
     * <p/>
     * The result of this method MUST be identical to {@link #handleAlways} if
     * {@link #willHandle} returns true.
     * 
     * @param <T>
     *            the type of Exception to be thrown
     * @param exception
     *            The exceptions to be saved for later inspection.
     * @exception <T>
     *                if this instance rethrows the exception.
     */
    public <T extends Exception> void handle(T exception) throws T {
        // When disabled, every exception is rethrown unchanged and the list stays empty.
        if (willHandle(exception)) {
            m_exceptions.add(exception);
        } else {
            throw exception;
        }
    }

    /**
     * Handle the specified exception.
     * <p>
     * Always, and only if can be handled, added to the list of exceptions for
     * later inspection.
     * 
     * @param exception
     *            The exceptions to be saved for later inspection.
     * 
     * @throws IllegalStateException
     *             if this throwable can not be handled.
     */
    public void handleAlways(Exception exception) {
        if (willHandle(exception)) {
            m_exceptions.add(exception);
        } else {
            // The original exception appears only through its toString in the message; it is not
            // attached as the cause.
            throw new IllegalStateException("Could not handle exception: "
                    + exception);
        }
    }

    /**
     * Prints the exceptions (with StackTrace) to <code>System.err</code>.
     */
    public void printExceptions() {
        for (Iterator<Exception> iterator = m_exceptions.iterator(); iterator
                .hasNext();) {
            Exception element = (Exception) iterator.next();
            // printStackTrace writes to System.err, in the order the exceptions were recorded.
            element.printStackTrace();
        }
    }

    /**
     * Test method to see if the exception is handled.
     * 
     * @param exception
     *            the exception to be tested.
     * 
     * @return true if this instance will record the specified exception.
     */
    protected boolean willHandle(final Exception exception) {
        // The exception argument is not consulted. The answer depends only on the flag fixed at
        // construction, unless a subclass overrides this method.
        return m_enabled;
    }
}
