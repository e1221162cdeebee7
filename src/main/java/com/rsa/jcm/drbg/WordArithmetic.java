package com.rsa.jcm.drbg;

/**
 * Arithmetic on numbers held as 32-bit words, least significant first.
 */
final class WordArithmetic {

    private WordArithmetic() {
    }

    /**
     * result = a + b over the given lengths.
     *
     * @return the carry out, 0 or 1
     */
    static int add(int[] a, int aLength, int[] b, int bLength, int[] result) {
        long carry = 0;
        for (int i = 0; i < Math.max(aLength, bLength); i++) {
            carry += (i < aLength ? a[i] & 0xFFFFFFFFL : 0) + (i < bLength ? b[i] & 0xFFFFFFFFL : 0);
            result[i] = (int) carry;
            carry >>>= 32;
        }
        return (int) carry;
    }

    /**
     * result = a - b over the given lengths.
     *
     * @return minus the borrow out, 0 or -1
     */
    static int subtract(int[] a, int aLength, int[] b, int bLength, int[] result) {
        long borrow = 0;
        for (int i = 0; i < Math.max(aLength, bLength); i++) {
            borrow += (i < aLength ? a[i] & 0xFFFFFFFFL : 0) - (i < bLength ? b[i] & 0xFFFFFFFFL : 0);
            result[i] = (int) borrow;
            borrow >>= 32;
        }
        return (int) borrow;
    }
}
