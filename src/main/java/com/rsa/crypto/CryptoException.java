package com.rsa.crypto;

/**
 * Base of the module's exceptions. It is unchecked, so methods that declare nothing may throw it.
 */
public class CryptoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }
}
