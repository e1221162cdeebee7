package com.rsa.jcm.drbg;

/**
 * RsaSignVerifyTest over the message already hashed: the input is SHA-256 of "abc" (FIPS 180-4),
 * and the signature is the same.
 */
public class RsaPrehashSignTest extends RsaSignVerifyTest {

    @Override
    protected String getSignatureAlgorithm() {
        return "SHA256/RSA/PKCS1/Prehash";
    }

    @Override
    protected byte[] getMessage() {
        return ByteConverter.hexStringToByteArray(
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
    }

    @Override
    public String getName() {
        return "SHA256/RSA/PKCS1/Prehash";
    }
}
