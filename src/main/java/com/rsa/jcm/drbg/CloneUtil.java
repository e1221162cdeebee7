/*
 * Copies arrays or cloneable objects, passing null through unchanged.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.JCMCloneable;

/**
 * Null-safe copies of arrays and objects; null gives null.
 */
public final class CloneUtil {

    private CloneUtil() {
    }

    public static byte[] cloneBytes(byte[] data) {
        // Cloning a primitive array gives an independent copy of its elements.
        return data == null ? null : data.clone();
    }

    public static int[] cloneInts(int[] data) {
        return data == null ? null : data.clone();
    }

    public static long[] cloneLongs(long[] data) {
        return data == null ? null : data.clone();
    }

    public static Object cloneObject(JCMCloneable object) {
        // How deep the copy goes depends on the object's own clone.
        return object == null ? null : object.clone();
    }
}
