package com.rsa.jcm.drbg;

/**
 * Reduces numbers modulo a curve's prime.
 */
public abstract class ModularReducer {
    BigNumber modulus;

    ModularReducer(CurveParams curve, BigNumber modulus) {
        this.modulus = modulus;
    }

    /**
     * Reduces modulo the prime of the curve's field.
     */
    ModularReducer(CurveParams curve) {
        this(curve, new BigNumber(((EcCurve) curve).prime.toByteArray()));
    }

    /**
     * Reduces number in place.
     */
    public abstract void reduce(BigNumber number);
}
