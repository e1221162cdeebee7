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

	public TruncatedDigest(EngineParams result, int blockBits, int digestSize) {
		super(result, blockBits, new Sha3Padding());
		// Bits are converted to bytes by integer division, so 256 gives 32 and any leftover bits
		// are dropped.
		digestBytes = digestSize / 8;
	}

	public int getDigestSize() {
		return digestBytes;
	}

	public int digest(byte[] digResult, int srcPos) {
		return super.digest(digResult,srcPos,digestBytes);
	}

	public int digest(byte[] digResult, int srcPos, int len) {
		return super.digest(digResult,srcPos,digestBytes);
	}
}
