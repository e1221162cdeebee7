/*
 * Unchecked error declared by init methods that reject the AlgorithmParams they are given.
 */
package com.rsa.crypto;

public class InvalidAlgorithmParameterException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public InvalidAlgorithmParameterException(String message) {
        super(message);
    }
}
