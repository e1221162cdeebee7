package com.rsa.jcm.drbg;

/**
 * Digest without a fixed output size; the fixed-size calls are not supported.
 * 
 */
public abstract class NoSizeDigest extends KeccakDigest {
	public NoSizeDigest(EngineParams result,int blockBits) {
		// SHAKE-style padding; the output length is chosen per call.
		super(result,blockBits,new ShakePadding());
	}

	public int getDigestSize() {
		throw new UnsupportedOperationException("Not Supported.");
	}

	/**
	 * Callers must use the overload that takes an explicit length.
	 */
	public int digest(byte[] digResult, int srcPos) {
		throw new UnsupportedOperationException("Not Supported.");
	}
}
