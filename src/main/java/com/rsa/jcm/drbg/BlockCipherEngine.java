package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;

/**
 * A block cipher engine that encrypts or decrypts one block per call.
 */
public interface BlockCipherEngine extends CipherEngine2 {
    /**
     * Mode 1 encrypts, 2 decrypts.
     */
    void init(int mode, Key key) throws InvalidKeyException;

    /**
     * @return the number of bytes written
     */
    int encrypt(byte[] in, int inOff, byte[] out, int outOff);

    /**
     * @return the number of bytes written
     */
    int decrypt(byte[] in, int inOff, byte[] out, int outOff);
}
