package com.rsa.jcm.drbg;

import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;

/**
 * The pairwise consistency test of a newly generated key pair.
 */
final class PairwiseTester {

    private PairwiseTester() {
    }

    static void check(KeyPair keyPair, SecureRandom random) {
        throw new UnsupportedOperationException("pending");
    }
}
