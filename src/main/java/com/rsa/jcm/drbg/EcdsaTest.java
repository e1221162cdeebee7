/*
 * Known answer test for ECDSA with SHA-256 on P-256. It builds a fixed key pair, signs the message
 * "sample" with a random source that always yields the same k - 1, and compares the result with
 * the stored signature. Because signing adds one to the drawn value, feeding kMinusOne makes the
 * signer use the test's intended k.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;

/**
 * The ECDSA known answer test: P-256 with SHA-256, RFC 6979 appendix A.2.5, the message "sample"
 * signed with that appendix's k.
 */
public class EcdsaTest extends SignatureTest {
    private static final EcDomainParams curve = new EcDomainParams("P-256");
    private static final byte[] d = ByteConverter.hexStringToByteArray(
            "c9afa9d845ba75166b5c215767b1d6934e50c3db36e89b127b8a622b120f6721");
    /**
     * The leading 04 byte followed by x and y of 32 bytes each gives 65 bytes, the 1 + 2 * field
     * length that EcCurve reports for this curve.
     */
    private static final byte[] q = ByteConverter.hexStringToByteArray("04"
            + "60fed4ba255a9d31c961eb74c6356d68c049b8923b61fa6ce669622e60f29fb6"
            + "7903fe1008b8bc99a41ae9e95628bc64f2f1b20c2d7e9f5177a3c294d4462299");
    /**
     * ECDSA draws k - 1 below n - 1 and adds one, so the signer is handed k - 1.
     */
    private static final byte[] kMinusOne = ByteConverter.hexStringToByteArray(
            "a6e3c57dd01abe90086538398355dd4c3b17aa873382b0f24d6129493d8aad5f");
    /**
     * r followed by s, 32 bytes each: the layout that EcdsaSignature.sign writes for a 256-bit
     * order.
     */
    private static final byte[] signature = ByteConverter.hexStringToByteArray(
            "efd48b2aacb6a8fd1140dd9cd45e81d69d2c877b56aaf991c34d0ea84eaf3716"
            + "f7cb1c942d657c41d436c7a1b6e29f65f3e900dbb9aff4064dc4ab2f843acda8");

    public EcdsaTest() {
        super(1);
    }

    @Override
    protected Signature createSignature(int testnum) {
        // testnum is not read; every run builds the same algorithm.
        return AlgorithmFactory.newSignature(getSignatureAlgorithm());
    }

    @Override
    protected void prepareKeys(int testnum) {
        final EngineParams ep = (EngineParams) cryptoModule;
        privateKey = new EcPrivateKeyImpl(ep, new BigNumber(d), curve);
        publicKey = new EcPublicKeyImpl(ep, new CurvePoint(curve.getCurve(), q, 0, q.length), curve);
    }

    @Override
    protected SecureRandom getRandom() {
        return new SecureRandom() {
            public void nextBytes(byte[] out) {
                nextBytes(out, 0, out.length);
            }

            public void nextBytes(byte[] out, int offset, int length) {
                // Each request is filled from the start of kMinusOne, so every draw returns the
                // same bytes. A request longer than kMinusOne would make System.arraycopy throw
                // IndexOutOfBoundsException.
                System.arraycopy(kMinusOne, 0, out, offset, length);
            }

            public void setOperationalParameters(AlgorithmParams params) {
            }

            public SecureRandom newInstance() {
                // Returns itself, so any derived instance repeats the same fixed bytes.
                return this;
            }

            public void clearSensitiveData() {
            }
        };
    }

    @Override
    protected String getSignatureAlgorithm() {
        return "ECDSA/SHA256";
    }

    @Override
    protected byte[] getMessage() {
        return new byte[] {'s', 'a', 'm', 'p', 'l', 'e'};
    }

    @Override
    protected byte[] getExpectedSignature() {
        return signature;
    }

    @Override
    public String getName() {
        return "ECDSA";
    }
}
