package com.pelravex.management.server.lib.crypto;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Class that encrypts and decrypts messages using a cipher, key, therefore
 * cleaning up the common encrypt/decrypt boilerplate code.
 */
public final class SimpleCipher {

    /**
     * The underlying cipher performing the crypto transformations.
     */
    private final Cipher m_cipher;

    /**
     * The cipher key.
     */
    private final Key m_key;

    /**
     * The cipher AlgorithmParameters
     */
    private final AlgorithmParameters m_algorithmParameters;

    /**
     * The cipher SecureRandom
     */
    private final SecureRandom m_secureRandom;

    /**
     * Standard constructor.
     * 
     * @param cipher
     *            The cipher to be used. Must not be null.
     * @param key
     *            The cipher key to be used. Must not be null.
     */
    public SimpleCipher(Cipher cipher, Key key) {
        // Null parameters and a null random source are passed on to Cipher.init unchanged.
        this(cipher, key, null, null);
    }

    /**
     * Constructor for cipher with initialization parameters and random number
     * source.
     * 
     * @param cipher
     *            The cipher to be used. Must not be null.
     * @param key
     *            The cipher key to be used. Must not be null.
     * @param algorithmParameters
     *            The initialization parameters of this cipher; may be null. The
     *            AlgorithmParameters may be specified as null for algorithms
     *            that do not expect AlgorithmParameters.
     * @param secureRandom
     *            The source of randomness for this cipher. May be null. If
     *            non-null, then cipher should make no assumptions about the
     *            thread safety of the SecureRandom object, and consequently,
     *            secureRandom should not be shared by multiple SimpleCipher
     *            instances.
     */
    public SimpleCipher(Cipher cipher, Key key,
            AlgorithmParameters algorithmParameters, SecureRandom secureRandom) {
        m_cipher = cipher;
        m_key = key;
        m_algorithmParameters = algorithmParameters;
        m_secureRandom = secureRandom;
    }

    /**
     * Helper method to hide the Java Crypto API.
     * 
     * @param input
     *            byte array to decrypt
     * 
     * @return the clear text as byte[]
     */
    public byte[] decrypt(byte[] input) throws Exception {

        // Init runs before every call, which resets the shared Cipher. Each call is therefore a
        // complete one-shot operation. Because the Cipher is shared, one instance must not be used
        // by several threads at once.
        m_cipher.init(Cipher.DECRYPT_MODE, m_key, m_algorithmParameters,
                m_secureRandom);
        // The whole input is processed in one doFinal call. Padding or key errors surface as the
        // checked exceptions of the crypto API.
        byte[] cleartext = m_cipher.doFinal(input);
        return cleartext;
    }

    /**
     * Helper method to hide the Java Crypto API.
     * 
     * @param input
     *            byte array to encrypt
     * 
     * @return the ciphertext as byte[]
     */
    public byte[] encrypt(byte[] input) throws Exception {

        // The cipher is reinitialised for every call, so an earlier decrypt leaves no state
        // behind.
        m_cipher.init(Cipher.ENCRYPT_MODE, m_key, m_algorithmParameters,
                m_secureRandom);
        byte[] ciphertext = m_cipher.doFinal(input);
        return ciphertext;
    }

}
