/*
 * Fixes the JDK algorithm to SHA-256 and reports SHA256 as its name.
 */
package com.rsa.jcm.drbg;

/**
 * SHA-256.
 */
public class HighStrengthDigest extends Hasher {

    public HighStrengthDigest(EngineParams engineParams) {
        super(engineParams, "SHA256", "SHA-256");
    }
}
