/*
 * Supplies mail-session credentials by decrypting a stored username and password ciphertext with a
 * caller-supplied Cipher each time the mail library asks for them. The cipher must already be
 * initialized for decryption, since nothing here calls init. A decryption failure is logged and
 * yields null credentials.
 */
package com.pelravex.management.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public final class CipherAuthenticator extends Authenticator
{
   private final Cipher m_cipher;
	private final byte[] m_passwordCiphertext;
	private final byte[] m_encryptedUsername;

   public CipherAuthenticator(Cipher cipher, byte[] usernameCiphertext, byte[] passwordCiphertext)
   {
      m_cipher = cipher;
		m_passwordCiphertext = passwordCiphertext;
      m_encryptedUsername = usernameCiphertext;
   }

	@Override
   protected PasswordAuthentication getPasswordAuthentication()
	{
      try
      {
			// Both ciphertexts go through the same cipher in turn, username first; each doFinal
			// resets the cipher for the next call, and the decrypted bytes become text in the
			// platform's default charset.
			PasswordAuthentication passwordAuthenticator =
				new PasswordAuthentication(new String(m_cipher.doFinal(m_encryptedUsername)),
					new String(m_cipher.doFinal(m_passwordCiphertext)));
         return passwordAuthenticator;
      }
      catch(IllegalBlockSizeException exception)
      {
         Logger.getLogger(CipherAuthenticator.class.getName()).log(Level.WARNING, "Mail server credentials could not be decrypted.", exception);
         return null;
      }
      catch(BadPaddingException exception)
      {
         Logger.getLogger(CipherAuthenticator.class.getName()).log(Level.WARNING, "Mail server credentials could not be decrypted.", exception);
         return null;
      }
   }
}
