/*
 * Lists four AES-128 cases, one per mode, for SymmetricCipherTest to run. Each case pairs an
 * algorithm name, a size, the key, optional IV parameters, one plaintext block and the ciphertext
 * expected for it. All four cases share the same key and plaintext.
 */
package com.rsa.jcm.drbg;

/**
 * The AES known answer test in ECB, CBC, CFB and CTR: the first block of SP 800-38A F.1.1, F.2.1,
 * F.3.13 and F.5.1 (AES-128).
 */
public class EncryptDecryptTest extends SymmetricCipherTest {

    private static final byte[] key = ByteConverter.hexStringToByteArray("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] plainText = ByteConverter.hexStringToByteArray("6bc1bee22e409f96e93d7e117393172a");
    /**
     * The IV shared by the CBC and CFB vectors.
     */
    private static final byte[] iv = ByteConverter.hexStringToByteArray("000102030405060708090a0b0c0d0e0f");

    /**
     * ECB takes no IV, so its parameters are null. CTR uses its own initial counter block instead
     * of iv.
     */
    private static final TestVector[] vectors = {
            new TestVector("AES/ECB/NoPad", 16, key, null, plainText,
                    ByteConverter.hexStringToByteArray("3ad77bb40d7a3660a89ecaf32466ef97")),
            new TestVector("AES/CBC/NoPad", 16, key, createIvParams(iv), plainText,
                    ByteConverter.hexStringToByteArray("7649abac8119b246cee98e9b12e9197d")),
            new TestVector("AES/CFB/NoPad", 16, key, createIvParams(iv), plainText,
                    ByteConverter.hexStringToByteArray("3b3fd92eb72dad20333449f8e83cfb4a")),
            new TestVector("AES/CTR/NoPad", 16, key,
                    createIvParams(ByteConverter.hexStringToByteArray("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff")),
                    plainText, ByteConverter.hexStringToByteArray("874d6191b620e3261bef6864990db6ce"))};

    public EncryptDecryptTest() {
        // The whole table goes to the base class, which runs the vectors.
        super(vectors);
    }

    @Override
    public String getName() {
        return "AES";
    }
}
