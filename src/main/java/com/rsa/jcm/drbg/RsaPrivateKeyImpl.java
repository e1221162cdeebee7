package com.rsa.jcm.drbg;

import com.rsa.crypto.RSAPrivateKey;

/**
 * An RSA private key: n and d, with e when known, the CRT values when p is given, and the third
 * prime's triple for a multi-prime key.
 */
public class RsaPrivateKeyImpl extends BaseCipher implements RSAPrivateKey {
    /**
     * n, e, d, p, q, expP, expQ, coeff, then the third prime, its exponent and its coefficient.
     */
    private BigNumber[] values;

    /**
     * Copies the given numbers. e may be null; p to coeff are null for a key without CRT values;
     * otherPrimeInfo is null unless the key has a third prime (prime, exponent, coefficient).
     */
    public RsaPrivateKeyImpl(EngineParams engineParams, BigNumber n, BigNumber e, BigNumber d,
            BigNumber p, BigNumber q, BigNumber expP, BigNumber expQ, BigNumber coeff,
            BigNumber[] otherPrimeInfo) {
        super(engineParams);
        BigNumber[] other = otherPrimeInfo == null ? new BigNumber[3] : otherPrimeInfo;
        values = copy(new BigNumber[] {n, e, d, p, q, expP, expQ, coeff,
            other[0], other[1], other[2]});
    }

    private static BigNumber[] copy(BigNumber[] numbers) {
        BigNumber[] copy = new BigNumber[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            copy[i] = (BigNumber) CloneUtil.cloneObject(numbers[i]);
        }
        return copy;
    }

    @Override
    public BigNumber getN() {
        return values[0];
    }

    @Override
    public BigNumber getE() {
        return values[1];
    }

    @Override
    public BigNumber getD() {
        return values[2];
    }

    @Override
    public BigNumber getP() {
        return values[3];
    }

    @Override
    public BigNumber getQ() {
        return values[4];
    }

    @Override
    public BigNumber getExpP() {
        return values[5];
    }

    @Override
    public BigNumber getExpQ() {
        return values[6];
    }

    @Override
    public BigNumber getCoeff() {
        return values[7];
    }

    @Override
    public boolean hasCRTInfo() {
        return values[3] != null;
    }

    @Override
    public boolean isMultiprime() {
        return values[8] != null;
    }

    @Override
    public BigNumber[] getOtherMultiPrimeInfo() {
        return isMultiprime() ? new BigNumber[] {values[8], values[9], values[10]} : null;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearAll(values);
    }

    @Override
    public Object clone() {
        RsaPrivateKeyImpl copy = (RsaPrivateKeyImpl) super.clone();
        copy.values = copy(values);
        return copy;
    }
}
