/*
 * Implements arithmetic in the binary field whose modulus is the curve's polynomial, with each
 * element's coefficients held as the bits of a BigInteger. Addition and subtraction are both a
 * plain XOR. Multiplication does a carry-less shift-and-XOR and then reduces modulo the
 * polynomial; square uses the same path. divide finds an inverse by a polynomial extended
 * Euclidean loop and then calls multiply. Each arithmetic method returns a new element; only
 * clearSensitiveData changes this one.
 */
package com.rsa.jcm.drbg;

import java.math.BigInteger;

/**
 * An element of a binary field in polynomial basis: bit i holds the coefficient of x^i, and
 * products are reduced by the curve's field polynomial.
 */
final class BinaryFieldElement implements FieldElement {
    private final EcCurve curve;
    private BigInteger value;

    BinaryFieldElement(EcCurve curve, BigInteger value) {
        this.curve = curve;
        this.value = value;
    }

    private static BigInteger valueOf(FieldElement other) {
        // The cast throws ClassCastException for any other FieldElement type; the curves of the
        // two elements are not compared.
        return ((BinaryFieldElement) other).value;
    }

    @Override
    public FieldElement add(FieldElement other) {
        // Coefficients add mod 2, so (x+1)+x is 0b11 xor 0b10 = 1, and the degree never grows.
        return new BinaryFieldElement(curve, value.xor(valueOf(other)));
    }

    @Override
    public FieldElement subtract(FieldElement other) {
        return add(other);
    }

    /**
     * Multiplies without carries, then folds the bits from x^m up back in: x^m equals the rest of
     * the field polynomial.
     */
    @Override
    public FieldElement multiply(FieldElement other) {
        BigInteger b = valueOf(other);
        BigInteger product = BigInteger.ZERO;
        for (int i = 0; i < b.bitLength(); i++) {
            if (b.testBit(i)) {
                // Each set bit i of b adds value times x^i.
                product = product.xor(value.shiftLeft(i));
            }
        }
        int m = curve.polynomial.bitLength() - 1;
        // For x^3+x+1 (0b1011): m = 3, rest = 0b011.
        BigInteger rest = curve.polynomial.clearBit(m);
        // Folding can push bits back to x^m or above, so this repeats. For example, x^4 (0b10000)
        // with m = 3 gives high = 0b10, and rest shifted by 1 gives 0b110, which is x^2+x.
        while (product.bitLength() > m) {
            BigInteger high = product.shiftRight(m);
            product = product.xor(high.shiftLeft(m));
            for (int i = 0; i < rest.bitLength(); i++) {
                if (rest.testBit(i)) {
                    product = product.xor(high.shiftLeft(i));
                }
            }
        }
        return new BinaryFieldElement(curve, product);
    }

    /**
     * Multiplies by the inverse of other, found by the extended Euclidean algorithm on
     * polynomials over GF(2).
     */
    @Override
    public FieldElement divide(FieldElement other) {
        // Loop invariant: g1 * other ≡ u and g2 * other ≡ v modulo the polynomial, so once u is 1,
        // g1 is the inverse.
        BigInteger u = valueOf(other);
        BigInteger v = curve.polynomial;
        BigInteger g1 = BigInteger.ONE;
        BigInteger g2 = BigInteger.ZERO;
        // A zero divisor would never reach 1, so it is rejected before the loop.
        if (u.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            // Swapping keeps u at the higher degree, so j becomes the nonnegative shift.
            if (j < 0) {
                BigInteger t = u;
                u = v;
                v = t;
                t = g1;
                g1 = g2;
                g2 = t;
                j = -j;
            }
            // Shifting v by j cancels u's top bit, so u's degree strictly falls.
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return multiply(new BinaryFieldElement(curve, g1));
    }

    @Override
    public FieldElement square() {
        return multiply(this);
    }

    @Override
    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public boolean isValid() {
        // Valid means nonnegative and of degree below m, i.e. at most m bits.
        return value.signum() >= 0 && value.bitLength() < curve.polynomial.bitLength();
    }

    @Override
    public BigNumber toBigNumber() {
        // toByteArray is big-endian two's complement and may carry a leading zero byte.
        return new BigNumber(value.toByteArray());
    }

    @Override
    public boolean equals(Object other) {
        // Only the values are compared, not the curves.
        return other instanceof BinaryFieldElement && value.equals(((BinaryFieldElement) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public Object clone() {
        return new BinaryFieldElement(curve, value);
    }

    @Override
    public void clearSensitiveData() {
        value = BigInteger.ZERO;
    }
}
