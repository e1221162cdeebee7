/*
 * Unchecked error declared by init, initSign, initVerify, doPhase and generate for unusable keys.
 */
package com.rsa.crypto;

public class InvalidKeyException extends CryptoException {
    private static final long serialVersionUID = 1L;

    public InvalidKeyException(String message) {
        super(message);
    }
}
