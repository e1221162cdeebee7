/*
 * Holds the secret scalar d by reference, and getD hands out that same object, so changing the
 * returned value changes the key. Clearing passes d to SensitiveDataClearer without dropping the
 * reference. clone gives the copy its own d while sharing the domain parameters.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECPrivateKey;

/**
 * An EC private key: the secret scalar d and its domain parameters.
 */
public class EcPrivateKeyImpl extends BaseCipher implements ECPrivateKey {
    private BigNumber d;
    private final EcDomainParams params;

    public EcPrivateKeyImpl(EngineParams engineParams, BigNumber d, EcDomainParams params) {
        super(engineParams);
        this.d = d;
        this.params = params;
    }

    @Override
    public AlgorithmParams getParams() {
        return params;
    }

    public BigNumber getD() {
        return d;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(d);
    }

    @Override
    public Object clone() {
        EcPrivateKeyImpl copy = (EcPrivateKeyImpl) super.clone();
        copy.d = (BigNumber) d.clone();
        return copy;
    }
}
