package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

/**
 * A block cipher mode over a BlockCipherEngine, with an optional padding scheme.
 */
public abstract class CipherEngine extends BaseCipher implements SymmCipher {
    protected BlockCipherEngine engine;
    protected PaddingScheme padding;

    public CipherEngine(EngineParams engineParams) {
        super(engineParams);
    }

    abstract String getModeName();

    public void setEngine(BlockCipherEngine engine) {
        this.engine = engine;
    }

    public void setPadding(PaddingScheme padding) {
        this.padding = padding;
    }

    /**
     * Completes an init whose padding was set afterwards.
     */
    public void finishInit() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void reInit(AlgorithmParams params) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void updateAAD(byte[] aad, int offset, int length) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int doFinal(byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getOutputSize(int inputLength) {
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
    public boolean isIVRequired() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getFeedbackSize() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
