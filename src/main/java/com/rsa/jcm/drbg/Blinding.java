package com.rsa.jcm.drbg;

import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

/**
 * Blinded RSA private-key exponentiation.
 */
public class Blinding extends BaseCipher implements SensitiveData {

    public Blinding(EngineParams engineParams) {
        super(engineParams);
    }

    public void setBlindingLevel(BlindingLevel level) {
        throw new UnsupportedOperationException("pending");
    }

    public void setRandom(SecureRandom random) {
        throw new UnsupportedOperationException("pending");
    }

    public void setPublicKey(BigNumber modulus, BigNumber publicExponent) {
        throw new UnsupportedOperationException("pending");
    }

    public void clearPublicKey() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * result = input ^ exponent mod the modulus.
     */
    public void modExp(BigNumber input, BigNumber exponent, BigNumber result) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * result = input ^ d mod n by the CRT, with components in RawRsaCipher's slot order.
     */
    public void modExpCrt(BigNumber input, int primeCount, BigNumber[] components, BigNumber result) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
