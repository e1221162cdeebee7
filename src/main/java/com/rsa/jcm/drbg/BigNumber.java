package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * An unsigned big integer. Operations named without a result argument change this number in
 * place; the others leave it unchanged and write into the result, which may be this number.
 * Byte forms are big-endian; word forms are 32-bit words, least significant first.
 */
public final class BigNumber implements JCMCloneable, SensitiveData, Serializable {
    private static final long serialVersionUID = 1L;

    public static final BigNumber ZERO = new BigNumber(0);
    public static final BigNumber ONE = new BigNumber(1);
    public static final BigNumber TWO = new BigNumber(2);

    private BigInteger value = BigInteger.ZERO;

    public BigNumber() {
    }

    public BigNumber(int value) {
        this.value = BigInteger.valueOf(value & 0xFFFFFFFFL);
    }

    public BigNumber(byte[] data) {
        this(data, 0, data.length);
    }

    public BigNumber(byte[] data, int offset, int length) {
        setFromBytes(data, offset, length);
    }

    public void setFromBytes(byte[] data, int offset, int length) {
        value = new BigInteger(1, data, offset, length);
    }

    /**
     * Sets the value from the first length words.
     */
    public void setWords(int[] words, int length) {
        byte[] data = new byte[length * 4];
        for (int i = 0; i < length; i++) {
            ByteConverter.writeInt(words[i], data, (length - 1 - i) * 4);
        }
        setFromBytes(data, 0, data.length);
    }

    /**
     * @return the significant words, least significant first; none for zero
     */
    public int[] getWords() {
        int[] words = new int[getLength()];
        for (int i = 0; i < words.length; i++) {
            words[i] = value.shiftRight(32 * i).intValue();
        }
        return words;
    }

    /**
     * @return the number of significant 32-bit words
     */
    public int getLength() {
        return (value.bitLength() + 31) / 32;
    }

    public int getBitLength() {
        return value.bitLength();
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    /**
     * @return -1, 0 or 1 as this number is less than, equal to or greater than other
     */
    public int compare(BigNumber other) {
        return value.compareTo(other.value);
    }

    public void add(BigNumber other) {
        value = value.add(other.value);
    }

    public void add(int n) {
        value = value.add(BigInteger.valueOf(n));
    }

    public void subtract(BigNumber other) {
        value = value.subtract(other.value);
    }

    public void subtract(int n) {
        value = value.subtract(BigInteger.valueOf(n));
    }

    public void subtractSmaller(BigNumber smaller) {
        subtract(smaller);
    }

    public void subtract(BigNumber other, BigNumber result) {
        result.value = value.subtract(other.value);
    }

    public void xor(BigNumber other) {
        value = value.xor(other.value);
    }

    public void shiftLeft(int bits) {
        value = value.shiftLeft(bits);
    }

    public void modMultiply(BigNumber other, BigNumber modulus, BigNumber result) {
        result.value = value.multiply(other.value).mod(modulus.value);
    }

    public void modExp(BigNumber exponent, BigNumber modulus, BigNumber result) {
        result.value = value.modPow(exponent.value, modulus.value);
    }

    public void modExpPublic(BigNumber exponent, BigNumber modulus, BigNumber result) {
        modExp(exponent, modulus, result);
    }

    /**
     * @return false, leaving result unchanged, when this number has no inverse
     */
    public boolean modInverse(BigNumber modulus, BigNumber result) {
        if (!value.gcd(modulus.value).equals(BigInteger.ONE)) {
            return false;
        }
        result.value = value.modInverse(modulus.value);
        return true;
    }

    /**
     * Sets this number to a random value below bound.
     */
    public void randomize(SecureRandom random, BigNumber bound) {
        int bits = bound.getBitLength();
        byte[] data = new byte[(bits + 7) / 8];
        do {
            random.nextBytes(data);
            data[0] &= (byte) (0xFF >>> (data.length * 8 - bits));
            setFromBytes(data, 0, data.length);
        } while (compare(bound) >= 0);
        SensitiveDataClearer.clearBytes(data);
    }

    /**
     * Writes the low length bytes of the value at offset.
     */
    public void toBytes(byte[] output, int offset, int length) {
        for (int i = 0; i < length; i++) {
            output[offset + length - 1 - i] = value.shiftRight(8 * i).byteValue();
        }
    }

    /**
     * @return the low length bytes of the value
     */
    public byte[] toFixedBytes(int length) {
        byte[] output = new byte[length];
        toBytes(output, 0, length);
        return output;
    }

    /**
     * @return the significant words as bytes, four for each word
     */
    public byte[] toOctetString() {
        return toFixedBytes(getLength() * 4);
    }

    @Override
    public void clearSensitiveData() {
        value = BigInteger.ZERO;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BigNumber && value.equals(((BigNumber) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
