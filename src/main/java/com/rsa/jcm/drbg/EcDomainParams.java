package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;

/**
 * The domain parameters of an EC key.
 */
public class EcDomainParams implements AlgorithmParams {

    public CurveParams getCurve() {
        throw new UnsupportedOperationException("pending");
    }
}
