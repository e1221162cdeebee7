/*
 * Copies byte ranges between arrays by handing them to System.arraycopy, which checks bounds.
 */
package com.rsa.jcm.drbg;

/**
 * Array helpers.
 */
public final class ArrayOps {

    private ArrayOps() {
    }

    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
