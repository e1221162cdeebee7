package com.rsa.jcm.drbg;

import com.rsa.crypto.RSAPublicKey;

/**
 * An RSA public key: the modulus n and the public exponent e.
 */
public class RsaPublicKeyImpl extends BaseCipher implements RSAPublicKey {
    private BigNumber n;
    private BigNumber e;

    /**
     * Copies the given numbers, so clearing the caller's numbers leaves the key unchanged.
     */
    public RsaPublicKeyImpl(EngineParams engineParams, BigNumber n, BigNumber e) {
        super(engineParams);
        this.n = (BigNumber) CloneUtil.cloneObject(n);
        this.e = (BigNumber) CloneUtil.cloneObject(e);
    }

    @Override
    public BigNumber getN() {
        return n;
    }

    @Override
    public BigNumber getE() {
        return e;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearAll(n, e);
    }

    @Override
    public Object clone() {
        RsaPublicKeyImpl copy = (RsaPublicKeyImpl) super.clone();
        copy.n = (BigNumber) CloneUtil.cloneObject(n);
        copy.e = (BigNumber) CloneUtil.cloneObject(e);
        return copy;
    }
}
