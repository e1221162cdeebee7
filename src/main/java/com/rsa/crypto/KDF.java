/*
 * Derives a SecretKey from a key and parameters, as AlgorithmFactory builds for PBKDF2 and KDF2.
 */
package com.rsa.crypto;

/**
 * A key derivation function.
 */
public interface KDF extends SensitiveData {
    SecretKey generate(Key key, AlgorithmParams params)
            throws InvalidKeyException, InvalidAlgorithmParameterException;
}
