/*
 * Unchecked error that sign and verify declare when they cannot complete.
 */
package com.rsa.crypto;

public class SignatureException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public SignatureException(String message) {
        super(message);
    }
}
