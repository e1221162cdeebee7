package com.rsa.jcm.drbg;

import com.rsa.crypto.FIPS140Context;

import java.io.File;

/**
 * A FIPS 140 role context.
 */
public class FipsContext implements FIPS140Context {

    public FipsContext(int role, int states) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getRole() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Authenticates the context against the PUK file kept in the storage directory.
     */
    void authenticate(byte[] pukFile, File storageDirectory) {
        throw new UnsupportedOperationException("pending");
    }
}
