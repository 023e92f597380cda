package com.pelravex.service.auth;

/**
 * A way to log in to a host. A host offers one service per kind of login it accepts.
 */
public interface AuthenticationService {

    /**
     * Tells whether a login can still be tried: false once a login succeeded or the host closed
     * the login after a fatal error.
     */
    boolean isOpen();

    /** The host's message about the last failed login, or null. */
    String getStatusMessage();
}
