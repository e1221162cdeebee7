/*
 * Declares the point operations a curve form supplies: membership and validity checks, addition,
 * doubling and negation.
 */
package com.rsa.jcm.drbg;

/**
 * Point operations of a curve form.
 */
interface PointArithmetic {
    boolean isOnCurve(CurvePoint point);

    boolean isValid(CurvePoint point, boolean validOnCurve);

    CurvePoint add(CurvePoint point1, CurvePoint point2);

    CurvePoint doublePoint(CurvePoint point);

    CurvePoint negate(CurvePoint point);
}
