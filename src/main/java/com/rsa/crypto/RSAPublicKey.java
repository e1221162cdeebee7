/*
 * RSA public key made of modulus n and public exponent e.
 */
package com.rsa.crypto;

import com.rsa.jcm.drbg.BigNumber;

public interface RSAPublicKey extends PublicKey {
    BigNumber getN();

    BigNumber getE();
}
