package com.rsa.jcm.drbg;

import com.rsa.crypto.ECPoint;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

/**
 * A point on an elliptic curve in affine coordinates, or the point at infinity. Its encoded form
 * is 04 || x || y, each coordinate as long as the field; infinity encodes as the single byte 00.
 */
public class CurvePoint implements ECPoint, JCMCloneable, SensitiveData {
    private final EcCurve curve;
    private FieldElement x;
    private FieldElement y;
    /** Multiplies this point: set by precompute(), otherwise made for each multiplication. */
    private EcPointOp pointOp;

    /**
     * @param x the x coordinate, null for the point at infinity
     */
    CurvePoint(EcCurve curve, FieldElement x, FieldElement y) {
        this.curve = curve;
        this.x = x;
        this.y = y;
    }

    /**
     * Decodes a point from its encoded form.
     *
     * @throws InvalidKeyException if the encoding has the wrong form or length
     */
    public CurvePoint(CurveParams curve, byte[] encoded, int offset, int length) {
        this.curve = (EcCurve) curve;
        decode(encoded, offset, length);
    }

    private void decode(byte[] encoded, int offset, int length) {
        if (length == 1 && encoded[offset] == 0) {
            x = null;
            y = null;
            return;
        }
        if (length != curve.getByteLength() || encoded[offset] != 4) {
            throw new InvalidKeyException("Invalid encoded point.");
        }
        x = curve.element(encoded, offset + 1);
        y = curve.element(encoded, offset + 1 + curve.getFieldLength());
    }

    public CurveParams getCurve() {
        return curve;
    }

    public CurveField getField() {
        return curve;
    }

    public FieldElement getX() {
        return x;
    }

    public FieldElement getY() {
        return y;
    }

    /**
     * @return the coordinate whose zero value marks a point of order two: x on a binary curve,
     *  y on a prime curve
     */
    public FieldElement getAuxiliary() {
        return curve.isBinary() ? x : y;
    }

    public boolean isInfinite() {
        return x == null;
    }

    public boolean hasValidCoordinates() {
        return !isInfinite() && x.isValid() && y.isValid();
    }

    public boolean isOnCurve() {
        return curve.arithmetic.isOnCurve(this);
    }

    /**
     * @return true if the point is on the curve and in the group of its order
     */
    public boolean isValid() {
        return isOnCurve() && curve.arithmetic.isValid(this, true);
    }

    public CurvePoint add(CurvePoint other) {
        return curve.arithmetic.add(this, other);
    }

    public CurvePoint doublePoint() {
        return curve.arithmetic.doublePoint(this);
    }

    public CurvePoint negate() {
        return curve.arithmetic.negate(this);
    }

    private EcPointOp getPointOp() {
        return pointOp != null ? pointOp : new EcPointMultiplier(this, false);
    }

    public CurvePoint multiply(BigNumber k) {
        return getPointOp().withScalar(k);
    }

    public CurvePoint multiplyByOrder() {
        return getPointOp().multiplyByOrder();
    }

    /**
     * Points are held in affine form already.
     *
     * @return an affine copy of this point
     */
    public CurvePoint normalize() {
        return (CurvePoint) clone();
    }

    /**
     * Prepares tables for repeated multiplication of this point.
     */
    void precompute() {
        pointOp = new EcPointMultiplier(this, true);
    }

    /**
     * Takes this point from the encoded point that the table row holds, then prepares its tables.
     */
    void decodeFrom(byte[] table) {
        decode(table, 0, table.length);
        precompute();
    }

    @Override
    public byte[] getEncoded() {
        if (isInfinite()) {
            return new byte[1];
        }
        int length = curve.getFieldLength();
        byte[] encoded = new byte[1 + 2 * length];
        encoded[0] = 4;
        x.toBigNumber().toBytes(encoded, 1, length);
        y.toBigNumber().toBytes(encoded, 1 + length, length);
        return encoded;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CurvePoint)) {
            return false;
        }
        CurvePoint p = (CurvePoint) other;
        return curve == p.curve && (isInfinite() ? p.isInfinite()
                : !p.isInfinite() && x.equals(p.x) && y.equals(p.y));
    }

    @Override
    public int hashCode() {
        return isInfinite() ? 0 : x.hashCode();
    }

    /**
     * A copy with its own coordinates; precomputed tables are shared.
     */
    @Override
    public Object clone() {
        CurvePoint copy = new CurvePoint(curve, null, null);
        if (!isInfinite()) {
            copy.x = (FieldElement) x.clone();
            copy.y = (FieldElement) y.clone();
        }
        copy.pointOp = pointOp;
        return copy;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(x);
        SensitiveDataClearer.clear(y);
        pointOp = null;
    }
}
