package com.rsa.jcm.drbg;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits an algorithm name at each '/': "AES/CBC/NoPad" gives AES, CBC and NoPad.
     */
    public static String[] split(String alg) {
        return alg.split("/");
    }
}
