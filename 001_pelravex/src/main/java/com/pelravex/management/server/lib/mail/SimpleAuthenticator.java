/*
 * Hands the mail library a fixed user name and password, built once into a PasswordAuthentication
 * at construction and returned unchanged on every request; the char[] constructor copies both
 * arrays into Strings first.
 */
package com.pelravex.management.server.lib.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class SimpleAuthenticator extends Authenticator {

   private final PasswordAuthentication m_passwordAuthenticator;

   public SimpleAuthenticator(final char[] userName, final char[] password) {

      this(
          new String(userName), //  User name.
          new String(password) //  Password.
      );

   }

   public SimpleAuthenticator(final String userName, final String password) {

      m_passwordAuthenticator = new PasswordAuthentication(userName, password);

   }

   @Override
   protected PasswordAuthentication getPasswordAuthentication() {

      return m_passwordAuthenticator;

   }

}
