/*
 * Runs every test the suite returns for a null request and checks their class names and order. It
 * then breaks single tests: by zeroing the MAC key through an EngineParams override, by replacing
 * EdDSA's expected signature, and by flipping one bit of a ChaCha20-Poly1305 tag. Finally it
 * checks an AES/CBC vector whose ciphertext is longer than its plaintext. The entropy source is
 * set once for the whole class.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecretKey;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The suite's known answer tests run and pass, and a wrong result or expected value makes
 * each base fail.
 */
public class SelfTestSuiteTest {

    @BeforeClass
    public static void setEntropySource() {
        java.security.SecureRandom seeds = new java.security.SecureRandom();
        EntropyManager.setEntropySource(seeds::generateSeed);
    }

    @Test
    public void suiteListsTheSeventeenInOrderAndEachPasses() throws Exception {
        List<String> names = new ArrayList<>();
        // A null request with the flag true yields 17 tests; the flag false yields an empty list,
        // as checked below.
        for (SelfTest test : new SelfTestSuite().getTests(null, true)) {
            names.add(test.getClass().getSimpleName());
            assertTrue(test.getName(), test.call().hasPassed());
        }
        assertEquals(List.of("EncryptDecryptTest", "CcmTest", "GcmTest", "MacTest", "EcdsaTest",
                "RsaEncryptDecryptTest", "RsaSignVerifyTest", "RsaPrehashSignTest", "HashTest",
                "AuthTest", "SeedKatTest", "SeedMonteCarloTest", "CtrKatTest", "CtrMonteCarloTest",
                "CtrDerivationTest", "EddsaTest", "CmacTest"), names);
        assertTrue(new SelfTestSuite().getTests(null, false).isEmpty());
    }

    @Test
    public void aWrongResultFailsEachBase() throws Exception {
        MacTest macTest = new MacTest();
        // Every secret key is replaced by zeros of the same length, so the MAC is computed under
        // the wrong key and cannot equal the stored answer.
        macTest.setCryptoModule(new EngineParams() {
            @Override
            public SecretKey newSecretKey(byte[] data, int offset, int length) {
                return super.newSecretKey(new byte[length], 0, length);
            }
        });
        assertFalse(macTest.call().hasPassed());
        // An expected signature of 64 zero bytes never matches a real signature, so the verify
        // step fails.
        assertFalse(new EddsaTest() {
            @Override
            protected byte[] getExpectedSignature() {
                return new byte[64];
            }
        }.call().hasPassed());
        // ChaCha20-Poly1305 of 16 zero bytes under a zero key and nonce, from Python's
        // cryptography package; the second vector has its last byte changed.
        byte[] sealed = ByteConverter.hexStringToByteArray(
                "9f07e7be5551387a98ba977c732d080dc34a88047320f52aa2c6683ef8084d2f");
        // On the first pass XOR with 0 leaves the vector intact and it must pass; on the second
        // pass the low bit of the last tag byte flips once, because the same array is reused, and
        // the test must fail.
        for (int wrong = 0; wrong < 2; wrong++) {
            sealed[31] ^= wrong;
            // The only input parameter is a 12-byte zero nonce.
            AlgInputParams params = new InputParamsImpl(null);
            params.set("nonce", new byte[12]);
            SymmetricCipherTest.TestVector vector = new SymmetricCipherTest.TestVector(
                    "ChaCha20-Poly1305", 32, null, params, new byte[16], sealed);
            assertEquals(wrong == 0, new SymmetricCipherTest(
                    new SymmetricCipherTest.TestVector[] {vector}) {
                @Override
                public String getName() {
                    return "ChaCha20-Poly1305";
                }
            }.call().hasPassed());
        }
    }

    /** A padded vector, sized after init: the JDK's AES/CBC/PKCS5Padding of 20 bytes (AesModesTest). */
    @Test
    public void aPaddedCipherVectorPasses() throws Exception {
        // 20 plaintext bytes pad to 32, and the expected ciphertext is 32 bytes (64 hex digits),
        // so the output buffer has to be sized from the padded length.
        SymmetricCipherTest.TestVector vector = new SymmetricCipherTest.TestVector("AES/CBC/PKCS5Pad", 16,
                AesModesTest.KEY, SymmetricCipherTest.createIvParams(AesModesTest.IV),
                java.util.Arrays.copyOf(AesModesTest.PLAIN, 20),
                AesModesTest.hex("7649abac8119b246cee98e9b12e9197d2e013f890472d82217b17f45f6e7f539"));
        assertTrue(new SymmetricCipherTest(new SymmetricCipherTest.TestVector[] {vector}) {
            @Override
            public String getName() {
                return "AES/CBC/PKCS5Pad";
            }
        }.call().hasPassed());
    }
}
