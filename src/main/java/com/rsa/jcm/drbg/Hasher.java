/*
 * Adapts a JDK java.security.MessageDigest to the module's Digest interface. The constructor looks
 * the algorithm up by its JDK name, and update, digest, reset and the size query pass straight
 * through to that object. The name getAlg reports is kept separately from the JDK name, and
 * subclasses choose both through the package-private constructor.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, and through its subclasses SHA-224 and SHA-256, computed by the JDK's provider.
 */
public class Hasher extends BaseCipher implements Digest {
    private final String alg;
    /**
     * Holds the running hash state. clone gives each copy its own instance of it.
     */
    private transient java.security.MessageDigest digest;

    public Hasher(EngineParams engineParams) {
        this(engineParams, "SHA1", "SHA-1");
    }

    Hasher(EngineParams engineParams, String alg, String jdkName) {
        super(engineParams);
        this.alg = alg;
        try {
            digest = java.security.MessageDigest.getInstance(jdkName);
        } catch (NoSuchAlgorithmException e) {
            // A missing JDK algorithm becomes the module's CryptoException, so construction fails
            // instead of leaving digest null.
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    @Override
    public int digest(byte[] output, int offset) {
        try {
            // Asks for exactly getDigestSize bytes, and the JDK call resets the hash afterward, so
            // the next update starts a new message. If output lacks room from offset, the JDK
            // throws DigestException, which is rethrown as CryptoException.
            return digest.digest(output, offset, getDigestSize());
        } catch (DigestException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * The digest has a fixed size, so length is not used.
     */
    @Override
    public int digest(byte[] output, int offset, int length) {
        return digest(output, offset);
    }

    @Override
    public int getDigestSize() {
        return digest.getDigestLength();
    }

    @Override
    public int getBlockSize() {
        // 64 bytes is the block size of both SHA-1 and SHA-256.
        return 64;
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    public String getAlg() {
        return alg;
    }

    @Override
    public void clearSensitiveData() {
        // Clearing only resets the hash state, so the object stays usable afterward.
        digest.reset();
    }

    @Override
    public Object clone() {
        Hasher copy = (Hasher) super.clone();
        try {
            // Without its own MessageDigest, the copy and the original would feed one shared hash
            // state.
            copy.digest = (java.security.MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
        return copy;
    }
}
