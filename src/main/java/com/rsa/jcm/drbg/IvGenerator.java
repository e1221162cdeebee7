/*
 * Builds 12-byte IVs from a 4-byte prefix followed by an 8-byte counter. The prefix and the
 * counter's starting value are drawn from SecureRandom once, when the class loads, and a single
 * shared instance serves all callers. expandPartialIv is synchronized on that instance, and each
 * call advances the shared counter by one before writing it. generateIv uses the random prefix,
 * while expandPartialIv takes a prefix from the caller.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.io.Serializable;
import java.security.SecureRandom;

public final class IvGenerator implements Serializable {
	// Private state object:
	private static final BigNumber seedState = createSeedState();

	// Fixed IV prefix chosen at random for this process:
	private static final byte[] seedBytes = createSeedBytes();

	private static final int PARTIAL_IV_LENGTH = 4;
	private static final int IV_LENGTH = 12;

	private static final IvGenerator INSTANCE = new IvGenerator(seedBytes, seedState);

	private static BigNumber createSeedState() {
		byte seedArray[] = new byte[IV_LENGTH_COUNTER];
		new SecureRandom().nextBytes(seedArray);
		// Keep the top bit clear so the counter stays within its field.
		seedArray[0] &= 0x7f;
		return new BigNumber(seedArray, 0, seedArray.length);
	}

	private static byte[] createSeedBytes() {
		byte[] prefix = new byte[PARTIAL_IV_LENGTH];
		new SecureRandom().nextBytes(prefix);
		return prefix;
	}

	private static final int IV_LENGTH_COUNTER = 8;

	private byte[] fixedIv;
	private BigNumber counter;

	public static IvGenerator getInstance() {
		return INSTANCE;
	}

	IvGenerator(byte[] seed, BigNumber seedState) {
		fixedIv = seed;
		// The counter is a clone, so the seed object itself is never advanced.
		counter = (BigNumber) seedState.clone();
	}

	public byte[] generateIv() {
		return expandPartialIv(fixedIv);
	}

	synchronized byte[] expandPartialIv(byte[] partialIv) {
		if (partialIv.length != PARTIAL_IV_LENGTH)
			throw new InvalidAlgorithmParameterException("Invalid partialIv: must be length " + PARTIAL_IV_LENGTH);

		byte[] fullIv = new byte[IV_LENGTH];
		System.arraycopy(partialIv, 0, fullIv, 0, PARTIAL_IV_LENGTH);

		// The counter is advanced before it is written, so the first IV carries the seed plus one;
		// a CryptoException from toBytes becomes a SecurityException.
		counter.add(1);
		try {
			counter.toBytes(fullIv, PARTIAL_IV_LENGTH, fullIv.length - PARTIAL_IV_LENGTH);
		} catch (CryptoException e) {
			throw new SecurityException("Invalid module state.");
		}
		return fullIv;
	}

	/**
	 * Deserialisation returns the shared instance, so a serialised copy never gets a counter of
	 * its own.
	 */
	Object readResolve() {
		return INSTANCE;
	}
}
