package com.pelravex.attomgtd.logging;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * A simple class used to provide credentials to the mail client.
 */
class SimpleAuthenticator extends Authenticator {
    /**
     * The credentials supplied during construction.
     */
    private final PasswordAuthentication authentication;

    /**
     * Constructs an object that will provide the supplied credentials.
     *
     * @param userName The name used to authenticate to the SMTP server.  This
     * parameter may be null or the empty String.
     * @param password The password for the user which is trying to log in to
     * the SMTP server.  This parameter may be null or the empty String.
     */
    public SimpleAuthenticator(final String userName, final String password) {
        super();
        // The credentials are built once, and the same object is returned for every authentication
        // request.
        authentication = new PasswordAuthentication(userName, password);
    }

    /**
     * Provides the credentials to the caller.
     *
     * @return The user name and password entered during construction.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }
}
