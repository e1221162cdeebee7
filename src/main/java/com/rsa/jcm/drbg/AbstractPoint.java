package com.rsa.jcm.drbg;

/**
 * The domain parameters of a named curve, with its base point.
 */
public abstract class AbstractPoint {
    CurvePoint basePoint;

    AbstractPoint(String name, CurveParams curve, FieldElement a, FieldElement b, byte[] seed,
            FieldElement x, FieldElement y, BigNumber order, int cofactor) {
        throw new UnsupportedOperationException("pending");
    }

    CurveFactory getCurveFactory() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * @return the base point, ready for use
     */
    public abstract CurvePoint getInitializedPoint();
}
