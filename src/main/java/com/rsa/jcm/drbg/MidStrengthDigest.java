/*
 * Binds Hasher to the SHA-224 digest under the names SHA224 and SHA-224.
 */
package com.rsa.jcm.drbg;

/**
 * SHA-224.
 */
public class MidStrengthDigest extends Hasher {

    public MidStrengthDigest(EngineParams engineParams) {
        super(engineParams, "SHA224", "SHA-224");
    }
}
