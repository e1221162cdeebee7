package com.rsa.crypto;

import com.rsa.jcm.drbg.BigNumber;

/**
 * Makes key objects from key data.
 */
public interface KeyBuilder {
    SecretKey newSecretKey(byte[] data, int offset, int length);

    RSAPublicKey newRSAPublicKey(BigNumber n, BigNumber e);

    /**
     * e may be null; p to coeff are null for a key without CRT values; otherPrimeInfo is null
     * unless the key has a third prime, and then holds that prime, its exponent and coefficient.
     */
    RSAPrivateKey newRSAPrivateKey(BigNumber n, BigNumber e, BigNumber d, BigNumber p, BigNumber q,
            BigNumber expP, BigNumber expQ, BigNumber coeff, BigNumber[] otherPrimeInfo);
}
