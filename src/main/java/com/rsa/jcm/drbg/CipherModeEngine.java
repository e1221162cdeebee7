package com.rsa.jcm.drbg;

/**
 * CBC mode.
 */
public class CipherModeEngine extends CipherEngine {

    public CipherModeEngine(EngineParams engineParams) {
        super(engineParams);
    }

    String getModeName() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Chains one block of input into output.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("pending");
    }
}
