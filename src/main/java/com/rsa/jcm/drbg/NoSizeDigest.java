package com.rsa.jcm.drbg;

/**
 * Digest without a fixed output size; the fixed-size calls are not supported.
 * 
 */
public abstract class NoSizeDigest extends KeccakDigest {
	public NoSizeDigest(EngineParams engineParams, int capacity) {
		// SHAKE-style padding; the output length is chosen per call.
		super(engineParams, capacity, new ShakePadding());
	}

	public int getDigestSize() {
		throw new UnsupportedOperationException("Not Supported.");
	}

	/**
	 * Callers must use the overload that takes an explicit length.
	 */
	public int digest(byte[] output, int offset) {
		throw new UnsupportedOperationException("Not Supported.");
	}
}
