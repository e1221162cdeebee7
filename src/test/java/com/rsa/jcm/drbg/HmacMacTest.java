/*
 * Checks the HMAC engine against fixed tag values for five digests, for a key longer than a digest
 * block, and for verify. The mac helper runs the init, update and mac sequence once and returns
 * the tag as hex. Poly1305MacTest reuses both mac and filled, so changes to either affect both
 * classes.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.MAC;
import java.util.Arrays;
import org.junit.Test;

/**
 * Expected values: RFC 4231 test cases 1 and 6 and RFC 2202 test case 1, as Python's hmac gives
 * them.
 */
public class HmacMacTest {
    static final byte[] HI_THERE = "Hi There".getBytes();

    /**
     * Asserts that mac reports exactly getMacLength bytes written. The key stays set afterwards,
     * so callers may reuse the object.
     */
    static String mac(MAC mac, byte[] key, byte[] data) {
        mac.init(AlgorithmFactory.getKeyBuilder().newSecretKey(key, 0, key.length));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacLength()];
        assertEquals(out.length, mac.mac(out, 0));
        return ByteConverter.toHex(out);
    }

    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void hmacOverEachDigestMatchesRfcVectors() {
        String[][] vectors = {
            {"SHA1", "b617318655057264e28bc0b6fb378c8ef146be00"},
            {"SHA224", "896fb1128abbdf196832107cd49df33f47b4b1169912ba4f53684b22"},
            {"SHA256", "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"},
            {"SHA384", "afd03944d84895626b0825f4ab46907f15f9dadbe4101ec682aa034c7cebc59cfaea9ea9076ede7f4af152e8b2fa9cb6"},
            {"SHA512", "87aa7cdea5ef619d4ff0b4241a1d6cb02379f4e2ce4ec2787ad0b30545e17cdedaa833b7d6b8a702038b274eaea3f4e4be9d914eeb61f1702e696c203a126854"},
        };
        for (String[] v : vectors) {
            MAC hmac = AlgorithmFactory.newMAC("HMAC/" + v[0]);
            // The factory result is an HmacMac whose getAlg echoes the requested name.
            assertEquals("HMAC/" + v[0], ((HmacMac) hmac).getAlg());
            // The digest name is the assertion message, so a failure says which digest broke.
            assertEquals(v[0], v[1], mac(hmac, filled(20, 0x0b), HI_THERE));
        }
    }

    @Test
    public void keyLongerThanABlockIsHashedFirst() {
        // 131 bytes is longer than both the 64-byte SHA-256 block and the 128-byte SHA-512 block,
        // so each engine must hash the key before using it. The first case also goes through
        // EngineParams.newMAC rather than the factory.
        byte[] key = filled(131, 0xaa);
        byte[] data = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes();
        assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
                mac(new EngineParams().newMAC("HMAC/SHA256"), key, data));
        assertEquals("80b24263c7c1a3ebb71493c1dd7be8b49b46d1f41b4aeec1121b013783f8f3526b56d037e05f2598bd0fd2215d6a1e5295e64f73f63f0aec8b915a985d786598",
                mac(AlgorithmFactory.newMAC("HMAC/SHA512"), key, data));
    }

    @Test
    public void verifyAcceptsTheTagAndRefusesAChangedOne() {
        HmacMac hmac = (HmacMac) AlgorithmFactory.newMAC("HMAC/SHA256");
        byte[] tag = ByteConverter.hexStringToByteArray(mac(hmac, filled(20, 0x0b), HI_THERE));
        // the key stays in place after mac, so the same object checks the next message
        hmac.update(HI_THERE, 0, HI_THERE.length);
        assertTrue(hmac.verify(tag, 0, tag.length));
        // Flipping one bit in the last byte of the 32-byte SHA-256 tag must make verify fail. Each
        // verify consumes the pending update, so the message is fed again before it.
        tag[31] ^= 1;
        hmac.update(HI_THERE, 0, HI_THERE.length);
        assertFalse(hmac.verify(tag, 0, tag.length));
    }
}
