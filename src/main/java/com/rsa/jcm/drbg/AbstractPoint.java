package com.rsa.jcm.drbg;

/**
 * The domain parameters of a named curve, with its base point.
 */
public abstract class AbstractPoint {
    final EcCurve curve;
    CurvePoint basePoint;

    /**
     * Completes the curve with its equation, order and cofactor. With x null the base point starts
     * as infinity and takes its value when it is first used.
     */
    AbstractPoint(String name, CurveParams curve, FieldElement a, FieldElement b, byte[] seed,
            FieldElement x, FieldElement y, BigNumber order, int cofactor) {
        this.curve = (EcCurve) curve;
        this.curve.a = a;
        this.curve.b = b;
        this.curve.order = order;
        this.curve.cofactor = cofactor;
        this.basePoint = getCurveFactory().createPoint(x, y);
    }

    CurveFactory getCurveFactory() {
        return curve;
    }

    /**
     * @return the base point, ready for use
     */
    public abstract CurvePoint getInitializedPoint();
}
