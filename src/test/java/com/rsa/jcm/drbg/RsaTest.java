/*
 * Checks the RSA pieces against java.math.BigInteger and the JDK's provider using fixed keys, one
 * with two primes and one with three, both giving 256-byte results. Helpers build public keys and
 * private keys in several forms (with or without CRT values, with or without e), a raw cipher at a
 * chosen blinding level, and a random source backed by the JDK's. The tests cover raw encryption,
 * decryption and signing, refused inputs, PKCS #1 signatures, PKCS #1 and SSL padding, KDF2, and
 * the KEM key-wrap cipher with AAD in chunks. Factory ciphers that blind or decrypt need an
 * entropy source, which withEntropy installs in EntropyManager first.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import org.junit.Test;

/**
 * Fixed keys: primes made once with Python (Miller-Rabin), every other key value computed here
 * with java.math.BigInteger. Expected values come from BigInteger and the JDK's SHA256withRSA.
 */
public class RsaTest {
    static final BigInteger E = BigInteger.valueOf(65537);
    static final BigInteger[] TWO_PRIMES = primes(
        "cabb17431a4e316d6aaef42c545060d444e8c27e8ab4bb9357c807ca75bd0ac3acf941a53eda4dfcd9f0b4a2"
        + "1c27466fd745e9f107ee46d1e132255e20cb8700d7fb90b1bd4ad96dda6a585d58d77a79059fd4785148b147"
        + "e056a7e78b51fa7ec9984c7a23dce6427b4c291800dd3c44049a16d5779a8885bad48cd71cceee65",
        "cc0be3937dc5267a452e77140b5c3b51237ac5df5cac0ffe42ace4cc43cce204c409ad653a92b3dac9d353de"
        + "b28acef4364309f5c2b716420f98c802fac0b5488766bf27fa111b803cfaedace08d2eb9f841c9cd68e65cd8"
        + "63c3179d326a75674d414cdb369a7dcb7dd3755a3bc746193ff03bcde7b5256afd229ff019879527");
    static final BigInteger[] THREE_PRIMES = primes(
        "7e6b4259299f93bb3c4cb3de9f4c78ca6c80389caebd0c0359d9b9b40e4ba4667762630fac429d284de2a174"
        + "4d96bf1f9c984aaeb03575aef9f3166cbef50f17ea4dde6f52ea4d2e595004cd5c62450e879a29fbacf",
        "7f2a3d47dc7d5731ddfc8faa43573dee5fc15cfb8c328a0cfe14dd0c46261391724a2aca2813318d2c641334"
        + "9b563f449ac84ce3fcc65e10edeaf1746e089f51f54c94a2eed604e779e51c5c46a3d12cf21b79216db",
        "3f781f8dfdd57ef2fb67fb4ee6bdf94397c539c2a8e118f99d66addfddebe82909613f20e7c59bba598d7d1f"
        + "03a0dbe0cf8a652d9de7ab1b84788e24dc04b259bafaf29b98c14eec7e08200e061143c62a7aee72d47");

    static final KeyBuilder KEYS = AlgorithmFactory.getKeyBuilder();

    /** A random source over the JDK's, so these tests need none of the module's generators. */
    static final SecureRandom RANDOM = new SecureRandom() {
        final java.security.SecureRandom jdk = new java.security.SecureRandom();

        public void nextBytes(byte[] out) {
            jdk.nextBytes(out);
        }

        public void nextBytes(byte[] out, int offset, int length) {
            byte[] bytes = new byte[length];
            jdk.nextBytes(bytes);
            System.arraycopy(bytes, 0, out, offset, length);
        }

        public void setOperationalParameters(com.rsa.crypto.AlgorithmParams params) {
        }

        public SecureRandom newInstance() {
            return this;
        }

        public void clearSensitiveData() {
        }
    };

    static BigInteger[] primes(String... hex) {
        BigInteger[] primes = new BigInteger[hex.length];
        for (int i = 0; i < hex.length; i++) {
            primes[i] = new BigInteger(hex[i], 16);
        }
        return primes;
    }

    static BigInteger modulus(BigInteger[] primes) {
        BigInteger n = BigInteger.ONE;
        for (BigInteger p : primes) {
            n = n.multiply(p);
        }
        return n;
    }

    /**
     * d is e inverted modulo the product of (p - 1) over all primes, so the same code serves two
     * or three primes. modInverse throws ArithmeticException if e shares a factor with that
     * product.
     */
    static BigInteger privateExponent(BigInteger[] primes) {
        BigInteger phi = BigInteger.ONE;
        for (BigInteger p : primes) {
            phi = phi.multiply(p.subtract(BigInteger.ONE));
        }
        return E.modInverse(phi);
    }

    /**
     * Passes null through, so optional key parts such as e or the extra-prime values can be left
     * out.
     */
    static BigNumber bn(BigInteger value) {
        return value == null ? null : new BigNumber(value.toByteArray());
    }

    static RSAPublicKey publicKey(BigInteger[] primes) {
        return KEYS.newRSAPublicKey(bn(modulus(primes)), bn(E));
    }

    /**
     * The CRT exponent for one prime is d mod (prime - 1).
     */
    static BigNumber exponent(BigInteger d, BigInteger prime) {
        return bn(d.mod(prime.subtract(BigInteger.ONE)));
    }

    /**
     * With crt false, a key of n, e and d only; withE false leaves e out.
     */
    static RSAPrivateKey privateKey(BigInteger[] p, boolean crt, boolean withE) {
        BigInteger d = privateExponent(p);
        BigNumber n = bn(modulus(p));
        BigNumber e = withE ? bn(E) : null;
        // The n, e and d form passes null for every CRT field. Otherwise, other is null for two
        // primes; for three it holds r, d mod (r - 1) and the coefficient.
        if (!crt) {
            return KEYS.newRSAPrivateKey(n, e, bn(d), null, null, null, null, null, null);
        }
        // PKCS #1 coefficients: q^-1 mod p, and (p * q)^-1 mod r for the third prime r
        BigNumber[] other = p.length < 3 ? null : new BigNumber[] {bn(p[2]), exponent(d, p[2]),
            bn(p[0].multiply(p[1]).modInverse(p[2]))};
        return KEYS.newRSAPrivateKey(n, e, bn(d), bn(p[0]), bn(p[1]), exponent(d, p[0]),
            exponent(d, p[1]), bn(p[1].modInverse(p[0])), other);
    }

    /**
     * Mode 2 is the private-key direction. The blinding level goes in through params, and the
     * random source is set after init.
     */
    static RawRsaCipher raw(com.rsa.crypto.Key key, int blinding) {
        RawRsaCipher rsa = new RawRsaCipher(new EngineParams());
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        params.set("blinding", blinding);
        rsa.init(2, key, params);
        rsa.setRandom(RANDOM);
        return rsa;
    }

    /**
     * Writes the value into a buffer of exactly length bytes through BigNumber.toBytes, so results
     * compare byte for byte with the cipher's output.
     */
    static byte[] bytes(BigInteger value, int length) {
        byte[] out = new byte[length];
        new BigNumber(value.toByteArray()).toBytes(out, 0, length);
        return out;
    }

    @Test
    public void rawRsaMatchesBigIntegerAndDecryptsWithEachKeyFormAndBlindingLevel() {
        for (BigInteger[] primes : new BigInteger[][] {TWO_PRIMES, THREE_PRIMES}) {
            BigInteger n = modulus(primes);
            // Random is seeded with the prime count, so each key gets its own fixed message of at
            // most 2040 bits.
            BigInteger m = new BigInteger(2040, new java.util.Random(primes.length));
            Cipher encrypt = AlgorithmFactory.newAsymmetricCipher("RSA/NoPad");
            assertEquals("RSA/NoPad", encrypt.getAlg());
            encrypt.init(1, publicKey(primes), null, null);
            byte[] c = new byte[256];
            assertEquals(256, encrypt.doFinal(bytes(m, 256), 0, 256, c, 0));
            // Public-key encryption must equal m^e mod n as computed by BigInteger.
            assertArrayEquals(bytes(m.modPow(E, n), 256), c);

            // Every combination of three key forms and blinding levels 0, 1 and 2 must decrypt
            // back to m.
            RSAPrivateKey[] keys = {privateKey(primes, true, true), privateKey(primes, true, false),
                privateKey(primes, false, true)};
            for (RSAPrivateKey key : keys) {
                for (int level = 0; level <= 2; level++) {
                    RawRsaCipher rsa = raw(key, level);
                    // twice: a persistent blinding is advanced for the second message
                    for (int i = 0; i < 2; i++) {
                        byte[] out = new byte[256];
                        assertEquals(256, rsa.doFinal(c, 0, out, 0));
                        assertArrayEquals(bytes(m, 256), out);
                    }
                }
            }
            // a source set before init reaches the blinding, which then needs no generator of its own
            EntropyManager.reset();
            RawRsaCipher early = new RawRsaCipher(new EngineParams());
            early.setRandom(RANDOM);
            early.init(2, keys[0], null);
            byte[] out = new byte[256];
            early.doFinal(c, 0, out, 0);
            EntropyManager.setEntropySource(new java.security.SecureRandom()::generateSeed);
            assertArrayEquals(bytes(m, 256), out);
        }
    }

    @Test
    public void rawSignVerifiesAndRefusesInputsOutsideTwoToNMinusTwo() {
        BigInteger n = modulus(THREE_PRIMES);
        // Half of the three-prime modulus lies inside the range that raw signing accepts.
        byte[] message = bytes(n.shiftRight(1), 256);
        byte[] sig = new byte[256];
        RawRsaCipher signer = raw(privateKey(TWO_PRIMES, true, true), 1);
        // re-initialised with a key without CRT values, nothing of the first key's is kept;
        // with no source set, blinding draws from a generator of the cipher's own
        signer.init(2, withEntropy(privateKey(THREE_PRIMES, false, true)), null);
        // Passing null removes the RANDOM that raw gave the signer.
        signer.setRandom(null);
        // The expected signature is message^d mod n, computed with BigInteger.
        byte[] signature =
            bytes(new BigInteger(1, message).modPow(privateExponent(THREE_PRIMES), n), 256);
        // Signing twice from the same object, with a cleared clone in between, must give the same
        // bytes both times.
        for (int i = 0; i < 2; i++) {
            assertEquals(256, signer.sign(message, 0, 256, sig, 0));
            assertArrayEquals(signature, sig);
            // clearing a clone leaves the original as it was
            ((RawRsaCipher) signer.clone()).clearSensitiveData();
        }

        RawRsaCipher verifier = raw(publicKey(THREE_PRIMES), 0);
        assertTrue(verifier.verify(message, 0, 256, sig, 0, 256));
        byte[] shifted = new byte[257];
        System.arraycopy(message, 0, shifted, 1, 256);
        // The message sits at offset 1 of a 257-byte array, so verify must honour the input
        // offset.
        assertTrue(verifier.verify(shifted, 1, 256, sig, 0, 256));
        sig[100] ^= 1;
        assertFalse(verifier.verify(message, 0, 256, sig, 0, 256));

        Cipher encrypt = AlgorithmFactory.newAsymmetricCipher("RSA/NoPad");
        encrypt.init(1, publicKey(THREE_PRIMES), null, null);
        // Both n - 1 and n are refused with BadPaddingException.
        for (BigInteger tooLarge : new BigInteger[] {n.subtract(BigInteger.ONE), n}) {
            try {
                encrypt.doFinal(bytes(tooLarge, 256), 0, 256, sig, 0);
                fail();
            } catch (BadPaddingException expected) {
            }
        }
        // a refused input leaves the cipher ready for the next
        encrypt.doFinal(message, 0, 256, sig, 0);
        assertArrayEquals(bytes(new BigInteger(1, message).modPow(E, n), 256), sig);
    }

    @Test
    public void pkcs1SignatureEqualsTheJdksAndVerifies() throws Exception {
        BigInteger[] p = TWO_PRIMES;
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
        // The JDK signs with n and d only. PKCS #1 v1.5 signatures are deterministic, so the
        // module's CRT key must produce identical bytes.
        jdk.initSign(KeyFactory.getInstance("RSA").generatePrivate(
            new RSAPrivateKeySpec(modulus(p), privateExponent(p))));
        byte[] message = "The quick brown fox jumps over the lazy dog".getBytes();
        jdk.update(message);
        byte[] expected = jdk.sign();
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(message);

        Signature signer = AlgorithmFactory.newSignature("SHA256/RSA/PKCS1");
        signer.initSign(privateKey(p, true, true), null, RANDOM);
        // Splitting the input at 10 bytes checks that updates accumulate before signing.
        signer.update(message, 0, 10);
        signer.update(message, 10, message.length - 10);
        assertArrayEquals(expected, signer.sign());

        Signature prehash = AlgorithmFactory.newSignature("SHA256/RSA/PKCS1/Prehash");
        prehash.initSign(privateKey(p, true, true), null, RANDOM);
        // The Prehash variant takes the SHA-256 digest itself and must produce the same signature.
        prehash.update(digest, 0, digest.length);
        assertArrayEquals(expected, prehash.sign());

        Signature verifier = AlgorithmFactory.newSignature("SHA256/RSA/PKCS1");
        verifier.initVerify(publicKey(p));
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verify(expected, 0, expected.length));
        // After one bit of the message changes, the same signature must no longer verify.
        message[0] ^= 1;
        verifier.update(message, 0, message.length);
        assertFalse(verifier.verify(expected, 0, expected.length));
    }

    /**
     * Decryption through the factory blinds with the module's CTRDRBG, which needs a source.
     */
    static RSAPrivateKey withEntropy(RSAPrivateKey key) {
        EntropyManager.setEntropySource(new java.security.SecureRandom()::generateSeed);
        return key;
    }

    /**
     * doFinal returns the plaintext length, and copyOf trims the 256-byte buffer to it.
     */
    static byte[] decrypt(String alg, RSAPrivateKey key, byte[] c) {
        Cipher dec = AlgorithmFactory.newAsymmetricCipher(alg);
        dec.init(2, key, null, null);
        byte[] out = new byte[256];
        return java.util.Arrays.copyOf(out, dec.doFinal(c, 0, c.length, out, 0));
    }

    @Test
    public void pkcs1AndSslPaddingRoundTripThroughBufferingCipherAndRefuseBadBlocks() {
        RSAPrivateKey key = withEntropy(privateKey(TWO_PRIMES, true, true));
        BigInteger n = modulus(TWO_PRIMES);
        BigInteger d = privateExponent(TWO_PRIMES);
        byte[] message = "twenty bytes of text".getBytes();
        // For the 20-byte message: 00 02 at bytes 0 and 1, nonzero padding at 2 to 234 (233
        // bytes), the 00 separator at 235, and the message at 236 to 255. The SSL form also
        // requires bytes 227 to 234 to be 03.
        for (String alg : new String[] {"RSA/PKCS1", "RSA/PKCS1BlockSSLPad"}) {
            Cipher enc = AlgorithmFactory.newAsymmetricCipher(alg);
            assertEquals(alg, enc.getAlg());
            enc.init(1, publicKey(TWO_PRIMES), null, RANDOM);
            byte[] c = new byte[256];
            // nothing reaches the engine before doFinal
            assertEquals(0, enc.update(message, 0, 8, c, 0));
            assertArrayEquals(new byte[256], c);
            assertEquals(256, enc.doFinal(message, 8, 12, c, 0));
            // 00 02, nonzero padding (for SSL ending in eight 03), 00, the message
            byte[] block = bytes(new BigInteger(1, c).modPow(d, n), 256);
            assertEquals("0002", ByteConverter.toHex(java.util.Arrays.copyOf(block, 2)));
            for (int i = 2; i < 235; i++) {
                assertTrue(block[i] != 0 && (i < 227 || !alg.endsWith("SSLPad") || block[i] == 3));
            }
            assertEquals(0, block[235]);
            assertArrayEquals(message, decrypt(alg, key, c));
        }

        // a block valid for both: 00 02, 225 bytes 55, eight 03, 00, the message
        byte[] valid = new byte[256];
        java.util.Arrays.fill(valid, 2, 227, (byte) 0x55);
        java.util.Arrays.fill(valid, 227, 235, (byte) 3);
        valid[1] = 2;
        System.arraycopy(message, 0, valid, 236, 20);
        // block type 1; no 00 separator; a separator after seven padding bytes
        int[][] corruptions = {{-1, -1}, {1, 1}, {235, 0x55}, {9, 0}};
        for (int[] corruption : corruptions) {
            byte[] block = valid.clone();
            if (corruption[0] >= 0) {
                block[corruption[0]] = (byte) corruption[1];
            }
            byte[] c = bytes(new BigInteger(1, block).modPow(E, n), 256);
            for (String alg : new String[] {"RSA/PKCS1", "RSA/PKCS1BlockSSLPad"}) {
                try {
                    // An AssertionError is not caught here, so a corrupted block that decrypts
                    // fails the assertEquals, and a refused intact block fails in the catch.
                    assertArrayEquals(message, decrypt(alg, key, c));
                    assertEquals(-1, corruption[0]);
                } catch (BadPaddingException e) {
                    assertTrue(corruption[0] >= 0);
                }
            }
        }
        // the SSL padding also wants its eight 03 bytes
        valid[230] = 0x55;
        try {
            decrypt("RSA/PKCS1BlockSSLPad", key, bytes(new BigInteger(1, valid).modPow(E, n), 256));
            fail();
        } catch (BadPaddingException expected) {
        }
    }

    /**
     * Python: hashlib.sha256(Z + (1).to_bytes(4, 'big')) and counter 2, first 48 bytes.
     */
    @Test
    public void kdf2MatchesHashOfSecretAndCounter() {
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        // 384 bits is 48 bytes: the full 32-byte digest for counter 1 plus the first 16 bytes of
        // the digest for counter 2.
        params.set("keyBits", 384);
        byte[] z = ByteArrays.sequentialBytes(32);
        byte[] key = AlgorithmFactory.newKDF("KDF2/SHA256")
            .generate(KEYS.newSecretKey(z, 0, 32), params).getKeyData();
        assertEquals("04a6950a06d3e3308ad7d3606ef810eb124e3943404ca746a12c51c7bf776839"
            + "0f8d842ac9cb62349779a7537a78327d", ByteConverter.toHex(key));
    }

    @Test
    public void rsaKemKwsDecryptsInChunksWithAadInAnotherObject() {
        RSAPrivateKey key = withEntropy(privateKey(TWO_PRIMES, true, true));
        AlgInputParams params = AlgorithmFactory.newAlgInputParams();
        params.set("keyBits", 128);
        params.set("nonce", ByteArrays.sequentialBytes(13));
        params.set("authDataLen", 20);
        params.set("payloadLen", 300);
        byte[] aad = ByteArrays.sequentialBytes(20);
        byte[] message = ByteArrays.sequentialBytes(300);

        Cipher enc = AlgorithmFactory.newAsymmetricCipher("RSAKEMKWS");
        enc.init(1, publicKey(TWO_PRIMES), params, RANDOM);
        // getOutputSize(300) sizes the buffer that both encryptions reuse.
        byte[] c = new byte[enc.getOutputSize(300)];
        // the second message goes through the same object after doFinal
        for (int i = 0; i < 2; i++) {
            enc.updateAAD(aad, 0, 20);
            int length = enc.update(message, 0, 300, c, 0);
            // Each message produces 572 bytes in total, split between update and doFinal.
            assertEquals(572, length + enc.doFinal(c, length));
        }

        // changed takes the values -1 and 399: first the intact ciphertext, then one with a single
        // bit flipped at byte 399. The next step, 799, ends the loop.
        for (int changed = -1; changed < 572; changed += 400) {
            byte[] input = c.clone();
            if (changed >= 0) {
                input[changed] ^= 1;
            }
            Cipher dec = AlgorithmFactory.newAsymmetricCipher("RSAKEMKWS");
            dec.init(2, key, params, null);
            byte[] out = new byte[572];
            // AAD before and after the key is recovered; payload held until the AAD is complete
            int outLen = dec.update(input, 0, 100, out, 0);
            dec.updateAAD(aad, 0, 5);
            outLen += dec.update(input, 100, 200, out, outLen);
            dec.updateAAD(aad, 5, 15);
            outLen += dec.update(input, 300, 200, out, outLen);
            outLen += dec.update(input, 500, 72, out, outLen);
            // Intact input must give exactly the 300 message bytes. The flipped byte must make
            // doFinal throw IllegalBlockSizeException.
            try {
                outLen += dec.doFinal(out, outLen);
                assertEquals(-1, changed);
                assertEquals(300, outLen);
                assertArrayEquals(message, java.util.Arrays.copyOf(out, 300));
            } catch (com.rsa.crypto.IllegalBlockSizeException e) {
                assertEquals(399, changed);
            }
        }
    }
}
