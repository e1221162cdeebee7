/*
 * Runs a CMAC known answer test: it keys the module's CMAC with a fixed key, MACs an empty message
 * and compares the result with a stored value.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.MAC;

/**
 * The CMAC known answer test.
 */
public class CmacTest extends AlgorithmTest {

    private static final byte[] key =
            ByteConverter.hexStringToByteArray("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] expected =
            ByteConverter.hexStringToByteArray("bb1d6929e95937287fa37d129b756746");

    //Message for this test is the empty string
    private static final byte[] plainText = new byte[0];

    public CmacTest() {
        super(1);
    }

    @Override
    public boolean test(final int id) throws Exception {
        // Uses the inherited cryptoModule, so setCryptoModule must be called first. SelfTestSuite
        // does this for every test it builds. The id argument is ignored.
        final MAC mac = cryptoModule.newMAC(getName());
        mac.init(cryptoModule.getKeyBuilder().newSecretKey(key, 0, key.length));
        mac.update(plainText, 0, plainText.length);
        // The output buffer is sized from the MAC, not from expected, so the comparison covers
        // everything the MAC writes.
        final byte[] block = new byte[mac.getMacLength()];
        mac.mac(block, 0);
        return ByteArrays.equalsRange(expected, 0, expected.length, block, 0, block.length);
    }

    @Override
    public String getName() {
        return "CMAC";
    }
}
