package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.Signature;

import java.util.Arrays;

/**
 * Each case prepares keys, signs the message, and compares the result with the expected signature
 * when one is given. It then verifies with a separate Signature object.
 */
public abstract class SignatureTest extends AlgorithmTest
{
	protected PublicKey publicKey;
	protected PrivateKey privateKey;

	/**
	 * Construct a known answer test with this many test cases.
	 * @param testCases The number of test cases this kat uses.
	 */
	public SignatureTest(int testCases)
	{
		super(testCases);
	}

	/**
	 * Create the signature object.
	 * @param testnum The zero-based test number.
	 * @return A created signature object (that has not been initialized).
	 * @throws Exception if the signature object cannot be created.
	 */
	protected abstract Signature createSignature(int testnum) throws Exception;

	/**
	 * Prepare the keys.
	 * @param testnum The zero-based test number.
	 * @throws Exception if the keys cannot be prepared.
	 */
	protected abstract void prepareKeys(int testnum) throws Exception;

	/**
	 * @return The signature algorithm being tested.
	 */
	protected abstract String getSignatureAlgorithm();

	/**
	 * @param testnum The zero-based test number.
	 * @return The algorithm input parameters to use. Default implementation
	 * returns {@code null}.
	 */
	protected AlgInputParams getAlgorithmParams(int testnum)
	{
		return null;
	}

	/**
	 * @return The message to sign.
	 */
	protected abstract byte[] getMessage();

	/**
	 * @return The expected signature value, or {@code null} to avoid checking
	 * expected signature value.
	 */
	protected abstract byte[] getExpectedSignature();

	/**
	 * Runs the test, preparing keys and delegating to signAndVerify. The keys
	 * are cleared afterwards.
	 * @param testnum The test number to run.
	 * @throws Exception If an error occurs during preparing the keys or with
	 * the signature process.
	 */
	@Override
	public boolean test(final int testnum) throws Exception
	{
		try {
			// prepareKeys must set publicKey and privateKey. Both are cleared in finally whether
			// or not signing succeeds, and clear ignores a key that is still null.
			prepareKeys(testnum);
			return signAndVerify(testnum, getMessage(), getExpectedSignature());
		} finally {
			SensitiveDataClearer.clear(publicKey);
			SensitiveDataClearer.clear(privateKey);
		}
	}

	/**
	 * Signs then verifies a given message.
	 * @param testnum The test number to run.
	 * @param message The message.
	 * @param expectedSignature The expected signature.
	 * @return true if the signing and verification does not fail.
	 * @throws Exception If an error occurs with the signature process.
	 */
	boolean signAndVerify(final int testnum, byte[] message,
			byte[] expectedSignature) throws Exception
	{
		Signature signer = null, verifier = null;
		boolean result = true;
		try {
			signer = createSignature(testnum);
			AlgInputParams algIn = AlgorithmFactory.newAlgInputParams();
			// Blinding code 0 goes to the signer only. The verifier is initialized with the public
			// key and no parameters.
			algIn.set("blinding", 0);
			signer.initSign(privateKey,
		    		algIn, getRandom());
			signer.update(message, 0, message.length);
			byte[] signature = signer.sign();
			if (expectedSignature != null) {
				// A mismatch does not return early. Verification still runs, and the &= below
				// keeps the false result.
				result = Arrays.equals(signature, expectedSignature);
			}
			// A fresh object from createSignature, so no state left by signing is carried into
			// verification.
			verifier = createSignature(testnum);
			verifier.initVerify(publicKey);
			verifier.update(message, 0, message.length);
			result &= verifier.verify(signature, 0, signature.length);
			return result;
		} finally {
			// Either object may still be null if creation failed; clear skips nulls.
			SensitiveDataClearer.clear(signer);
			SensitiveDataClearer.clear(verifier);
		}
	}
}
