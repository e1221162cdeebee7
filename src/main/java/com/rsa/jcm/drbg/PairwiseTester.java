package com.rsa.jcm.drbg;

import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;

/**
 * The pairwise consistency test of a newly generated key pair.
 */
final class PairwiseTester {
    private static final byte[] MESSAGE = {'p', 'a', 'i', 'r', 'w', 'i', 's', 'e'};

    private PairwiseTester() {
    }

    /**
     * Signs a fixed message with the private key (ECDSA) and verifies it with the public key.
     *
     * @throws SecurityException if the signature does not verify
     */
    static void check(KeyPair keyPair, SecureRandom random) {
        Signature signature = AlgorithmFactory.newSignature("ECDSA/SHA256");
        try {
            signature.initSign(keyPair.getPrivate(), null, random);
            signature.update(MESSAGE, 0, MESSAGE.length);
            byte[] signed = signature.sign();
            signature.initVerify(keyPair.getPublic());
            signature.update(MESSAGE, 0, MESSAGE.length);
            if (!signature.verify(signed, 0, signed.length)) {
                throw new SecurityException("Pairwise consistency test failed.");
            }
        } finally {
            SensitiveDataClearer.clear(signature);
        }
    }
}
