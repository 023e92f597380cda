package com.pelravex.management.server.util;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/** The SimpleCipher class is used for simple codes.
 *  This class uses the Cipher class with a given key to encrypt and decrypt data.
 *  @see Cipher
 */
public final class SimpleCipher
{
   private final AlgorithmParameters m_algorithmParameters;
   private final Cipher m_cipher;
	private final Key m_key;
   private final SecureRandom m_secureRandom;

   /**
    * Null parameters and randomness leave those choices to the Cipher provider.
    */
   public SimpleCipher(Cipher cipher, Key key)
   { this(cipher, key, null, null); }

   public SimpleCipher(Cipher cipher, Key key,
		AlgorithmParameters algorithmParameters, SecureRandom secureRandom)
   {
      m_cipher = cipher;
		m_key = key;
		m_algorithmParameters = algorithmParameters;
		m_secureRandom = secureRandom;
   }

   public byte[] decrypt(byte[] input)
		throws Exception
   {
		// init runs before every call so that encrypt and decrypt can share one Cipher, but not
		// concurrently.
		m_cipher.init(Cipher.DECRYPT_MODE, m_key, m_algorithmParameters, m_secureRandom);
      // input must come from encrypt with the same key and parameters.
      byte[] cleartext = m_cipher.doFinal(input);
      return cleartext;
   }

   public byte[] encrypt(byte[] input)
		throws Exception
	{
		m_cipher.init(Cipher.ENCRYPT_MODE, m_key, m_algorithmParameters, m_secureRandom);
      byte[] ciphertext = m_cipher.doFinal(input);
      return ciphertext;
   }
}
