/*
 * Supplies SignatureTest with the parts of one Ed25519 signature check: a key pair built from
 * fixed bytes, an empty message and the signature that message should produce. The base class
 * drives the calls. The hooks that take a test number ignore it and return the same values each
 * time.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.Signature;

/**
 * The Ed25519 known answer test: RFC 8032 section 7.1, test 1 (the empty message).
 */
public class EddsaTest extends SignatureTest {
    private static final byte[] seed = ByteConverter.hexStringToByteArray(
            "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
    private static final byte[] publicKeyBytes = ByteConverter.hexStringToByteArray(
            "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
    private static final byte[] signature = ByteConverter.hexStringToByteArray(
            "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
            + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");

    public EddsaTest() {
        // Passes 1, matching the single set of key, message and signature held in the fields.
        super(1);
    }

    @Override
    protected Signature createSignature(int testnum) {
        return AlgorithmFactory.newSignature(getSignatureAlgorithm());
    }

    @Override
    protected void prepareKeys(int testnum) {
        // The private key is built from the 32-byte seed alone, and the public key bytes are given
        // separately rather than derived from it here.
        privateKey = new Ed25519Key.Private(null, seed, 0, seed.length);
        publicKey = new Ed25519Key.Public(null, publicKeyBytes, 0, publicKeyBytes.length);
    }

    @Override
    protected String getSignatureAlgorithm() {
        return "Ed25519";
    }

    @Override
    protected byte[] getMessage() {
        // Returns a new zero-length array on each call: the empty message the expected signature
        // is checked against.
        return new byte[0];
    }

    @Override
    protected byte[] getExpectedSignature() {
        return signature;
    }

    @Override
    public String getName() {
        return "Ed25519";
    }
}
