package com.pelravex.service.auth;

import javax.security.auth.login.LoginException;

/**
 * Login with an operating system account of the host. The password array is cleared when the
 * call returns.
 */
public interface OsAuthenticationService extends AuthenticationService {

    void login(String username, char[] password) throws LoginException, InterruptedException;
}
