/*
 * Holds one AES-CCM vector: a 16-byte key, then the CCM parameters, a 4-byte payload, an 8-byte
 * output and 8 bytes of associated data. The output length is the payload plus the 4-byte tag, and
 * these lengths match the values set in buildParams.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

/**
 * The AES-CCM known answer test: SP 800-38C appendix C, example 1 (a 4-byte tag).
 */
public class CcmTest extends SymmetricCipherTest {

    private static final TestVector[] vectors = {new TestVector("AES/CCM/NoPad", 16,
            ByteConverter.hexStringToByteArray("404142434445464748494a4b4c4d4e4f"), buildParams(),
            ByteConverter.hexStringToByteArray("20212223"),
            ByteConverter.hexStringToByteArray("7162015b4dac255d"),
            ByteConverter.hexStringToByteArray("0001020304050607"))};

    /**
     * Sets the 7-byte nonce and tag length; both data lengths are given in advance as longs.
     */
    private static AlgInputParams buildParams() {
        final AlgInputParams params = new InputParamsImpl(null);
        params.set("nonce", ByteConverter.hexStringToByteArray("10111213141516"));
        params.set("macLen", 4);
        params.set("authDataLen", 8L);
        params.set("payloadLen", 4L);
        return params;
    }

    public CcmTest() {
        super(vectors);
    }

    @Override
    public String getName() {
        return "AES/CCM/NoPad";
    }
}
