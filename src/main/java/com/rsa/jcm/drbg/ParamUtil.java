/*
 * Reads named values from AlgInputParams as byte arrays, ints, longs or strings. The optional
 * readers return a default when the value is absent. The required readers go through getRequired,
 * which turns absence into an exception.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

/**
 * Typed reads of named parameters. A value of the wrong type throws ClassCastException; a
 * required value that is absent throws InvalidAlgorithmParameterException.
 */
public final class ParamUtil {

    private ParamUtil() {
    }

    /**
     * The only check is for null, so a present value of any type is returned and the caller's cast
     * decides whether it fits.
     */
    private static Object getRequired(AlgInputParams params, String name) {
        Object value = params.get(name);
        if (value == null) {
            throw new InvalidAlgorithmParameterException("Parameter " + name + " is required.");
        }
        return value;
    }

    public static byte[] getBytes(AlgInputParams params, String name) {
        return (byte[]) getRequired(params, name);
    }

    public static byte[] getBytes(AlgInputParams params, String name, byte[] defaultValue) {
        byte[] value = (byte[]) params.get(name);
        return value == null ? defaultValue : value;
    }

    public static int getInt(AlgInputParams params, String name, int defaultValue) {
        Integer value = (Integer) params.get(name);
        return value == null ? defaultValue : value;
    }

    public static int getRequiredInt(AlgInputParams params, String name) {
        return (Integer) getRequired(params, name);
    }

    /**
     * An int value is widened to long.
     */
    public static long getLong(AlgInputParams params, String name, long defaultValue) {
        Number value = (Number) params.get(name);
        return value == null ? defaultValue : value.longValue();
    }

    public static long getRequiredLong(AlgInputParams params, String name) {
        // Any Number is accepted, so a Double of 2.7 would come back as 2, since longValue
        // truncates.
        return ((Number) getRequired(params, name)).longValue();
    }

    public static String getString(AlgInputParams params, String name, String defaultValue) {
        String value = (String) params.get(name);
        return value == null ? defaultValue : value;
    }
}
