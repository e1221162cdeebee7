/*
 * Signs with initSign, update and sign, or checks a signature with initVerify, update and verify.
 */
package com.rsa.crypto;

public interface Signature extends SensitiveData {
    void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) throws InvalidKeyException;

    void initVerify(PublicKey key) throws InvalidKeyException;

    void update(byte[] input, int offset, int length);

    byte[] sign() throws SignatureException;

    /**
     * Returns whether the bytes at offset match the data fed so far.
     */
    boolean verify(byte[] signature, int offset, int length) throws SignatureException;
}
