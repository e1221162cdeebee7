/*
 * Declares signing and verification over a byte range, with the signature written or read at an
 * offset, and the signature size and algorithm name reported separately.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SignatureException;

public interface SignatureEngine extends Drbg
{
    int sign(byte[] input, int inputOffset, int inputLength, byte[] signature, int signatureOffset) throws SignatureException;

    int getSignatureSize();

    boolean verify(byte[] input, int inputOffset, int inputLength, byte[] signature, int signatureOffset, int signatureLength)
            throws SignatureException;

    String getAlg();

}
