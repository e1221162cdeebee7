package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;

/**
 * PBKDF2.
 */
public class KdfKeyDerivation extends BaseCipher implements KeyDerivation {

    public KdfKeyDerivation(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public void setAlgorithmParams(AlgorithmParams params) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public byte[][] deriveKey(Digest digest, char[] password, int keyBits, int ivBits) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Derives with the password encoded in the named charset.
     */
    public byte[][] deriveKeyWithCharset(Digest digest, char[] password, int keyBits, int ivBits, String charset) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public AlgorithmParams createAlgorithmParams(EngineParams engineParams) {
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
