/*
 * Checks BigNumber's word layout, byte forms and modular arithmetic on small fixed numbers.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import org.junit.Test;

/**
 * Expected values from java.math.BigInteger.
 */
public class BigNumberTest {
    static final byte[] BYTES = ByteConverter.hexStringToByteArray("0102030405060708090a0b0c0d0e0f1011");

    @Test
    public void wordsAndBytesRoundTrip() {
        BigNumber n = new BigNumber(BYTES);
        // 17 bytes fill five 32-bit words, least significant first: word 0 is the last four bytes,
        // and word 4 holds only the top byte 0x01.
        assertEquals(5, n.getLength());
        assertEquals(0x0e0f1011, n.getWords()[0]);
        assertEquals(0x01, n.getWords()[4]);
        BigNumber copy = new BigNumber();
        copy.setWords(n.getWords(), n.getLength());
        assertEquals(n, copy);
        // word-aligned octet string, leading zero bytes kept
        assertEquals("000000" + ByteConverter.toHex(BYTES), ByteConverter.toHex(n.toOctetString()));
        // a fixed length keeps the low bytes
        assertEquals("0203", ByteConverter.toHex(new BigNumber(0x10203).toFixedBytes(2)));
    }

    @Test
    public void arithmeticMatchesBigInteger() {
        // p is 2^130 - 5 and a, BYTES cubed, is far above it, so the check also needs modMultiply
        // to reduce an operand larger than the modulus, with n as both input and result.
        BigInteger p = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));
        BigInteger a = new BigInteger(1, BYTES).pow(3);
        BigInteger r = new BigInteger("1234567890123456789012345678901");
        BigNumber n = new BigNumber(a.toByteArray());
        n.modMultiply(new BigNumber(r.toByteArray()), new BigNumber(p.toByteArray()), n);
        assertEquals(new BigNumber(a.multiply(r).mod(p).toByteArray()), n);

        BigNumber result = new BigNumber();
        new BigNumber(r.toByteArray()).modExp(new BigNumber(65537), new BigNumber(p.toByteArray()), result);
        assertEquals(new BigNumber(r.modPow(BigInteger.valueOf(65537), p).toByteArray()), result);

        // 3 * 5 = 15 = 2 * 7 + 1, so 5 is the inverse of 3 mod 7; 6 and 9 share the factor 3, so
        // there is no inverse and result keeps its 5.
        assertTrue(new BigNumber(3).modInverse(new BigNumber(7), result));
        assertEquals(new BigNumber(5), result);
        assertFalse(new BigNumber(6).modInverse(new BigNumber(9), result));
        assertEquals(new BigNumber(5), result);

        new BigNumber(7).subtract(BigNumber.ONE, result);
        assertEquals(0, result.compare(new BigNumber(6)));
        assertEquals(-1, BigNumber.ONE.compare(BigNumber.TWO));
    }
}
