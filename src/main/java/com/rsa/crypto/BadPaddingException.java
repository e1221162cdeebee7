/*
 * Unchecked error that Cipher.doFinal declares for bad padding.
 */
package com.rsa.crypto;

public class BadPaddingException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public BadPaddingException(String message) {
        super(message);
    }
}
