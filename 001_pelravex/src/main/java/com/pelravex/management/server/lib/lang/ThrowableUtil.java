package com.pelravex.management.server.lib.lang;

/**
 * Utility methods for common Throwables.
 */
public final class ThrowableUtil {

    /**
     * Convenience method of Throwable.getLocalizedMessage
     * 
     * @param throwable
     *            The Throwable to get the localized message from or the
     *            toString of the Object if a localized message does not exist.
     * @return String representation of this Throwable object.
     */
    public static String getLocalizedMessage(Throwable throwable) {
        // getLocalizedMessage is null when no message was given. The fallback toString then yields
        // at least the class name.
        final String localizedMessage = throwable.getLocalizedMessage();
        return null != localizedMessage ? localizedMessage : throwable
                .toString();
    }

    /**
     * Convenience method of Throwable.getLocalizedMessage
     * 
     * @param throwable
     *            The Throwable to get the localized message from or the
     *            toString of the Object if a localized message does not exist.
     * @return String representation of this Throwable object.
     */
    public static String getMessage(Throwable throwable) {
        // This reads the localized message too, so it returns exactly what getLocalizedMessage
        // does.
        final String message = throwable.getLocalizedMessage();
        return null != message ? message : throwable.toString();
    }

    /**
     * Tries to unwrap an input exception from any previously wrapped, i.e.
     * previously passed as cause argument to any constructor taking it as an
     * argument, exception.
     * <p>
     * If the input exception does not wrap an exception, {@code throwable} is
     * returned.
     * 
     * @param throwable
     *            The exception to unwrap.
     * @return The non-null wrapped exception or {@code throwable} if there is
     *         no exception wrapped in this exception.
     */
    public static Throwable unwrapThrowable(final Throwable throwable) {
        // Only one level is unwrapped; a cause's own cause is not followed.
        final Throwable exception = throwable.getCause();
        return null != exception ? exception : throwable;
    }

    /**
     * This class cannot be instantiated
     */
    private ThrowableUtil() {
        super();
    }
}
