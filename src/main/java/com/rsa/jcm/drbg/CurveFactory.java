package com.rsa.jcm.drbg;

/**
 * Makes the points of a curve.
 */
public interface CurveFactory {
    CurveFactory forCurve(CurveParams curve);

    CurvePoint createPoint(FieldElement x, FieldElement y);

    CurvePoint getInfinity();
}
