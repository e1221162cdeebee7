/*
 * Unchecked error that AlgorithmFactory throws for an algorithm name it does not know.
 */
package com.rsa.crypto;

public class NoSuchAlgorithmException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public NoSuchAlgorithmException(String message) {
        super(message);
    }
}
