package com.rsa.jcm.drbg;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;

import java.io.Serializable;

/**
 * Pads block data and parses (and verifies the padding of)
 * already-padded block data.
 */
public interface PaddingScheme extends JCMCloneable, Serializable  {
	public static final String INVALID_PADDING = "Invalid padding.";

	/**
	 * Calculates the number of pad bytes for the given input size.
	 * @param inputLen  the length of the input data to pad
	 * @param blocksize the block size
	 * @return the number of pad bytes required.
	 * @throws IllegalBlockSizeException if the input does not fit the block
	 */
	public int getPadLength(int inputLen, int blocksize)
	throws IllegalBlockSizeException;

	public int pad(byte[] block, int off, int inputLen,
						 int blocksize, SecureRandom rnd)
			throws BadPaddingException;

	public int unpad(byte[] block, int off, int n)
						throws BadPaddingException;

	public String getAlg();
}
