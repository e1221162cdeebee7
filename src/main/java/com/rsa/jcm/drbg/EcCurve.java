package com.rsa.jcm.drbg;

import java.math.BigInteger;

/**
 * A curve over a prime field (reduced through a ModularReducer) or a binary field (reduced by
 * its field polynomial): its equation, the order of its base point's group, and its points.
 * AbstractPoint sets the equation and the order.
 */
final class EcCurve implements CurveParams, CurveField, CurveFactory {
    /** The field prime, or null for a binary field. */
    final BigInteger prime;
    /** The field polynomial, or null for a prime field. */
    final BigInteger polynomial;
    final ModularReducer reducer;
    final PointArithmetic arithmetic;
    private final int fieldLength;
    FieldElement a;
    FieldElement b;
    BigNumber order;
    int cofactor;

    private EcCurve(BigInteger prime, BigInteger polynomial, int fieldBits) {
        this.prime = prime;
        this.polynomial = polynomial;
        this.fieldLength = (fieldBits + 7) / 8;
        this.reducer = prime == null ? null : new WordReducer(this);
        this.arithmetic = prime == null ? new AffinePointArithmetic(this) : new PrimePointArithmetic(this);
    }

    /**
     * A curve over the field of the prime p, whose reduction is WordReducer's (NIST P-256).
     */
    static EcCurve overPrime(String hexPrime) {
        BigInteger p = new BigInteger(hexPrime, 16);
        return new EcCurve(p, null, p.bitLength());
    }

    /**
     * A curve over GF(2^m) with the field polynomial whose set bits are given.
     */
    static EcCurve overBinary(int... exponents) {
        BigInteger f = BigInteger.ZERO;
        for (int e : exponents) {
            f = f.setBit(e);
        }
        return new EcCurve(null, f, f.bitLength() - 1);
    }

    boolean isBinary() {
        return polynomial != null;
    }

    FieldElement element(BigInteger value) {
        return isBinary() ? new BinaryFieldElement(this, value) : new PrimeFieldElement(this, value);
    }

    FieldElement element(String hex) {
        return element(new BigInteger(hex, 16));
    }

    FieldElement element(byte[] data, int offset) {
        return element(new BigInteger(1, data, offset, fieldLength));
    }

    int getFieldLength() {
        return fieldLength;
    }

    @Override
    public CurveParams getEquation() {
        return this;
    }

    @Override
    public FieldElement getA() {
        return a;
    }

    @Override
    public FieldElement getB() {
        return b;
    }

    @Override
    public int getCofactor() {
        return cofactor;
    }

    @Override
    public int getByteLength() {
        return 1 + 2 * fieldLength;
    }

    @Override
    public BigNumber getOrder() {
        return order;
    }

    @Override
    public CurveFactory forCurve(CurveParams curve) {
        return (EcCurve) curve;
    }

    @Override
    public CurvePoint createPoint(FieldElement x, FieldElement y) {
        return new CurvePoint(this, x, y);
    }

    @Override
    public CurvePoint getInfinity() {
        return new CurvePoint(this, null, null);
    }
}
