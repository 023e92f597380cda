/*
 * Supplies mail-session credentials held as ciphertext, decrypting both with a caller-supplied
 * Cipher each time the mail library asks for authentication. The Cipher must already be
 * initialised for decryption, because getPasswordAuthentication calls doFinal on it directly.
 */
package com.pelravex.management.server.lib.mail;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class CipherAuthenticator extends Authenticator {

   private final Cipher m_cipher;

   private final byte[] m_encryptedUsername;
   private final byte[] m_passwordCiphertext;

   public CipherAuthenticator(final Cipher cipher, final byte[] usernameCiphertext, final byte[] passwordCiphertext) {

      m_cipher = cipher;
      m_passwordCiphertext = passwordCiphertext;
      m_encryptedUsername = usernameCiphertext;

   }

   @Override
   protected PasswordAuthentication getPasswordAuthentication() {

      // Each doFinal resets the shared Cipher to its initialised state, so the username and
      // password can be decrypted back to back; the decrypted bytes become Strings in the platform
      // default charset.
      try {

         //  Decrypt mail server username and password.
         final PasswordAuthentication passwordAuthenticator = new PasswordAuthentication(
             new String(m_cipher.doFinal(m_encryptedUsername)), //  Mail server username.
             new String(m_cipher.doFinal(m_passwordCiphertext)) //  Mail server password.
         );

         return passwordAuthenticator;

      } catch (final IllegalBlockSizeException e) {
         Logger.getLogger(CipherAuthenticator.class.getName()).log(Level.WARNING, "Mail server credentials could not be decrypted.", e);
      } catch (final BadPaddingException e) {
         //  Decryption failed; no authentication is returned.
         Logger.getLogger(CipherAuthenticator.class.getName()).log(Level.WARNING, "Mail server credentials could not be decrypted.", e);
      }

      // Reached only after a decryption failure has been logged; null gives the mail library no
      // credentials.
      return null;

   }

}
