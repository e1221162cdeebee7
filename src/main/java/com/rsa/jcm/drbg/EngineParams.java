package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.MAC;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

import java.io.Serializable;

/**
 * A crypto module: builds algorithm objects by name from AlgorithmFactory's table, each bound to
 * this module, and keys from key data.
 */
public class EngineParams implements CryptoModule, KeyBuilder, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public MAC newMAC(String alg) {
        return AlgorithmFactory.newMAC(alg, this);
    }

    @Override
    public KeyBuilder getKeyBuilder() {
        return this;
    }

    @Override
    public SecretKey newSecretKey(byte[] data, int offset, int length) {
        return new SecretKeyImpl(this, data, offset, length);
    }

    @Override
    public RSAPublicKey newRSAPublicKey(BigNumber n, BigNumber e) {
        return new RsaPublicKeyImpl(this, n, e);
    }

    @Override
    public RSAPrivateKey newRSAPrivateKey(BigNumber n, BigNumber e, BigNumber d, BigNumber p,
            BigNumber q, BigNumber expP, BigNumber expQ, BigNumber coeff,
            BigNumber[] otherPrimeInfo) {
        return new RsaPrivateKeyImpl(this, n, e, d, p, q, expP, expQ, coeff, otherPrimeInfo);
    }
}
