package com.rsa.jcm.drbg;

import com.rsa.crypto.SensitiveData;

/**
 * A fixed-width permutation of a sponge state.
 */
public interface Permutation extends SensitiveData {
    /**
     * Permutes the whole state in place.
     */
    void absorb(byte[] state);
}
