package com.rsa.jcm.drbg;

import static org.junit.Assert.assertEquals;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import org.junit.Test;

/**
 * Expected value: RFC 8439 section 2.5.2.
 */
public class Poly1305MacTest {
    static final byte[] KEY = ByteConverter.hexStringToByteArray(
            "85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
    static final byte[] MESSAGE = "Cryptographic Forum Research Group".getBytes();
    static final String TAG = "a8061dc1305136c6c22b8baf0c0127a9";

    @Test
    public void tagMatchesRfc8439() {
        assertEquals(TAG, HmacMacTest.mac(AlgorithmFactory.newMAC("Poly1305"), KEY, MESSAGE));
        // an empty message leaves the accumulator 0, so the tag is s (RFC 8439 2.5.1), here below 2^96
        byte[] key = KEY.clone();
        java.util.Arrays.fill(key, 28, 32, (byte) 0);
        assertEquals("0103808afb0db2fd4abff6af00000000",
            HmacMacTest.mac(AlgorithmFactory.newMAC("Poly1305"), key, new byte[0]));
    }

    /**
     * Pieces that leave a partial block, complete it, and then add whole blocks; then the same key
     * again after mac.
     */
    @Test
    public void inputSplitAcrossUpdatesGivesTheSameTag() {
        MAC mac = AlgorithmFactory.newMAC("Poly1305");
        mac.init(AlgorithmFactory.getKeyBuilder().newSecretKey(KEY, 0, KEY.length));
        for (int round = 0; round < 2; round++) {
            mac.update(MESSAGE, 0, 5);
            mac.update(MESSAGE, 5, 3);
            mac.update(MESSAGE, 8, 26);
            byte[] tag = new byte[16];
            mac.mac(tag, 0);
            assertEquals(TAG, ByteConverter.toHex(tag));
        }
    }

    @Test(expected = InvalidKeyException.class)
    public void keyOfWrongLengthIsRefused() {
        AlgorithmFactory.newMAC("Poly1305").init(AlgorithmFactory.getKeyBuilder().newSecretKey(KEY, 0, 16));
    }
}
