package com.rsa.jcm.drbg;

/**
 * Reduces numbers modulo a curve's prime.
 */
public abstract class ModularReducer {
    BigNumber modulus;

    ModularReducer(CurveParams curve, BigNumber modulus) {
        throw new UnsupportedOperationException("pending");
    }

    ModularReducer(CurveParams curve) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Reduces number in place.
     */
    public abstract void reduce(BigNumber number);
}
