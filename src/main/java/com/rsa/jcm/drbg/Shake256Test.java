/*
 * Runs a single known-answer check of SHAKE256: a fixed message is fed to a digest from
 * AlgorithmFactory, and the output is compared with a stored vector. One test case is passed to
 * super, and test ignores its testnum.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.MessageDigest;

public class Shake256Test extends AlgorithmTest {

    public Shake256Test()
    {
	    super(1);
    }

    @Override
    public String getName()
    {
        return "SHAKE256";
    }

    @Override
    public boolean test(int testnum) throws Exception
    {
    	    byte[] message = ByteConverter.hexStringToByteArray("7d9312ffe94845ac51056c63eb3bff4a94626aafb7470ff86fa88fd8f0fe45c9");
    	    byte[] expectedDigest = ByteConverter.hexStringToByteArray("de489392796fd3b530c506e482936afcfe6b72dcf7e9def054953842ff19076908c8a1d6a4e7639e0fdbfa1b5201095051");
        // SHAKE256 has a variable output length, so 49 sets how many digest bytes are produced.
        return digestMatches(this.getName(), 49, message, expectedDigest);
    }

    protected boolean digestMatches(String algName, int digestLen, byte[] message, byte[] expectedDigest)
    {
        MessageDigest md = AlgorithmFactory.newMessageDigest(algName);
        byte[] actualDigest = new byte[digestLen];
        md.update(message, 0, message.length);
        md.digest(actualDigest, 0, actualDigest.length);
        return ByteArrays.equalsRange(expectedDigest, 0, expectedDigest.length,
                actualDigest, 0, actualDigest.length);
    }
}
