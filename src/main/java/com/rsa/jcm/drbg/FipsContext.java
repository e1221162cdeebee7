package com.rsa.jcm.drbg;

import com.rsa.crypto.FIPS140Context;

import java.io.File;

/**
 * A FIPS 140 role context.
 */
public class FipsContext implements FIPS140Context {

    private final int role;

    /**
     * @param role the role the context acts in
     * @param states the states the context is used in; the module keeps no record of them
     */
    FipsContext(int role, int states) {
        this.role = role;
    }

    @Override
    public int getRole() {
        return role;
    }

    /**
     * Authenticates the context against the PUK file kept in the storage directory.
     *
     * @param pukFile the role's secret
     * @throws com.rsa.crypto.CryptoException if it is not the role's current secret
     */
    void authenticate(byte[] pukFile, File storageDirectory) {
        FipsRoleManager.authenticate(role, pukFile, storageDirectory);
    }
}
