package com.pelravex.service;

/**
 * Signals that a host service could not carry out a request, for example because the host could
 * not be reached or answered with an error.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
