/*
 * Holds the public point by reference, and getPublicPoint returns that same object rather than a
 * copy. clearSensitiveData passes the point to SensitiveDataClearer. clone copies the point, while
 * the copy shares the domain parameters with the original.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPublicKey;

/**
 * An EC public key: a point and its domain parameters.
 */
public class EcPublicKeyImpl extends BaseCipher implements ECPublicKey {
    private CurvePoint point;
    private final EcDomainParams params;

    public EcPublicKeyImpl(EngineParams engineParams, CurvePoint point, EcDomainParams params) {
        super(engineParams);
        this.point = point;
        this.params = params;
    }

    @Override
    public AlgorithmParams getParams() {
        return params;
    }

    @Override
    public ECPoint getPublicPoint() {
        return point;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(point);
    }

    @Override
    public Object clone() {
        EcPublicKeyImpl copy = (EcPublicKeyImpl) super.clone();
        copy.point = (CurvePoint) point.clone();
        return copy;
    }
}
