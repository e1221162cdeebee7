package com.rsa.crypto;

/**
 * Builds the module's algorithm objects by name.
 */
public interface CryptoModule {
    MAC newMAC(String alg) throws NoSuchAlgorithmException;

    KeyBuilder getKeyBuilder();
}
