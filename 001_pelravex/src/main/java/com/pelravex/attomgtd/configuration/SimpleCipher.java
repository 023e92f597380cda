package com.pelravex.attomgtd.configuration;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * <p>SimpleCipher objects are used to combine a Cipher, Key, and an optional
 * AlgorithmParameters and SecureRandom into a single convenience object.
 * The added convenience is to provide symmetric encryption and decryption
 * methods for a single Cipher, Key, and AlgorithmParameters which each
 * would normally have to be manually set up for each operation.</p>
 */
class SimpleCipher {
	
	// Private data members
	private final AlgorithmParameters m_algorithmParameters;
	/**
	 * The one Cipher serves both directions and is re-initialized on every call, so its state
	 * never carries over from one encrypt or decrypt to the next.
	 */
	private final Cipher m_cipher;
	private final Key m_key;
	private final SecureRandom m_secureRandom;
	
	
	// Constructors
	
	/**
	 * Creates and returns a SimpleCipher object initialized with the specfied
	 * Cipher and Key objects.
	 * 
	 * @param cipher The Cipher to initialize the object with.
	 * @param key The Key to initialize the object with.
	 */
	public SimpleCipher(Cipher cipher, Key key) {
		this(cipher, key, null, null);
	}
	
	/**
	 * Creates and returns a SimpleCipher object initialized with the specified
	 * Cipher, Key, optional AlgorithmParameters, and optional SecureRandom
	 * objects.
	 * 
	 * @param cipher The Cipher to initialize the object with.
	 * @param key The Key to initialize the object with.
	 * @param algorithmParameters An optional AlgorithmParameters to initialize
	 * the object with. Can be null.
	 * @param secureRandom An optional SecureRandom to initialize the object
	 * with. Can be null.
	 */
	public SimpleCipher (Cipher cipher, Key key,
	AlgorithmParameters algorithmParameters, SecureRandom secureRandom) {
		// Nothing is checked or copied here. A null cipher or key only fails on the first encrypt
		// or decrypt call.
		m_cipher = cipher;
		m_key = key;
		m_algorithmParameters = algorithmParameters;
		m_secureRandom = secureRandom;
	}
	
	
	// Methods
	
	/**
	 * <p>Decrypts the specified encrypted data using the Cipher, Key,
	 * AlgorithmParameters, and SecureRandom objects defined during
	 * the creation of this SimpleCipher and returns the data as a decrypted
	 * byte array, or throws an Exception if the data cannot be decrypted.</p>
	 * 
	 * <p>To use, simply instantiate the SimpleCipher with the desired Cipher,
	 * Key, optional AlgorithmParameters, and optional SecureRandom and then
	 * call this method with the data to decrypt whenever the object needs
	 * to be used. This method cannot be used while it is already
	 * decrypting or encrypting data.</p>
	 * 
	 * <p>The AlgorithmParameters and SecureRandom objects do not have to be set
	 * up before a SimpleCipher is instantiated (i.e. default constructors). If
	 * the AlgorithmParameters or SecureRandom object is set up they will be
	 * used, otherwise they are initialized on-the-fly by the system.</p>
	 * 
	 * @param cipheredData The byte array of data to decrypt.
	 * 
	 * @return The decrypted data as a byte array.
	 * 
	 * @throws Exception If there is a problem with the specified Cipher.
	 */
	public byte[] decrypt(byte[] cipheredData) throws Exception {
		// Cipher.init accepts null parameters and a null random. For algorithms that need an IV,
		// decrypt then needs the parameters given at construction, since decrypt mode does not
		// generate one.
		m_cipher.init(Cipher.DECRYPT_MODE, m_key, m_algorithmParameters,
		m_secureRandom);
		// The whole input is processed in one doFinal. Padding or integrity failures surface here
		// as the thrown Exception.
		byte[] decryptedData = m_cipher.doFinal(cipheredData);
		return decryptedData;
	}
	
	/**
	 * <p>Encrypts the specified data using the Cipher, Key,
	 * AlgorithmParameters, and SecureRandom objects defined during
	 * the creation of this SimpleCipher and returns the data as an encrypted
	 * byte array, or throws an Exception if the data cannot be encrypted.</p>
	 * 
	 * <p>To use, simply instantiate the SimpleCipher with the desired Cipher,
	 * Key, optional AlgorithmParameters, and optional SecureRandom and then
	 * call this method with the data to encrypt whenever the object needs
	 * to be used. This method cannot be used while it is already
	 * decrypting or encrypting data.</p>
	 * 
	 * <p>The AlgorithmParameters and SecureRandom objects do not have to be set
	 * up before a SimpleCipher is instantiated (i.e. default constructors). If
	 * the AlgorithmParameters or SecureRandom object is set up they will be
	 * used, otherwise they are initialized on-the-fly by the system.</p>
	 * 
	 * @param clearData The byte array of data to encrypt.
	 * 
	 * @return The encrypted data as a byte array.
	 * 
	 * @throws Exception If there is a problem with the specified Cipher.
	 */
	public byte[] encrypt(byte[] clearData) throws Exception {
		// With null parameters, init may pick fresh parameters such as an IV on each call. They
		// stay only inside the Cipher, not in this object.
		m_cipher.init(Cipher.ENCRYPT_MODE, m_key, m_algorithmParameters,
		m_secureRandom);
		byte[] encryptedData = m_cipher.doFinal(clearData);
		return encryptedData;
	}
	
}
