package com.rsa.jcm.drbg;

import java.io.File;
import java.util.Calendar;

/**
 * The FIPS 140 security level and the role PINs.
 */
final class FipsRoleManager {

    private FipsRoleManager() {
    }

    static int getSecurityLevel() {
        throw new UnsupportedOperationException("pending");
    }

    static byte[][] initFIPS140RolePINs(Calendar currentTime, Calendar startTime, File outDir) {
        throw new UnsupportedOperationException("pending");
    }

    static void setFIPS140RolePIN(byte[] role, int pinLen, byte[] pin, Calendar currentTime, File outDir) {
        throw new UnsupportedOperationException("pending");
    }

    static byte[] resetFIPS140RolePIN(byte[] pukFile, int pinLen, Calendar currentTime, File outDir) {
        throw new UnsupportedOperationException("pending");
    }
}
