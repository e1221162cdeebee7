/*
 * Signs and verifies ECDSA over a digest given at construction. initSign or initVerify sets one
 * key, clears the other and resets the digest; update then feeds the message into it. sign or
 * verify consumes the digest into e, the hash cut to the order's bit length. Signing draws a fresh
 * k in [1, n - 1], multiplies through a blinding engine, and retries until r and s are both
 * nonzero. Verifying checks the encoded length and the ranges of r and s before any point
 * arithmetic.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import java.math.BigInteger;

/**
 * ECDSA over a digest (FIPS 186-4, 6.4). The signature is r || s, each as long as the order.
 */
public class EcdsaSignature extends BaseCipher implements Signature {
    private Digest digest;
    private EcPrivateKeyImpl privateKey;
    private EcPublicKeyImpl publicKey;
    private SecureRandom random;
    private EcBlindingEngine blinding;

    public EcdsaSignature(EngineParams engineParams, Digest digest) {
        super(engineParams);
        this.digest = digest;
        blinding = new EcBlindingEngine(engineParams);
    }

    @Override
    public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof EcPrivateKeyImpl)) {
            throw new InvalidKeyException(ErrorMessages.expectedEcPrivateKeyMessage);
        }
        privateKey = (EcPrivateKeyImpl) key;
        publicKey = null;
        this.random = random;
        digest.reset();
    }

    @Override
    public void initVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof EcPublicKeyImpl)) {
            throw new InvalidKeyException(ErrorMessages.expectedEcPublicKeyMessage);
        }
        publicKey = (EcPublicKeyImpl) key;
        privateKey = null;
        digest.reset();
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    /**
     * @return the leftmost bits of the hash, as many as the order has
     */
    private BigNumber hashValue(BigNumber n) {
        byte[] hash = new byte[digest.getDigestSize()];
        digest.digest(hash, 0);
        // Keeps only as many leading bits as the order has: a 512-bit hash with a 256-bit order
        // gives excess = 256, so only its top half is kept. A hash no longer than the order gives
        // excess 0 and is used whole.
        int excess = Math.max(0, hash.length * 8 - n.getBitLength());
        return new BigNumber(new BigInteger(1, hash).shiftRight(excess).toByteArray());
    }

    @Override
    public byte[] sign() throws SignatureException {
        // Signing needs initSign; after initVerify the private key is null and this throws.
        if (privateKey == null) {
            throw new SignatureException(ErrorMessages.notInitializedMessage);
        }
        EcDomainParams params = (EcDomainParams) privateKey.getParams();
        BigNumber n = params.getOrder();
        BigNumber e = hashValue(n);
        // For a 256-bit order this is 32, giving a 64-byte signature.
        int length = (n.getBitLength() + 7) / 8;
        BigNumber bound = (BigNumber) n.clone();
        bound.subtract(1);
        BigNumber k = new BigNumber();
        BigNumber r = new BigNumber();
        BigNumber s = new BigNumber();
        try {
            do {
                // k - 1 is drawn below bound = n - 1, so after adding one k lies in [1, n - 1] and
                // is never zero.
                k.randomize(random, bound);
                k.add(1);
                CurvePoint point = blinding.multiply(n, params.getBasePoint(), k);
                // Multiplying by one modulo n reduces x to r = x mod n.
                point.getX().toBigNumber().modMultiply(BigNumber.ONE, n, r);
                SensitiveDataClearer.clear(point);
                // s = k^-1 (e + d r) mod n
                privateKey.getD().modMultiply(r, n, s);
                // e is not reduced and the sum may exceed n; the multiply by k^-1 below reduces
                // it.
                s.add(e);
                // Inverts k in place; k is redrawn at the top of each pass, so the inverse is
                // never reused.
                k.modInverse(n, k);
                s.modMultiply(k, n, s);
            } while (r.isZero() || s.isZero());
        } finally {
            // Clears k, which by then holds its inverse, even if an arithmetic step throws.
            SensitiveDataClearer.clear(k);
        }
        byte[] signature = new byte[2 * length];
        r.toBytes(signature, 0, length);
        s.toBytes(signature, length, length);
        return signature;
    }

    @Override
    public boolean verify(byte[] signature, int offset, int length) throws SignatureException {
        if (publicKey == null) {
            throw new SignatureException(ErrorMessages.notInitializedMessage);
        }
        EcDomainParams params = (EcDomainParams) publicKey.getParams();
        BigNumber n = params.getOrder();
        BigNumber e = hashValue(n);
        // r and s are each read from half of the input; the length check below decides whether
        // that split is the required one.
        int half = length / 2;
        BigNumber r = new BigNumber(signature, offset, half);
        BigNumber s = new BigNumber(signature, offset + half, half);
        // A wrong length, or r or s outside [1, n - 1], yields false rather than an exception; for
        // a 256-bit order the length must be exactly 64.
        if (length != 2 * ((n.getBitLength() + 7) / 8) || r.isZero() || s.isZero()
                || r.compare(n) >= 0 || s.compare(n) >= 0) {
            return false;
        }
        // X = (e w) G + (r w) Q with w = s^-1 mod n; valid when x(X) mod n equals r.
        BigNumber w = new BigNumber();
        s.modInverse(n, w);
        BigNumber u1 = new BigNumber();
        BigNumber u2 = new BigNumber();
        e.modMultiply(w, n, u1);
        r.modMultiply(w, n, u2);
        CurvePoint p1 = params.getBasePoint().multiply(u1);
        CurvePoint p2 = ((CurvePoint) publicKey.getPublicPoint()).multiply(u2);
        CurvePoint sum = p1.add(p2);
        if (sum.isInfinite()) {
            return false;
        }
        BigNumber v = new BigNumber();
        // Reduces x of the sum modulo n before comparing it with r, the same reduction signing
        // applies.
        sum.getX().toBigNumber().modMultiply(BigNumber.ONE, n, v);
        return v.equals(r);
    }

    @Override
    public void clearSensitiveData() {
        privateKey = null;
        publicKey = null;
        random = null;
        SensitiveDataClearer.clear(digest);
        blinding.clearSensitiveData();
    }

    @Override
    public Object clone() {
        EcdsaSignature copy = (EcdsaSignature) super.clone();
        // The copy gets its own digest and blinding engine, while the keys and the random source
        // stay shared.
        copy.digest = (Digest) CloneUtil.cloneObject(digest);
        copy.blinding = (EcBlindingEngine) CloneUtil.cloneObject(blinding);
        return copy;
    }
}
