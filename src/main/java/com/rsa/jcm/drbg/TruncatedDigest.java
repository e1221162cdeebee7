package com.rsa.jcm.drbg;

/**
 * Digest whose output is cut to a fixed size given in bits.
 * 
 */
public abstract class TruncatedDigest extends KeccakDigest {

	/**
	 * Output length in bytes.
	 */
	protected int digestBytes;

	public TruncatedDigest(EngineParams engineParams, int capacity, int digestSize) {
		super(engineParams, capacity, new Sha3Padding());
		// Bits are converted to bytes by integer division, so 256 gives 32 and any leftover bits
		// are dropped.
		digestBytes = digestSize / 8;
	}

	public int getDigestSize() {
		return digestBytes;
	}

	public int digest(byte[] output, int offset) {
		return super.digest(output, offset, digestBytes);
	}

	public int digest(byte[] output, int offset, int len) {
		return super.digest(output, offset, digestBytes);
	}
}
