package com.rsa.jcm.drbg;

import com.rsa.crypto.SensitiveData;

/**
 * Clears sensitive data and sensitive data arrays.
 */
public final class SensitiveDataClearer
{
    /**
     * Static helpers only; no instances.
     */
    private SensitiveDataClearer()
    {
    }

    /**
     * Clears sensitive data.
     *
     * If {@code obj} is null, no action is taken.
     * @param obj The object to clear.
     */
    public static void clear(SensitiveData obj)
    {
        // Null is a no-op, so callers can clear in finally blocks without checking whether the
        // object was ever created.
        if (obj != null) {
            obj.clearSensitiveData();
        }
    }

    /**
     * Clears sensitive data array.
     *
     * If {@code args} is null, no action is taken. Null elements are skipped.
     * @param args The object array to clear.
     */
    public static void clearAll(SensitiveData... args)
    {
        // Both a null array and null elements are skipped, so a partly filled array can be passed.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    args[i].clearSensitiveData();
                }
            }
        }
    }

    /**
     * Clears a byte array.
     *
     * @param args The byte array to clear.
     */
    public static void clearBytes(byte[] args)
    {
        // Delegates to ArrayClearUtil; the other array methods below do the same for their element
        // types.
        ArrayClearUtil.clearBytes(args);
    }

    /**
     * Clears two dimensional byte arrays.
     *
     * @param args a two-dimensional array to clear.
     */
    public static void clearByteArrays(byte[][] args)
    {
        ArrayClearUtil.clearByteArrays(args);
    }

    /**
     * Clears int arrays.
     *
     * @param args an array of ints to clear.
     */
    public static void clearInts(int[] args)
    {
        ArrayClearUtil.clearInts(args);
    }

    /**
     * Clears long arrays.
     *
     * @param args an array of longs to clear.
     */
    public static void clearLongs(long[] args)
    {
        ArrayClearUtil.clearLongs(args);
    }

    /**
     * Clears char arrays.
     *
     * @param args a char array to clear.
     */
    public static void clearChars(char[] args)
    {
        ArrayClearUtil.clearChars(args);
    }
}
