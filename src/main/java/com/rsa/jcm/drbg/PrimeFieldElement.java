/*
 * Holds a field value as a BigInteger. add, subtract, multiply and divide each compute a plain
 * BigInteger result and pass it through reduced. reduced converts it to a BigNumber, lets the
 * curve's reducer reduce it in place, and reads it back as a non-negative value in a new element.
 */
package com.rsa.jcm.drbg;

import java.math.BigInteger;

/**
 * An element of a prime field; every result is reduced through the curve's ModularReducer.
 */
final class PrimeFieldElement implements FieldElement {
    private final EcCurve curve;
    private BigInteger value;

    PrimeFieldElement(EcCurve curve, BigInteger value) {
        this.curve = curve;
        this.value = value;
    }

    /**
     * The value makes a round trip through BigNumber because the reducer works on that type; new
     * BigInteger(1, ...) reads the octets as unsigned.
     */
    private PrimeFieldElement reduced(BigInteger number) {
        BigNumber n = new BigNumber(number.toByteArray());
        curve.reducer.reduce(n);
        return new PrimeFieldElement(curve, new BigInteger(1, n.toOctetString()));
    }

    private static BigInteger valueOf(FieldElement other) {
        return ((PrimeFieldElement) other).value;
    }

    @Override
    public FieldElement add(FieldElement other) {
        return reduced(value.add(valueOf(other)));
    }

    @Override
    public FieldElement subtract(FieldElement other) {
        // Adding the prime first keeps the difference non-negative for operands in [0, prime); for
        // example, with prime 7, 2 - 5 becomes 9 - 5 = 4.
        return reduced(value.add(curve.prime).subtract(valueOf(other)));
    }

    @Override
    public FieldElement multiply(FieldElement other) {
        return reduced(value.multiply(valueOf(other)));
    }

    @Override
    public FieldElement divide(FieldElement other) {
        // Division multiplies by the inverse modulo the prime, and modInverse throws
        // ArithmeticException when the divisor is zero.
        return reduced(value.multiply(valueOf(other).modInverse(curve.prime)));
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
        // Valid means already reduced: 0 <= value < prime.
        return value.signum() >= 0 && value.compareTo(curve.prime) < 0;
    }

    @Override
    public BigNumber toBigNumber() {
        return new BigNumber(value.toByteArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrimeFieldElement && value.equals(((PrimeFieldElement) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public Object clone() {
        return new PrimeFieldElement(curve, value);
    }

    @Override
    public void clearSensitiveData() {
        value = BigInteger.ZERO;
    }
}
