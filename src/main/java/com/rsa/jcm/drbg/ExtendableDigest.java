package com.rsa.jcm.drbg;

/**
 * A digest built on a sponge, whose output length may be chosen per call.
 */
public abstract class ExtendableDigest extends BaseCipher implements Digest {

    protected ExtendableDigest(EngineParams engineParams) {
        super(engineParams);
    }
}
