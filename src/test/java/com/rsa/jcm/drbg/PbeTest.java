/*
 * Checks the password-based pieces against fixed vectors and the JDK's own primitives: PBKDF2 over
 * HMAC-SHA1, the checks on parameters and key type, a PBE cipher whose AES-CBC key and IV both
 * come from one PBKDF2 output, and a password HMAC keyed by PBKDF2. Parameters travel in
 * AlgInputParams under the names salt, iterationCount and keyBits. The PBE cipher also writes the
 * IV it derives back under iv.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SymmCipher;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * Expected values: RFC 6070's PBKDF2-HMAC-SHA1 vectors, and the JDK's PBKDF2WithHmacSHA256,
 * AES/CBC/PKCS5Padding and HmacSHA256.
 */
public class PbeTest {
    static final char[] PASSWORD = "correct horse battery".toCharArray();
    static final byte[] SALT = "NaCl-and-pepper!".getBytes();
    static final int COUNT = 1000;
    static final byte[] MESSAGE = "A message longer than one AES block, padded at its end.".getBytes();

    static PasswordKey passwordKey(String password) {
        return AlgorithmFactory.getKeyBuilder().newPasswordKey(password.toCharArray());
    }

    /**
     * keyBits is left out so each caller decides it; the KDF refuses parameters that lack it.
     */
    static AlgInputParams params(byte[] salt, int count) {
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        params.set("salt", salt);
        params.set("iterationCount", count);
        return params;
    }

    /** PBKDF2-HMAC-SHA256 of PASSWORD, SALT and COUNT by the JDK. */
    static byte[] jdkPbkdf2(int bits) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(PASSWORD, SALT, COUNT, bits)).getEncoded();
    }

    @Test
    public void pbkdf2MatchesRfc6070() {
        String[][] vectors = {
            {"password", "salt", "1", "160", "0c0420aeb2698345cf5eac70bf2d83c965ad8ee6"},
            {"password", "salt", "2", "160", "ea600e44311f192490414fa62d3027f05da0c066"},
            {"password", "salt", "4096", "160", "4b26e5f19ecd8cad1b1bff6b7839d8b12183b633"},
            // two PRF blocks, the second cut short
            {"passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", "4096", "200",
                "3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038"},
        };
        // One KDF object serves all four vectors, so generate must carry no state from one call to
        // the next.
        KDF kdf = AlgorithmFactory.newKDF("PBKDF2/HMAC/SHA1");
        for (String[] v : vectors) {
            AlgInputParams params = params(v[1].getBytes(), Integer.parseInt(v[2]));
            params.set("keyBits", Integer.parseInt(v[3]));
            assertEquals(v[4], ByteConverter.toHex(kdf.generate(passwordKey(v[0]), params).getKeyData()));
        }
    }

    @Test
    public void onlyAPasswordKeyWithKeyBitsAndParametersIsAccepted() {
        KDF kdf = AlgorithmFactory.newKDF("PBKDF2/HMAC/SHA1");
        AlgInputParams params = params(SALT, 1);
        // Without keyBits the error is InvalidAlgorithmParameterException. Once keyBits is set, a
        // secret key in place of a password key gives InvalidKeyException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kdf.generate(passwordKey("pw"), params));
        params.set("keyBits", 128);
        byte[] keyData = new byte[16];
        assertThrows(InvalidKeyException.class,
                () -> kdf.generate(AlgorithmFactory.getKeyBuilder().newSecretKey(keyData, 0, 16), params));
        // without parameters the password HMAC cannot derive its key
        assertThrows(InvalidKeyException.class,
                () -> AlgorithmFactory.newMAC("PBHMAC/SHA256/PBKDF2").init(passwordKey("pw")));
    }

    @Test
    public void pbeCipherIsAesCbcUnderThePbkdf2KeyAndIv() throws Exception {
        // getAlg must return the requested name unchanged, including the trailing key size of 128.
        SymmCipher pbe = AlgorithmFactory.newSymmetricCipher("PBE/PBKDF2/SHA256/AES/CBC/PKCS5Pad/128");
        assertEquals("PBE/PBKDF2/SHA256/AES/CBC/PKCS5Pad/128", pbe.getAlg());
        PasswordKey key = AlgorithmFactory.getKeyBuilder().newPasswordKey(PASSWORD);
        AlgInputParams params = params(SALT, COUNT);
        // Mode 1 encrypts here and mode 2 decrypts below. No IV is supplied; the cipher derives
        // one.
        pbe.init(1, key, params, null);
        // Padding adds 1 to 16 bytes, so 16 spare bytes always fit the ciphertext.
        byte[] out = new byte[MESSAGE.length + 16];
        int n = pbe.update(MESSAGE, 0, MESSAGE.length, out, 0);
        n += pbe.doFinal(out, n);
        byte[] ciphertext = Arrays.copyOf(out, n);

        byte[] derived = jdkPbkdf2(256);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(derived, 16, 16));
        assertArrayEquals(aes.doFinal(MESSAGE), ciphertext);
        // The IV the cipher derived is written back into params, where it must equal the last 16
        // derived bytes.
        assertArrayEquals(Arrays.copyOfRange(derived, 16, 32), (byte[]) params.get("iv"));

        // Fresh params without iv: decryption must derive the same key and IV from the salt and
        // count alone.
        pbe.init(2, key, params(SALT, COUNT), null);
        n = pbe.update(ciphertext, 0, ciphertext.length, out, 0);
        n += pbe.doFinal(out, n);
        assertArrayEquals(MESSAGE, Arrays.copyOf(out, n));
    }

    @Test
    public void passwordHmacIsHmacUnderThePbkdf2Key() throws Exception {
        PasswordHmacMac mac = (PasswordHmacMac) AlgorithmFactory.newMAC("PBHMAC/SHA256/PBKDF2");
        // The two-argument init supplies salt and count; init with the password key alone is
        // refused, as the test above shows.
        mac.init(AlgorithmFactory.getKeyBuilder().newPasswordKey(PASSWORD), params(SALT, COUNT));
        mac.update(MESSAGE, 0, MESSAGE.length);
        byte[] tag = new byte[mac.getMacLength()];
        mac.mac(tag, 0);

        Mac jdk = Mac.getInstance("HmacSHA256");
        jdk.init(new SecretKeySpec(jdkPbkdf2(256), "HmacSHA256"));
        assertArrayEquals(jdk.doFinal(MESSAGE), tag);

        // After mac the derived key stays set, so the same object verifies. Each verify consumes
        // its own update, hence the message is fed again before each one.
        mac.update(MESSAGE, 0, MESSAGE.length);
        assertTrue(mac.verify(tag, 0, tag.length));
        tag[5] ^= 1;
        mac.update(MESSAGE, 0, MESSAGE.length);
        assertFalse(mac.verify(tag, 0, tag.length));
    }
}
