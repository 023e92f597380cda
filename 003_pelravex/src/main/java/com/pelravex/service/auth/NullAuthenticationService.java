package com.pelravex.service.auth;

import javax.security.auth.login.LoginException;

/**
 * Login without credentials, for a host that does not authenticate its clients.
 */
public interface NullAuthenticationService extends AuthenticationService {

    void login() throws LoginException, InterruptedException;
}
