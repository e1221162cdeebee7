/*
 * Checks SHA-3 and SHAKE256 through AlgorithmFactory. The digests are compared with the JDK's SHA3
 * providers, and SHAKE256 output is compared with a fixed value longer than one rate block.
 * Separate tests cover SHAKE256's own self test and its refusal of a zero-length output or a call
 * without a length.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.IllegalDigestSizeException;
import com.rsa.crypto.MessageDigest;
import org.junit.Test;

/**
 * Expected values: Python's hashlib.shake_256 and the JDK's SHA3 providers.
 */
public class Sha3DigestTest {

    @Test
    public void shake256SelfTestPasses() {
        Shake256Test test = new Shake256Test();
        // Runs SHAKE256's known answer self test directly, outside the suite.
        assertTrue(test.call().hasPassed());
    }

    @Test
    public void shake256OutputLongerThanOneRateBlock() {
        MessageDigest md = AlgorithmFactory.newMessageDigest("SHAKE256");
        md.update(Sha2DigestTest.ABC, 0, 3);
        // SHAKE256's rate is 136 bytes, so 200 output bytes need a second permutation while
        // squeezing.
        byte[] out = new byte[200];
        // SHAKE256 is read through the digest method that takes an explicit output length.
        md.digest(out, 0, out.length);
        assertEquals("483366601360a8771c6863080cc4114d8db44530f8f1e1ee4f94ea37e78b5739d5a15bef186a5386c75744c0527e1faa"
                + "9f8726e462a12a4feb06bd8801e751e41385141204f329979fd3047a13c5657724ada64d2470157b3cdc288620944d78db"
                + "cddbd912993f0913f164fb2ce95131a2d09a3e6d51cbfc622720d7a75c6334e8a2d7ec71a7cc29cf0ea610eeff1a588290"
                + "a53000faa79932becec0bd3cd0b33a7e5d397fed1ada9442b99903f4dcfd8559ed3950faf40fe6f3b5d710ed3b677513771af6bfe119",
                ByteConverter.toHex(out));
    }

    @Test
    public void sha3SizesMatchTheJdk() throws Exception {
        // 300 bytes cross the rate of every size, in two pieces that split a block
        byte[] message = ByteArrays.sequentialBytes(300);
        // The rates are 144, 136, 104 and 72 bytes for the four sizes.
        for (int bits : new int[] {224, 256, 384, 512}) {
            MessageDigest md = AlgorithmFactory.newMessageDigest("SHA3-" + bits);
            md.update(message, 0, 50);
            md.update(message, 50, 250);
            byte[] out = new byte[md.getDigestSize()];
            md.digest(out, 0);
            assertArrayEquals("SHA3-" + bits,
                    java.security.MessageDigest.getInstance("SHA3-" + bits).digest(message), out);
        }
    }

    @Test(expected = IllegalDigestSizeException.class)
    public void shake256RefusesAnEmptyOutput() {
        // Asking for zero output bytes is rejected with IllegalDigestSizeException.
        AlgorithmFactory.newMessageDigest("SHAKE256").digest(new byte[8], 0, 0);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void shake256HasNoFixedSize() {
        // The digest method without a length has no size to produce for SHAKE256 and throws
        // UnsupportedOperationException.
        AlgorithmFactory.newMessageDigest("SHAKE256").digest(new byte[64], 0);
    }
}
