/*
 * Unchecked CryptoException reporting a digest size the caller may not request.
 */
package com.rsa.crypto;

public class IllegalDigestSizeException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public IllegalDigestSizeException(String message) {
        super(message);
    }
}
