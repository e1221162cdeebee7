package com.rsa.jcm.drbg;

/**
 * An elliptic curve: its equation y^2 = x^3 + ax + b (prime) or y^2 + xy = x^3 + ax^2 + b
 * (binary), cofactor and encoded coordinate length.
 */
public interface CurveParams {
    CurveParams getEquation();

    FieldElement getA();

    FieldElement getB();

    int getCofactor();

    /**
     * @return the length of an encoded point in bytes
     */
    int getByteLength();
}
