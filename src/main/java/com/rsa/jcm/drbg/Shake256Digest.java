package com.rsa.jcm.drbg;

/**
 * SHAKE256, capacity 512 bits; the output length is given to each digest call.
 */
public class Shake256Digest extends NoSizeDigest {

    public Shake256Digest(EngineParams engineParams) {
        super(engineParams, 512);
    }

    @Override
    public String getAlg() {
        return "SHAKE256";
    }
}
