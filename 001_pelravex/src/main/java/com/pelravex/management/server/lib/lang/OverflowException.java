package com.pelravex.management.server.lib.lang;

/**
 * Thrown when the result of an arithmetic operation or a conversion does not fit in the range of
 * its variable type.
 */
public class OverflowException extends ArithmeticException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            describes the value that overflowed.
     */
    public OverflowException(final String message) {
        super(message);
    }

    /**
     * @param message
     *            describes the value that overflowed.
     * @param cause
     *            the exception that detected the overflow.
     */
    public OverflowException(final String message, final Throwable cause) {
        super(message);
        initCause(cause);
    }
}
