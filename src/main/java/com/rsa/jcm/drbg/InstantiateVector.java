/*
 * Holds one instantiate self-test case: strength and parameters to instantiate with, expected key,
 * V and C, and whether instantiation must fail.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

final class InstantiateVector {

    InstantiateVector(int securityStrength, AlgInputParams algParams, byte[] key, byte[] v, byte[] c, boolean expectErr) {
        strength = securityStrength;
        params = algParams;
        this.key = key;
        stateV = v;
        stateC = c;
        expectError = expectErr;
        counter = 1;
    }

    int strength;
    AlgInputParams params;
    byte[] key;
    byte[] stateV;
    byte[] stateC;
    long counter;
    boolean expectError;
}
