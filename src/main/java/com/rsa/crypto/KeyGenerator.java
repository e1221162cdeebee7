/*
 * Produces secret keys of a requested bit size, using a given random source.
 */
package com.rsa.crypto;

public interface KeyGenerator extends SensitiveData {
    void initialize(AlgorithmParams params) throws InvalidAlgorithmParameterException;

    SecretKey generate(int keyBits, SecureRandom random);
}
