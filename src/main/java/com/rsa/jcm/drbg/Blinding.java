package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

/**
 * Blinded RSA private-key exponentiation. With a public key set and a level other than
 * NO_BLINDING, the input is multiplied by r^e before the exponentiation and the result by r^-1
 * after it, r drawn by a ModularBlindingEngine; otherwise the exponentiation is unblinded.
 */
public class Blinding extends BaseCipher implements SensitiveData {
    private ModularBlindingEngine engine;

    private BigNumber modulus;

    private boolean hasPublicKey;

    public Blinding(EngineParams engineParams) {
        super(engineParams);
        engine = new ModularBlindingEngine(engineParams);
    }

    public void setBlindingLevel(BlindingLevel level) {
        engine.setBlindingLevel(level);
    }

    public void setRandom(SecureRandom random) {
        engine.setRandom(random);
    }

    public void setPublicKey(BigNumber modulus, BigNumber publicExponent) {
        this.modulus = modulus;
        engine.setKeyParams(modulus, publicExponent);
        hasPublicKey = true;
    }

    public void clearPublicKey() {
        engine.reset();
        hasPublicKey = false;
    }

    /**
     * result = input ^ exponent mod the modulus.
     */
    public void modExp(BigNumber input, BigNumber exponent, BigNumber result) {
        BigNumber blinded = blind(input);
        try {
            blinded.modExp(exponent, modulus, result);
            unblind(result);
        } finally {
            clearCopy(blinded, input);
        }
    }

    /**
     * result = input ^ d mod n by the CRT, with components in RawRsaCipher's slot order: n, the
     * primeCount primes, their primeCount exponents, then the coefficients as PKCS #1 has them
     * (q^-1 mod p, then for the third prime the inverse of p * q modulo it).
     */
    public void modExpCrt(BigNumber input, int primeCount, BigNumber[] components, BigNumber result) {
        BigNumber n = components[0];
        BigNumber p = components[1];
        BigNumber q = components[2];
        BigNumber blinded = blind(input);
        BigNumber part = new BigNumber();
        BigNumber h = new BigNumber();
        BigNumber product = new BigNumber();
        try {
            // m = m2 + q * ((m1 - m2) * coeff mod p), then for each further prime r_i
            // m += (p * q ...) * ((m_i - m) * t_i mod r_i).
            blinded.modExp(components[1 + primeCount], p, part);
            blinded.modExp(components[2 + primeCount], q, result);
            part.subtract(result, h);
            h.modMultiply(components[1 + 2 * primeCount], p, h);
            q.modMultiply(h, n, h);
            result.add(h);
            p.modMultiply(q, n, product);
            for (int i = 2; i < primeCount; i++) {
                BigNumber prime = components[1 + i];
                blinded.modExp(components[1 + primeCount + i], prime, part);
                part.subtract(result, h);
                h.modMultiply(components[2 * primeCount + i], prime, h);
                product.modMultiply(h, n, h);
                result.add(h);
                product.modMultiply(prime, n, product);
            }
            unblind(result);
        } finally {
            clearCopy(blinded, input);
            SensitiveDataClearer.clearAll(part, h, product);
        }
    }

    /**
     * @return input times the engine's r^e mod n, or input itself when nothing is blinded
     */
    private BigNumber blind(BigNumber input) {
        if (!isBlinding()) {
            return input;
        }
        if (!engine.isReady()) {
            throw new CryptoException("Blinding value generation failed.");
        }
        BigNumber blinded = new BigNumber();
        input.modMultiply(engine.getBlindingFactor(), modulus, blinded);
        return blinded;
    }

    private void unblind(BigNumber value) {
        if (isBlinding()) {
            value.modMultiply((BigNumber) engine.getBlindingValue(), modulus, value);
        }
    }

    private boolean isBlinding() {
        return hasPublicKey && engine.getBlindingLevel() != BlindingLevel.NO_BLINDING;
    }

    private static void clearCopy(BigNumber blinded, BigNumber input) {
        if (blinded != input) {
            blinded.clearSensitiveData();
        }
    }

    @Override
    public void clearSensitiveData() {
        engine.clearSensitiveData();
        modulus = null;
        hasPublicKey = false;
    }

    @Override
    public Object clone() {
        Blinding copy = (Blinding) super.clone();
        copy.engine = (ModularBlindingEngine) CloneUtil.cloneObject(engine);
        return copy;
    }
}
