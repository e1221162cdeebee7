/*
 * Generates a random secret as long as the RSA modulus in bytes and runs it through the supplied
 * cipher under a public key, and runs a modulus-length input back through the same cipher under a
 * private key. encryptSecret keeps drawing random candidates until the cipher accepts one, then
 * copies it out. decryptSecret initialises the cipher in mode 2 and writes the result straight
 * into the caller's array. Both methods re-initialise the one shared cipher field, so each call
 * replaces the state left by the previous one.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public class RsaSecretCodec extends BaseCipher
    implements JCMCloneable, SensitiveData, Serializable
{
    private Cipher cipher;
    private static final int MAX_ATTEMPTS = 100;

    RsaSecretCodec(EngineParams engineParams, Cipher cipher)
    {
        super(engineParams);
        this.cipher = cipher;
    }

    public void encryptSecret(PublicKey publicKey, byte secret[], int secretOffset, byte encrypted[], int encryptedOffset, SecureRandom random)
    {
        // Bit length divided by 8 rounds down, so a 2048-bit modulus gives 256 bytes and a
        // 2047-bit one gives 255.
        int length = ((RSAPublicKey)publicKey).getN().getBitLength() / 8;
        cipher.init(1, publicKey, null, random);
        byte candidate[] = new byte[length];
        try
        {
            // Retry with fresh random values until one is accepted by the cipher.
            for(int attempt = 0; attempt < MAX_ATTEMPTS; attempt++)
            {
                random.nextBytes(candidate);
                try
                {
                    cipher.doFinal(candidate, 0, length, encrypted, encryptedOffset);
                    // The secret array is written only after doFinal succeeds, so a rejected
                    // candidate never reaches it.
                    System.arraycopy(candidate, 0, secret, secretOffset, length);
                    return;
                }
                catch(BadPaddingException e) { }
            }

            // Reached only after 100 candidates in a row are rejected.
            throw new CryptoException("Secret value generation failed.");
        }
        finally
        {
            // Runs both on success and on failure, so the local copy of the secret is always
            // wiped.
            SensitiveDataClearer.clearBytes(candidate);
        }
    }

    public void decryptSecret(PrivateKey privateKey, byte encrypted[], int encryptedOffset, byte secret[], int secretOffset)
    {
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)privateKey;
        cipher.init(2, privateKey, null, null);
        // The input length is derived from the modulus exactly as in encryptSecret, so both sides
        // read the same number of bytes.
        cipher.doFinal(encrypted, encryptedOffset, rsaPrivateKey.getN().getBitLength() / 8, secret, secretOffset);
    }

    @Override
    public void clearSensitiveData()
    {
        SensitiveDataClearer.clear(cipher);
    }
}
