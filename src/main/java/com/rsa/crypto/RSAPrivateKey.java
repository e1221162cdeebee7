package com.rsa.crypto;

import com.rsa.jcm.drbg.BigNumber;

/**
 * An RSA private key, optionally with its CRT values and, for a multi-prime key, the values of
 * the further primes.
 */
public interface RSAPrivateKey extends PrivateKey {
    BigNumber getN();

    BigNumber getE();

    BigNumber getD();

    BigNumber getP();

    BigNumber getQ();

    BigNumber getExpP();

    BigNumber getExpQ();

    BigNumber getCoeff();

    boolean hasCRTInfo();

    boolean isMultiprime();

    /**
     * @return the third prime of a multi-prime key, its exponent and its coefficient
     */
    BigNumber[] getOtherMultiPrimeInfo();
}
