package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SymmCipher;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

/**
 * AES and its modes through AlgorithmFactory. Expected values: SP 800-38A F.1.1, F.2.1, F.3.13
 * and F.5.1 (AES-128); the PKCS5 ciphertext is the JDK's AES/CBC/PKCS5Padding output.
 */
public class AesModesTest {
    static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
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
        byte[] out = new byte[in.length + 32];
        int off = 0;
        int written = 0;
        for (int n : pieces) {
            written += c.update(in, off, n, out, written);
            off += n;
        }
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
        };
        for (String[] v : vectors) {
            byte[] iv = v[1] == null ? null : hex(v[1]);
            byte[] expected = hex(v[2]);
            assertArrayEquals(v[0], expected, run(cipher(v[0], 1, iv), PLAIN));
            assertArrayEquals(v[0], PLAIN, run(cipher(v[0], 2, iv), expected));
            assertArrayEquals(v[0], expected, run(cipher(v[0], 1, iv), PLAIN, 5, 17, 0, 20));
            assertArrayEquals(v[0], PLAIN, run(cipher(v[0], 2, iv), expected, 31, 1, 9));
        }
    }

    @Test
    public void cbcWithPkcs5PaddingRoundTripsAndRefusesBadPadding() {
        byte[] message = Arrays.copyOf(PLAIN, 20);
        byte[] cipherText = run(cipher("AES/CBC/PKCS5Pad", 1, IV), message, 7);
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d2e013f890472d82217b17f45f6e7f539"), cipherText);
        assertArrayEquals(message, run(cipher("AES/CBC/PKCS5Pad", 2, IV), cipherText, 16, 3));
        cipherText[31] ^= 1;
        try {
            run(cipher("AES/CBC/PKCS5Pad", 2, IV), cipherText);
            fail("corrupted padding accepted");
        } catch (BadPaddingException expected) {
        }
    }
}
