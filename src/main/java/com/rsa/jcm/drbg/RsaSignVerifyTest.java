/*
 * Supplies SignatureTest with the parts of one RSA signature known answer test: the algorithm
 * name, the key pair, the message and the fixed signature it expects.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.Signature;

/**
 * The RSA PKCS #1 v1.5 signature known answer test: SHA-256 over "abc" with
 * RsaEncryptDecryptTest's key; the expected signature was made with Python's cryptography
 * package.
 */
public class RsaSignVerifyTest extends SignatureTest {
    /**
     * 512 hex digits make 256 bytes. A PKCS #1 v1.5 signature is as long as the modulus in bytes,
     * and its padding has no random part, so one fixed value can serve as the expected result.
     */
    private static final byte[] signature = ByteConverter.hexStringToByteArray(
            "d9aa286ecc736215f2fb67ff907c31dafa41e5c0d73bf691d7d892a44602fa8b791a37c6369c55db"
                + "a62152e4c2ce5d32fccd2d81265f37542093234e020b43bfc0e222d309e926a37bde139b3e9f9ac0"
                + "d613c6688fb8417590551826689a739e3ce6cb054504c623f2a081cddddbead2d3d4644958e5f6cd"
                + "1e8a4caef31db0cb842c898d8695eb97c5cab3b30f1f6958c34b5c6575dee11628295d196a210141"
                + "56ccbdecf9779835c65bae4cc65d523cccc3c5e04805a369a912631dba97dc7c1a2ca716ef8f851e"
                + "7117e64c2025217876649efdf18fe4ad99f4d14f232ded54af0b31cd429755b216daf9a6e09284e8"
                + "dcd9f842ba8c13b4b38b983de087aa31");

    public RsaSignVerifyTest() {
        super(1);
    }

    @Override
    protected Signature createSignature(int testnum) {
        return AlgorithmFactory.newSignature(getSignatureAlgorithm());
    }

    @Override
    protected void prepareKeys(int testnum) {
        // Both keys must be the halves of the pair the expected signature was made with, so
        // changing RsaEncryptDecryptTest's key breaks this test too.
        privateKey = RsaEncryptDecryptTest.privateKey(this);
        publicKey = RsaEncryptDecryptTest.publicKey(this);
    }

    @Override
    protected String getSignatureAlgorithm() {
        return "SHA256/RSA/PKCS1";
    }

    @Override
    protected byte[] getMessage() {
        return new byte[] {'a', 'b', 'c'};
    }

    @Override
    protected byte[] getExpectedSignature() {
        return signature;
    }

    @Override
    public String getName() {
        return "SHA256/RSA/PKCS1";
    }
}
