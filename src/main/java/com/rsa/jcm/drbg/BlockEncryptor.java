package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Key;

/**
 * The AES block cipher.
 */
public class BlockEncryptor extends BaseCipher implements BlockCipherEngine {

    public BlockEncryptor() {
        super(null);
    }

    @Override
    public void init(int mode, Key key) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void reInit(AlgorithmParams params) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int update(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int doFinal(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getBlockSize() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public String getAlg() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
