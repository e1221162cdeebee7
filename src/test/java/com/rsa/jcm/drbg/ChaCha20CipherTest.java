/*
 * Checks the library's ChaCha20 and ChaCha20-Poly1305 ciphers against the JDK's own providers,
 * which are given the same key, nonce and message. The shared constants feed both sides. key and
 * params wrap raw bytes into the library's SecretKey and AlgInputParams. The plain-stream test
 * feeds the message in uneven pieces. The AEAD tests seal, clone mid-message, open in pieces of
 * several sizes and refuse a changed tag. Each AEAD case calls init, then updateAAD, then update
 * and doFinal, and the expected outputs depend on that order.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SymmCipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * RFC 8439 sections 2.4.2 and 2.8.2, with the JDK's ChaCha20 and ChaCha20-Poly1305 providers
 * giving the expected values.
 */
public class ChaCha20CipherTest {
    /**
     * ChaCha20 takes a 32-byte key; the same bytes key both the JDK cipher and the library cipher.
     */
    static final byte[] KEY = ByteArrays.sequentialBytes(32);
    /**
     * Twelve bytes, the nonce length that ChaCha20ParameterSpec requires.
     */
    static final byte[] NONCE = ByteConverter.hexStringToByteArray("000000000000004a00000000");
    /**
     * 114 bytes, so the message fills one 64-byte keystream block and ends partway into the
     * second.
     */
    static final byte[] SUNSCREEN = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip"
            + " for the future, sunscreen would be it.").getBytes();
    /**
     * The AEAD tests use their own 32-byte key, 12-byte nonce and 12 bytes of additional data.
     */
    static final byte[] AEAD_KEY = ByteConverter.hexStringToByteArray(
            "808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f");
    static final byte[] AEAD_NONCE = ByteConverter.hexStringToByteArray("070000004041424344454647");
    static final byte[] AAD = ByteConverter.hexStringToByteArray("50515253c0c1c2c3c4c5c6c7");

    /**
     * Wraps the whole array, from offset 0 to its full length.
     */
    static SecretKey key(byte[] bytes) {
        return AlgorithmFactory.getKeyBuilder().newSecretKey(bytes, 0, bytes.length);
    }

    /**
     * Only the nonce is set here; a caller that needs a start counter adds it itself.
     */
    static AlgInputParams params(byte[] nonce) {
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        params.set("nonce", nonce);
        return params;
    }

    @Test
    public void chacha20MatchesRfc8439InPieces() throws Exception {
        // The JDK cipher starts at block counter 1, and the library params set the same counter,
        // so both use the same keystream.
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("ChaCha20");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "ChaCha20"), new ChaCha20ParameterSpec(NONCE, 1));
        byte[] expected = jdk.doFinal(SUNSCREEN);

        SymmCipher cipher = AlgorithmFactory.newSymmetricCipher("ChaCha20");
        AlgInputParams params = params(NONCE);
        params.set("counter", 1);
        // Mode 1 encrypts; ChaCha20 is its own inverse, so the same object later decrypts as well.
        cipher.init(1, key(KEY), params, null);
        byte[] out = new byte[SUNSCREEN.length];
        // pieces that end inside a keystream block, finish it, and span the next
        int n = cipher.update(SUNSCREEN, 0, 7, out, 0);
        n += cipher.update(SUNSCREEN, 7, 57, out, n);
        n += cipher.update(SUNSCREEN, 64, 1, out, n);
        n += cipher.doFinal(SUNSCREEN, 65, SUNSCREEN.length - 65, out, n);
        // The counts must add up to all 114 bytes, so no update call may hold bytes back.
        assertEquals(SUNSCREEN.length, n);
        assertArrayEquals(expected, out);

        // doFinal restarted the counter: the ciphertext decrypts with the same object
        byte[] back = new byte[out.length];
        cipher.doFinal(out, 0, out.length, back, 0);
        assertArrayEquals(SUNSCREEN, back);
    }

    /**
     * The JDK appends the 16-byte Poly1305 tag, so the result is 114 + 16 = 130 bytes.
     */
    static byte[] jdkSeal() throws Exception {
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("ChaCha20-Poly1305");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(AEAD_KEY, "ChaCha20"), new IvParameterSpec(AEAD_NONCE));
        jdk.updateAAD(AAD);
        return jdk.doFinal(SUNSCREEN);
    }

    @Test
    public void chacha20Poly1305SelfTestPasses() {
        // The library's built-in ChaCha20-Poly1305 self-test must report a pass.
        assertTrue(new ChaCha20Poly1305Test().call().hasPassed());
    }

    @Test
    public void chacha20Poly1305BothWays() throws Exception {
        byte[] expected = jdkSeal();
        SymmCipher cipher = AlgorithmFactory.newSymmetricCipher("ChaCha20-Poly1305");
        for (int round = 0; round < 2; round++) {
            // the second round runs on the state doFinal left
            cipher.init(1, key(AEAD_KEY), params(AEAD_NONCE), null);
            cipher.updateAAD(AAD, 0, AAD.length);
            // The buffer must have room for the tag, because doFinal must write all 130 bytes into
            // it.
            byte[] sealed = new byte[cipher.getOutputSize(SUNSCREEN.length)];
            int n = cipher.update(SUNSCREEN, 0, 20, sealed, 0);
            // a clone made mid-message finishes it on its own, after the original has
            SymmCipher copy = (SymmCipher) cipher.clone();
            // The copy of the buffer already holds the 20 ciphertext bytes from the first update,
            // so the clone only has to write what follows them.
            byte[] copied = sealed.clone();
            n += cipher.doFinal(SUNSCREEN, 20, SUNSCREEN.length - 20, sealed, n);
            assertEquals(expected.length, n);
            assertArrayEquals(expected, sealed);
            // Writing from offset 20 assumes the first update returned all 20 bytes, as the
            // original's total of 130 confirms.
            copy.doFinal(SUNSCREEN, 20, SUNSCREEN.length - 20, copied, 20);
            assertArrayEquals(expected, copied);
        }

        // decryption holds back the last 16 bytes as the tag, whatever the pieces
        for (int piece : new int[] {1, 5, 16, 17, 200}) {
            cipher.init(2, key(AEAD_KEY), params(AEAD_NONCE), null);
            cipher.updateAAD(AAD, 0, AAD.length);
            byte[] opened = new byte[cipher.getOutputSize(expected.length)];
            int n = 0;
            // Math.min trims the last piece; with pieces of 17, seven pieces cover 119 bytes and
            // the eighth carries 11.
            for (int off = 0; off < expected.length; off += piece) {
                n += cipher.update(expected, off, Math.min(piece, expected.length - off), opened, n);
            }
            // doFinal takes no input here; it checks the tag held back from the updates and writes
            // any plaintext still pending.
            n += cipher.doFinal(opened, n);
            assertEquals("piece " + piece, SUNSCREEN.length, n);
            // The buffer from getOutputSize may be longer than the 114 bytes opened, so only n
            // bytes are compared.
            assertArrayEquals(SUNSCREEN, java.util.Arrays.copyOf(opened, n));
        }
    }

    @Test
    public void tamperedTagIsRefused() throws Exception {
        byte[] sealed = jdkSeal();
        // The last byte belongs to the tag, so the ciphertext is unchanged and only authentication
        // can fail.
        sealed[sealed.length - 1] ^= 1;
        SymmCipher cipher = AlgorithmFactory.newSymmetricCipher("ChaCha20-Poly1305");
        cipher.init(2, key(AEAD_KEY), params(AEAD_NONCE), null);
        cipher.updateAAD(AAD, 0, AAD.length);
        try {
            // A bad tag is reported as IllegalBlockSizeException.
            cipher.doFinal(sealed, 0, sealed.length, new byte[sealed.length], 0);
            fail("tampered tag accepted");
        } catch (IllegalBlockSizeException expected) {
            // the cipher stays usable: the genuine message opens after the refusal
        }
        // Restores the tag. The same object is used again without a new init, so the refusal must
        // have reset it to accept fresh AAD.
        sealed[sealed.length - 1] ^= 1;
        cipher.updateAAD(AAD, 0, AAD.length);
        // opened in place: the tag still covers the ciphertext that the plaintext overwrites
        assertEquals(SUNSCREEN.length, cipher.doFinal(sealed, 0, sealed.length, sealed, 0));
        // Only the first 114 bytes are compared; the tag's 16 bytes are not part of the plaintext.
        assertArrayEquals(SUNSCREEN, java.util.Arrays.copyOf(sealed, SUNSCREEN.length));
    }
}
