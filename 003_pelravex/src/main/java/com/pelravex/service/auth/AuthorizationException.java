package com.pelravex.service.auth;

import javax.security.auth.login.LoginException;

/**
 * The credentials were right, but the account may not manage the host.
 */
public class AuthorizationException extends LoginException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
