package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.SecretKey;

/**
 * Each vector is one test case. The plaintext is encrypted and compared with the ciphertext, then
 * the ciphertext is decrypted and compared with the plaintext. One cipher and one key serve both
 * runs.
 */
abstract class SymmetricCipherTest extends AlgorithmTest
{
	/**
	 * A test vector run in both directions.
	 */
	static class TestVector
	{
		String algorithm;
		int keyLength;
		byte[] key;
		AlgInputParams params;
		byte[] plaintext;
		byte[] ciphertext;
		byte[] aad;

		/**
		 * Constructs a test vector object.
		 * @param algorithm The algorithm to use.
		 * @param keyLength The key length to use. If key is null, zeros are
		 * used.
		 * @param key The key to use, or null to used all-zeros key.
		 * @param params The algorithm input parameters to use for both
		 * encryption and decryption.
		 * @param plaintext The plaintext to use for both encryption and
		 * decryption.
		 * @param ciphertext The ciphertext to use for both encryption and
		 * decryption.
		 */
		TestVector(String algorithm, int keyLength, byte[] key,
				AlgInputParams params, byte[] plaintext, byte[] ciphertext)
		{
			this.algorithm = algorithm;
			this.keyLength = keyLength;
			this.key = key;
			this.params = params;
			this.plaintext = plaintext;
			this.ciphertext = ciphertext;
		}

		/**
		 * Constructs a test vector object.
		 * @param algorithm The algorithm to use.
		 * @param keyLength The key length to use. If key is null, zeros are
		 * used.
		 * @param key The key to use, or null to used all-zeros key.
		 * @param params The algorithm input parameters to use for both
		 * encryption and decryption.
		 * @param plaintext The plaintext to use for both encryption and
		 * decryption.
		 * @param ciphertext The ciphertext to use for both encryption and
		 * decryption.
		 * @param aad The additional authenticated data.
		 */
		TestVector(String algorithm, int keyLength, byte[] key,
				AlgInputParams params, byte[] plaintext, byte[] ciphertext,
				byte[] aad)
		{
			this(algorithm, keyLength, key, params, plaintext, ciphertext);
			this.aad = aad;
		}
	}

	/**
	 * Builds parameters holding only the "iv" entry.
	 */
	static AlgInputParams createIvParams(byte[] iv)
	{
		AlgInputParams ret = new InputParamsImpl(null);
		ret.set("iv", iv);
		return ret;
	}

	private TestVector[] vectors;

	/**
	 * Construct a known answer test with one test case per vector.
	 * @param vectors The vectors to use for this test.
	 */
	SymmetricCipherTest(TestVector[] vectors)
	{
		super(vectors.length);
		this.vectors = vectors;
	}

	@Override
	public boolean test(final int testnum) throws Exception
	{
		// testnum runs from 0 to vectors.length - 1, matching the case count passed to super.
		return runVector(vectors[testnum]);
	}

	private boolean runVector(TestVector vector)
	{
		byte[] key = vector.key;
		if (key == null) {
			// A null key becomes a zero-filled array of keyLength bytes.
			key = new byte[vector.keyLength];
		}
		AlgInputParams algInputParams = vector.params;
		// Do testing.
		Cipher cipher = AlgorithmFactory.newSymmetricCipher(vector.algorithm);
		SecretKey sk = AlgorithmFactory.getKeyBuilder().newSecretKey(key, 0, key.length);
		// Decryption runs only if encryption matched. The cipher and key are cleared either way.
		try {
			// 1 encrypts the plaintext, 2 decrypts the ciphertext.
			return runCipher(1, sk, cipher, algInputParams,
					vector.plaintext, vector.ciphertext, vector.aad)
				&& runCipher(2, sk, cipher, algInputParams,
					vector.ciphertext, vector.plaintext, vector.aad);
		} finally {
			cipher.clearSensitiveData();
			sk.clearSensitiveData();
		}
	}

	private boolean runCipher(int operation, SecretKey sk, Cipher cipher,
			AlgorithmParams algInputParams, byte[] input, byte[] expected, byte[] aad)
	{
		// Re-initialized on every call, so the same cipher object can serve both directions. The
		// output is sized after init, for this direction.
		cipher.init(operation, sk, algInputParams, null);
		byte[] result = new byte[cipher.getOutputSize(input.length)];
		// Vectors built without AAD leave aad null and skip this call.
		if(aad != null)
		{
			cipher.updateAAD(aad, 0, aad.length);
		}
		int len = cipher.update(input, 0, input.length, result, 0);
		len += cipher.doFinal(result, len);
		// Only the len bytes actually produced are compared, since result may be longer than the
		// output.
		return ByteArrays.equalsRange(expected, 0, expected.length,
				result, 0, len);
	}
}
