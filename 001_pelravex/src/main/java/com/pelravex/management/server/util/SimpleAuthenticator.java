/*
 * Hands the mail library one fixed username and password, built once at construction and returned
 * unchanged on every request; the char-array constructor turns both arrays into Strings first.
 */
package com.pelravex.management.server.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class SimpleAuthenticator extends Authenticator
{
   private final PasswordAuthentication m_passwordAuthenticator;

   public SimpleAuthenticator(char[] userName, char[] password)
   { this(new String(userName), new String(password)); }

   public SimpleAuthenticator(String userName, String password)
   { m_passwordAuthenticator = new PasswordAuthentication(userName, password); }

	@Override
   protected PasswordAuthentication getPasswordAuthentication()
   { return m_passwordAuthenticator; }
}
