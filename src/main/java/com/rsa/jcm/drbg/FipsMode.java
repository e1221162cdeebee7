package com.rsa.jcm.drbg;

/**
 * FIPS 140 mode, set by the system property com.rsa.jcm.fipsMode ("true" turns it on; off by
 * default). It is read on every call.
 */
public final class FipsMode {
    static final String PROPERTY = "com.rsa.jcm.fipsMode";

    private FipsMode() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean(PROPERTY);
    }
}
