/*
 * Runs each row of vectors as one MAC check. test(testnum) builds the MAC by name through the
 * inherited cryptoModule, keys it with the row's key and processes the message once. It then
 * compares the full output with the expected value.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.MAC;

/**
 * The MAC known answer test: HMAC-SHA256 (RFC 4231 test case 1) and Poly1305 (RFC 8439 2.5.2).
 */
public class MacTest extends AlgorithmTest {

    /**
     * Algorithm, key, message and MAC, in hex.
     */
    private static final String[][] vectors = {
            {"HMAC/SHA256", "0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b", "4869205468657265",
                    "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"},
            {"Poly1305", "85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b",
                    "43727970746f6772617068696320466f72756d2052657365617263682047726f7570",
                    "a8061dc1305136c6c22b8baf0c0127a9"}};

    public MacTest() {
        // test reads vectors[testnum], so this count bounds the valid test numbers.
        super(vectors.length);
    }

    @Override
    public boolean test(int testnum) {
        final byte[] key = ByteConverter.hexStringToByteArray(vectors[testnum][1]);
        final byte[] message = ByteConverter.hexStringToByteArray(vectors[testnum][2]);
        final byte[] expected = ByteConverter.hexStringToByteArray(vectors[testnum][3]);
        final MAC mac = cryptoModule.newMAC(vectors[testnum][0]);
        // The MAC is keyed before any update, using a SecretKey from the same module's key
        // builder.
        mac.init(cryptoModule.getKeyBuilder().newSecretKey(key, 0, key.length));
        mac.update(message, 0, message.length);
        // Sized by the MAC's own output length: 32 bytes for HMAC-SHA256 and 16 for Poly1305.
        final byte[] block = new byte[mac.getMacLength()];
        mac.mac(block, 0);
        return ByteArrays.equalsRange(expected, 0, expected.length, block, 0, block.length);
    }

    @Override
    public String getName() {
        return "MAC";
    }
}
