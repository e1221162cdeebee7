package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

/**
 * Convenience class for doing math with integers
 */
public class IntMath {

	/**
	 * Returns the value of a modulo b. For a positive b the result lies
	 * between 0 (inclusive) and b (exclusive).
	 *
	 * @throws CryptoException if b is zero
	 */
	public static int mod(int a, int b) {
		// Calculate modulo by hand, because java calculates modulo,
		// but calls it "remainder" (so that -1 mod 5 == -1, but it should be
		// 4).
		if(b == 0) throw new CryptoException("Cannot divide by zero.");
		int result;
		result = a % b;
		// One correction is enough for positive b because a % b lies strictly between -b and b.
		// For example, -7 % 5 = -2, and -2 + 5 = 3.
		return (result < 0 ? result + b : result);
	}
}
