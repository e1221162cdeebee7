/*
 * Unchecked error that Cipher.doFinal declares when input length is wrong.
 */
package com.rsa.crypto;

public class IllegalBlockSizeException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public IllegalBlockSizeException(String message) {
        super(message);
    }
}
