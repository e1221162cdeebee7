package com.rsa.jcm.drbg;

/**
 * SHA3-224, SHA3-256, SHA3-384 or SHA3-512: the capacity is twice the digest size.
 */
public class Sha3Digest extends TruncatedDigest {

    /**
     * @param digestBits 224, 256, 384 or 512
     */
    public Sha3Digest(EngineParams engineParams, int digestBits) {
        super(engineParams, 2 * digestBits, digestBits);
    }

    @Override
    public String getAlg() {
        return "SHA3-" + digestBytes * 8;
    }
}
