/*
 * Checks each digest in the table against a fixed answer for the three-byte message "abc".
 * AlgorithmTest is told how many cases there are, and test(testnum) runs the row at that index.
 * For that row it builds the digest by name through AlgorithmFactory, hashes the message once and
 * compares the output with the hex answer.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.MessageDigest;

/**
 * The digest known answer test: each digest of "abc" (FIPS 180-4 and FIPS 202 examples; the
 * values as Python's hashlib gives them).
 */
public class HashTest extends AlgorithmTest {

    /**
     * The ASCII bytes of "abc", shared by every case. update only reads this array.
     */
    private static final byte[] message = {'a', 'b', 'c'};

    /**
     * Algorithm and digest of "abc", in hex.
     */
    private static final String[][] digests = {
            {"SHA1", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {"SHA224", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7"},
            {"SHA256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
            {"SHA384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
                    + "8086072ba1e7cc2358baeca134c825a7"},
            {"SHA512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                    + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
            {"SHA512-224", "4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa"},
            {"SHA512-256", "53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23"},
            {"SHA3-224", "e642824c3f8cf24ad09234ee7d3c766fc9a3a5168d0c94ad73b46fdf"},
            {"SHA3-256", "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532"},
            {"SHA3-384", "ec01498288516fc926459f58e2c6ad8df9b473cb0fc08c2596da7cf0e49be4b2"
                    + "98d88cea927ac7f539f1edf228376d25"},
            {"SHA3-512", "b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e"
                    + "10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0"}};

    public HashTest() {
        // test reads digests[testnum], so a test number at or past this count would throw
        // ArrayIndexOutOfBoundsException.
        super(digests.length);
    }

    @Override
    public boolean test(int testnum) {
        final byte[] expected = ByteConverter.hexStringToByteArray(digests[testnum][1]);
        final MessageDigest md = AlgorithmFactory.newMessageDigest(digests[testnum][0]);
        // The buffer is sized by the digest itself rather than by the expected hex, so a length
        // mismatch is left for the comparison to catch.
        final byte[] actual = new byte[md.getDigestSize()];
        md.update(message, 0, message.length);
        // The digest object is new, so the output covers only the message.
        md.digest(actual, 0);
        // Both ranges span their whole arrays, so the full expected value is compared with the
        // full output.
        return ByteArrays.equalsRange(expected, 0, expected.length, actual, 0, actual.length);
    }

    @Override
    public String getName() {
        return "SHA";
    }
}
