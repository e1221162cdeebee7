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
        throw new UnsupportedOperationException("pending");
    }

    /**
     * result = a - b over the given lengths.
     *
     * @return minus the borrow out, 0 or -1
     */
    static int subtract(int[] a, int aLength, int[] b, int bLength, int[] result) {
        throw new UnsupportedOperationException("pending");
    }
}
