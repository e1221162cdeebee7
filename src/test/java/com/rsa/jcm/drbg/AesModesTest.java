/*
 * Checks the AES ciphers and CMAC that AlgorithmFactory builds against published vectors. Each
 * check builds a fresh cipher through the helpers and runs it one way and back. Input often goes
 * to update in uneven pieces, so bytes held over between calls are tested too. Mode 1 encrypts and
 * mode 2 decrypts. Other checks expect a changed tag or padding to be refused with a named
 * exception, and cover GCM's single use of an IV, clearing, IVs built from a partial IV, and CMAC
 * padding and cloning.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SymmCipher;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

/**
 * AES and its modes through AlgorithmFactory. Expected values: SP 800-38A F.1.1, F.2.1, F.3.13
 * and F.5.1 (AES-128); GCM specification test cases 3, 4 and 6; RFC 3610 packet vector 1 (CCM);
 * RFC 4493 examples 1-4 (CMAC); the PKCS5 ciphertext is the JDK's AES/CBC/PKCS5Padding output.
 */
public class AesModesTest {
    static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
    /**
     * Four 16-byte blocks, 64 bytes in all; the CMAC checks use its prefixes of 16, 40 and 64
     * bytes.
     */
    static final byte[] PLAIN = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    static SecretKey key(byte[] data) {
        return AlgorithmFactory.getKeyBuilder().newSecretKey(data, 0, data.length);
    }

    static AlgInputParams params(String name, Object value) {
        AlgInputParams p = AlgorithmFactory.newAlgInputParams();
        p.set(name, value);
        return p;
    }

    /**
     * Feeds input through update in pieces of the given sizes (the rest goes to doFinal) and
     * returns what was written.
     */
    static byte[] run(SymmCipher c, byte[] in, int... pieces) {
        // Two blocks beyond the input leave room for any padding or 16-byte tag; GCM's 64 bytes
        // plus a tag need 80 of the 96.
        byte[] out = new byte[in.length + 32];
        int off = 0;
        int written = 0;
        // The pieces must add up to at most in.length, or doFinal gets a negative length; a zero
        // piece is allowed. The sum comes from update's return values, since update may hold back
        // part of a block.
        for (int n : pieces) {
            written += c.update(in, off, n, out, written);
            off += n;
        }
        // The rest, possibly empty, goes to doFinal, which writes any held-back bytes and the
        // padding or tag.
        written += c.doFinal(in, off, in.length - off, out, written);
        return Arrays.copyOf(out, written);
    }

    static SymmCipher cipher(String alg, int mode, byte[] iv) {
        SymmCipher c = AlgorithmFactory.newSymmetricCipher(alg);
        assertEquals(alg, c.getAlg());
        c.init(mode, key(KEY), iv == null ? null : params("iv", iv), null);
        return c;
    }

    @Test
    public void sp800_38aVectorsBothWaysAndInPieces() {
        String[][] vectors = {
            {"AES/ECB/NoPad", null, "3ad77bb40d7a3660a89ecaf32466ef97f5d3d58503b9699de785895a96fdbaaf"
                + "43b1cd7f598ece23881b00e3ed0306887b0c785e27e8ad3f8223207104725dd4"},
            {"AES/CBC/NoPad", "000102030405060708090a0b0c0d0e0f", "7649abac8119b246cee98e9b12e9197d"
                + "5086cb9b507219ee95db113a917678b273bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7"},
            {"AES/CFB/NoPad", "000102030405060708090a0b0c0d0e0f", "3b3fd92eb72dad20333449f8e83cfb4a"
                + "c8a64537a0b3a93fcde3cdad9f1ce58b26751f67a3cbb140b1808cf187a4f4dfc04b05357c5d1c0eeac4c66f9ff7f2e6"},
            {"AES/CTR/NoPad", "f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff", "874d6191b620e3261bef6864990db6ce"
                + "9806f66b7970fdff8617187bb9fffdff5ae4df3edbd5d35e5b4f09020db03eab1e031dda2fbe03d1792170a0f3009cee"},
        };
        for (String[] v : vectors) {
            byte[] iv = v[1] == null ? null : hex(v[1]);
            byte[] expected = hex(v[2]);
            // Encrypting with pieces 5, 17, 0 and 20 leaves 22 bytes for doFinal, and decrypting
            // with 31, 1 and 9 leaves 23, so pieces end inside blocks both ways.
            assertArrayEquals(v[0], expected, run(cipher(v[0], 1, iv), PLAIN));
            assertArrayEquals(v[0], PLAIN, run(cipher(v[0], 2, iv), expected));
            assertArrayEquals(v[0], expected, run(cipher(v[0], 1, iv), PLAIN, 5, 17, 0, 20));
            assertArrayEquals(v[0], PLAIN, run(cipher(v[0], 2, iv), expected, 31, 1, 9));
        }
    }

    @Test
    public void cbcWithPkcs5PaddingRoundTripsAndRefusesBadPadding() {
        // 20 bytes pad to 32: PKCS #5 adds 16 - 20 % 16 = 12 bytes.
        byte[] message = Arrays.copyOf(PLAIN, 20);
        byte[] cipherText = run(cipher("AES/CBC/PKCS5Pad", 1, IV), message, 7);
        // The first block matches the CBC NoPad vector's, since the key, IV and first 16 plaintext
        // bytes are the same.
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d2e013f890472d82217b17f45f6e7f539"), cipherText);
        assertArrayEquals(message, run(cipher("AES/CBC/PKCS5Pad", 2, IV), cipherText, 16, 3));
        // block size one: pad adds nothing, so unpad keeps the byte
        assertEquals(1, new Pkcs5Padding().unpad(new byte[] {7}, 0, 1));
        // Changing the last ciphertext byte changes the whole last decrypted block, so its padding
        // no longer checks; the inputs are fixed, so every run gives the same outcome.
        cipherText[31] ^= 1;
        try {
            run(cipher("AES/CBC/PKCS5Pad", 2, IV), cipherText);
            fail("corrupted padding accepted");
        } catch (BadPaddingException expected) {
        }
    }

    /**
     * CCM needs the tag length and the lengths of the associated data and payload before it
     * starts. The 8 associated bytes go in right after init, before any payload.
     */
    static SymmCipher ccm(int mode) {
        AlgInputParams p = params("nonce", hex("00000003020100a0a1a2a3a4a5"));
        p.set("macLen", 8);
        p.set("authDataLen", 8L);
        p.set("payloadLen", 23L);
        SymmCipher c = AlgorithmFactory.newSymmetricCipher("AES/CCM/NoPad");
        assertEquals("AES/CCM/NoPad", c.getAlg());
        c.init(mode, key(hex("c0c1c2c3c4c5c6c7c8c9cacbcccdcecf")), p, null);
        c.updateAAD(hex("0001020304050607"), 0, 8);
        return c;
    }

    @Test
    public void ccmRfc3610PacketVector1BothWaysAndBadTagRefused() {
        byte[] payload = hex("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e");
        // 31 bytes: the 23-byte ciphertext, then the 8-byte tag.
        byte[] sealed = hex("588c979a61c663d2f066d0c2c0f989806d5f6b61dac38417e8d12cfdf926e0");
        assertArrayEquals(sealed, run(ccm(1), payload, 10));
        // Pieces 20 and 6 leave 5 bytes for doFinal, so the tag is split between update and
        // doFinal.
        assertArrayEquals(payload, run(ccm(2), sealed, 20, 6));
        // Byte 30 is the tag's last byte; a tag mismatch surfaces as IllegalBlockSizeException.
        sealed[30] ^= 1;
        try {
            run(ccm(2), sealed);
            fail("tampered tag accepted");
        } catch (IllegalBlockSizeException expected) {
        }
    }

    static final byte[] GCM_KEY = hex("feffe9928665731c6d6a8f9467308308");
    static final byte[] GCM_PLAIN = hex("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
            + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b391aafd255");
    static final byte[] GCM_AAD = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2");
    static final byte[] GCM_CIPHER = hex("42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e"
            + "21d514b25466931c7d8f6a5aac84aa051ba30b396a0aac973d58e091473f5985");

    static SymmCipher gcm(int mode, AlgInputParams p, byte[] aad) {
        SymmCipher c = AlgorithmFactory.newSymmetricCipher("AES/GCM/NoPad");
        assertEquals("AES/GCM/NoPad", c.getAlg());
        c.init(mode, key(GCM_KEY), p, null);
        if (aad != null) {
            c.updateAAD(aad, 0, aad.length);
        }
        return c;
    }

    /**
     * Appends the hex tail to the first aLength bytes of a, giving ciphertext then tag. Cutting
     * GCM_CIPHER to 60 bytes works because, under the same key and IV, the ciphertext of a prefix
     * is a prefix of the ciphertext.
     */
    static byte[] concat(byte[] a, int aLength, String b) {
        byte[] tail = hex(b);
        byte[] out = Arrays.copyOf(a, aLength + tail.length);
        System.arraycopy(tail, 0, out, aLength, tail.length);
        return out;
    }

    @Test
    public void gcmSpecTestCases3_4_6BothWays() {
        byte[] iv = hex("cafebabefacedbaddecaf888");
        // 60 bytes rather than 12, so GCM hashes the IV to get its counter block, and case 6 needs
        // its own full ciphertext.
        byte[] iv6 = hex("9313225df88406e555909c5aff5269aa6a7a9538534f7da1e4c303d2a318a728"
                + "c3c0c95156809539fcf0e2429a6b525416aedbf5a0de6a57a637b39b");
        Object[][] cases = {
            {iv, null, GCM_PLAIN, concat(GCM_CIPHER, 64, "4d5c2af327cd64a62cf35abd2ba6fab4")},
            {iv, GCM_AAD, Arrays.copyOf(GCM_PLAIN, 60), concat(GCM_CIPHER, 60, "5bc94fbc3221a5db94fae95ae7121a47")},
            {iv6, GCM_AAD, Arrays.copyOf(GCM_PLAIN, 60), hex("8ce24998625615b603a033aca13fb894be9112a5c3a211a8"
                + "ba262a3cca7e2ca701e4a9a4fba43c90ccdcb281d48c7c6fd62875d2aca417034c34aee5619cc5aefffe0bfa462af43c1699d050")},
        };
        for (Object[] c : cases) {
            byte[] aad = (byte[]) c[1];
            byte[] plain = (byte[]) c[2];
            byte[] sealed = (byte[]) c[3];
            // Decrypting with pieces 3, 40 and 30 leaves 7 bytes for doFinal in case 3 (80 bytes)
            // and 3 in cases 4 and 6 (76 bytes), so the tag spans calls.
            assertArrayEquals(sealed, run(gcm(1, params("rawIv", c[0]), aad), plain, 5, 20));
            assertArrayEquals(plain, run(gcm(2, params("rawIv", c[0]), aad), sealed, 3, 40, 30));
        }
    }

    @Test
    public void gcmRefusesATamperedTagAndASecondUseOfItsIv() {
        byte[] sealed = concat(GCM_CIPHER, 64, "4d5c2af327cd64a62cf35abd2ba6fab4");
        sealed[70] ^= 1;
        try {
            run(gcm(2, params("rawIv", hex("cafebabefacedbaddecaf888")), null), sealed);
            fail("tampered tag accepted");
        } catch (IllegalBlockSizeException expected) {
        }
        SymmCipher c = gcm(1, params("rawIv", hex("cafebabefacedbaddecaf888")), null);
        run(c, GCM_PLAIN);
        // With no new init, the finished cipher must refuse a second doFinal, which would encrypt
        // again under the same IV.
        try {
            c.doFinal(new byte[16], 0);
            fail("IV reused");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void gcmClearLeavesTheCallersRawIvForItsNextUse() {
        AlgInputParams p = params("rawIv", hex("cafebabefacedbaddecaf888"));
        SymmCipher c = gcm(1, p, null);
        byte[] sealed = run(c, GCM_PLAIN);
        // p is passed again below; decryption only comes out right if clearing the first cipher
        // left the IV bytes in p unchanged.
        c.clearSensitiveData();
        assertArrayEquals(GCM_PLAIN, run(gcm(2, p, null), sealed));
    }

    @Test
    public void gcmIvFromPartialIvIsThePrefixThenACounter() {
        byte[] partial = hex("01020304");
        byte[][] ivs = new byte[2][];
        for (int i = 0; i < 2; i++) {
            GcmCipher c = (GcmCipher) gcm(1, params("partialIv", partial), null);
            ivs[i] = (byte[]) ((AlgInputParams) c.getAlgorithmParams()).get("iv");
            // The built IV is 13 bytes: one leading byte, the 4 partial bytes at 1 to 4, then an
            // 8-byte counter at 5 to 12.
            assertEquals(13, ivs[i].length);
            assertArrayEquals(partial, Arrays.copyOfRange(ivs[i], 1, 5));
        }
        // longValue keeps the counter's low 64 bits, so first + 1 in long arithmetic still matches
        // the next value across the sign bit.
        long first = new java.math.BigInteger(1, Arrays.copyOfRange(ivs[0], 5, 13)).longValue();
        long second = new java.math.BigInteger(1, Arrays.copyOfRange(ivs[1], 5, 13)).longValue();
        assertEquals(first + 1, second);
    }

    /**
     * Feeds PLAIN in the given pieces, then the rest up to length, which must be at most 64; the
     * finished MAC is 16 bytes.
     */
    static byte[] cmac(int length, int... pieces) {
        MAC mac = AlgorithmFactory.newMAC("CMAC");
        mac.init(key(KEY));
        int off = 0;
        for (int n : pieces) {
            mac.update(PLAIN, off, n);
            off += n;
        }
        mac.update(PLAIN, off, length - off);
        byte[] out = new byte[mac.getMacLength()];
        assertEquals(16, mac.mac(out, 0));
        return out;
    }

    @Test
    public void cmacRfc4493ExamplesAndVerify() {
        CmacTest selfTest = new CmacTest();
        selfTest.setCryptoModule(new EngineParams());
        assertTrue(selfTest.call().hasPassed());
        // A 40-byte message ends in a partial block and is padded, while 16 and 64 end on a block
        // edge; pieces 16, 17, 7 plus the last 24 give the same tag.
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), cmac(16));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), cmac(40));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), cmac(64));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), cmac(64, 16, 17, 7));

        CmacMac mac = (CmacMac) AlgorithmFactory.newMAC("CMAC");
        byte[] tag = hex("dfa66747de9ae63030ca32611497c827");
        mac.init(key(KEY));
        mac.update(PLAIN, 0, 40);
        assertTrue(mac.verify(tag, 0, 16));
        mac.update(PLAIN, 0, 40);
        tag[5] ^= 1;
        assertFalse(mac.verify(tag, 0, 16));
    }

    /** RFC 4493 2.4 on a reused buffer: the message, 0x80, then zeros; a complete block gets none. */
    @Test
    public void cmacPaddingFillsOnlyItsOwnBytes() {
        CmacPadding padding = new CmacPadding();
        // Zero subkeys leave the bytes unchanged by any subkey XOR, and the 0x5a fill shows which
        // bytes pad writes.
        padding.setSubkeys(new byte[16], new byte[16]);
        byte[] buffer = new byte[32];
        Arrays.fill(buffer, (byte) 0x5a);
        assertEquals(0, padding.pad(buffer, 0, 16, 16, null));
        // 5 bytes in a 16-byte block get 16 - 5 = 11 padding bytes at offsets 5 to 15, and the
        // second block stays 0x5a.
        assertEquals(11, padding.pad(buffer, 0, 5, 16, null));
        assertArrayEquals(hex("5a5a5a5a5a8000000000000000000000" + "5a".repeat(16)), buffer);
    }

    @Test
    public void cmacCloneKeepsItsKeyWhenTheOriginalIsRekeyedAndCleared() {
        CmacMac mac = (CmacMac) AlgorithmFactory.newMAC("CMAC");
        mac.init(key(KEY));
        mac.update(PLAIN, 0, 16);
        // The copy is taken after 16 bytes. Rekeying and clearing the original must leave the
        // copy's key and buffered bytes alone, so its last 24 bytes finish the 40-byte example
        // tag.
        CmacMac copy = (CmacMac) mac.clone();
        mac.init(key(new byte[16]));
        mac.clearSensitiveData();
        copy.update(PLAIN, 16, 24);
        byte[] out = new byte[16];
        copy.mac(out, 0);
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), out);
    }
}
