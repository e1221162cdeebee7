package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPublicKey;

/**
 * An EC public key: a point and its domain parameters.
 */
public class EcPublicKeyImpl extends BaseCipher implements ECPublicKey {

    public EcPublicKeyImpl(EngineParams engineParams, CurvePoint point, EcDomainParams params) {
        super(engineParams);
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public AlgorithmParams getParams() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public ECPoint getPublicPoint() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
