package com.rsa.jcm.drbg;

import com.rsa.crypto.ECPoint;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

/**
 * A point on an elliptic curve, or the point at infinity.
 */
public class CurvePoint implements ECPoint, JCMCloneable, SensitiveData {

    /**
     * Decodes a point from its encoded form.
     */
    public CurvePoint(CurveParams curve, byte[] encoded, int offset, int length) {
        throw new UnsupportedOperationException("pending");
    }

    public CurveParams getCurve() {
        throw new UnsupportedOperationException("pending");
    }

    public CurveField getField() {
        throw new UnsupportedOperationException("pending");
    }

    public FieldElement getX() {
        throw new UnsupportedOperationException("pending");
    }

    public FieldElement getY() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * @return the coordinate whose zero value marks a point of order two
     */
    public FieldElement getAuxiliary() {
        throw new UnsupportedOperationException("pending");
    }

    public boolean isInfinite() {
        throw new UnsupportedOperationException("pending");
    }

    public boolean hasValidCoordinates() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * @return true if the point is on the curve and in the group of its order
     */
    public boolean isValid() {
        throw new UnsupportedOperationException("pending");
    }

    public CurvePoint add(CurvePoint other) {
        throw new UnsupportedOperationException("pending");
    }

    public CurvePoint doublePoint() {
        throw new UnsupportedOperationException("pending");
    }

    public CurvePoint multiply(BigNumber k) {
        throw new UnsupportedOperationException("pending");
    }

    public CurvePoint multiplyByOrder() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Puts the point in affine form.
     *
     * @return this point
     */
    public CurvePoint normalize() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Prepares tables for repeated multiplication of this point.
     */
    void precompute() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Takes the precomputed tables from their encoded form.
     */
    void decodeFrom(byte[] table) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public byte[] getEncoded() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
