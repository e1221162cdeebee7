/*
 * Applies PKCS #1 block type 2 padding, laying out a block as 0x00, 0x02, nonzero random bytes, a
 * 0x00 separator and then the data. unpad checks this layout without early exits and reports every
 * failure with the same exception.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;

public final class Pkcs1Padding implements PaddingScheme {
	public void setAlgorithmParams(AlgorithmParams params) {}

	public int getPadLength(int inputLen, int blocksize)
			throws IllegalBlockSizeException {
		// Eleven bytes of overhead (2 header, 8 random, 1 separator): a 128-byte block holds up to
		// 117 input bytes, and 100 give 28 pad bytes.
		if ( blocksize < 11 + 1 || inputLen > blocksize - 11 )
			throw new IllegalBlockSizeException( "Invalid input." );
		return blocksize - inputLen;
	}

	public int getMaxInputLength( int inputLen ) {
		if ( inputLen < 11 + 1 )
			return 0;
		return inputLen - 11;
	}

	/**
	 * The n data bytes must start at off; they move to the end of the block and the padding is
	 * written in front.
	 */
	public int pad(byte[] block, int off, int n, int blocksize,
						SecureRandom rnd) throws BadPaddingException {
		int padLen = blocksize-n;
		if ( blocksize < 11 + 1 || padLen < 11 ||
				off + blocksize > block.length )
			throw new BadPaddingException(
					"Cannot perform padding: not enough space " );
		// shift
		System.arraycopy( block, off, block, off + padLen - 1 + 1, n );
		block[ off + padLen - 1 ] = 0x00;
		block[ off ] = 0x00;
		block[ off + 1 ] = 0x02;
		// With padLen 28 this fills 25 random bytes between header and separator.
		rnd.nextBytes( block, off + 2, ( off + padLen - 1 ) - ( off + 2 ) );
		// make sure all random bytes are nonzero
		for ( int i = off + 2; i < (off + padLen - 1); i++ ) {
			// A zero here would be read back as the separator.
			if ( block[ i ] == 0x00 )
				block[ i ] = 0x01;
		}

		return padLen;
	}

	public int unpad(byte[] block, int off, int n)
			throws BadPaddingException {
		// check fixed values
		int invalid = ( block[ off ] & 0xff ) | ( ( block[ off + 1 ] & 0xff ) ^ 0x02 );
		int endpos = off + n;
		// locate the first 0x00 separator, scanning the whole block
		int found = 0;
		int sep = endpos;
		for ( int k = off + 2; k < endpos; k++ ) {
			int isZero = ( ( block[ k ] & 0xff ) - 1 ) >>> 31;
			int first = isZero & ~found & 1;
			// isZero is 1 only for a zero byte; first is 1 only at the first zero, making the
			// masks keep k instead of the old sep.
			sep = ( sep & ( first - 1 ) ) | ( k & -first );
			found |= isZero;
		}
		invalid |= found ^ 1;
		// at least 8 nonzero padding bytes must precede the separator
		invalid |= ( sep - ( off + 10 ) ) >>> 31;
		if ( invalid != 0 )
			throw new BadPaddingException( INVALID_PADDING );
		int i = sep + 1; // increment past the 0x00
		int newlen = endpos - i;
		System.arraycopy( block, i, block, off, newlen );
		Arrays.fill( block, off + newlen, endpos, (byte)0 );
		return newlen;
	}

	public String getAlg() {
		return "PKCS1";
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new CryptoException( "Object.clone() unexpectedly threw CloneNotSupportedException." );
		}
	}
}
