/*
 * Pads like PKCS #1 block type 2, except that the last 8 padding bytes before the 0x00 separator
 * are 0x03 instead of random. unpad stops at the first failed check, and getPadLength reports an
 * input that does not fit as -1 instead of throwing.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

/*
 * Implementation of PKCS #1 block type 2 padding
 * with the trailing 0x03 marker bytes used by SSL.
 */
public final class Pkcs1SslPadding implements PaddingScheme {
	private final static String INVALID_PADDING = "Cannot perform unpadding: incorrect format";
	private final static String NOT_ENOUGH_SPACE = "Cannot perform padding: not enough space";

	public void setAlgorithmParams(AlgorithmParams params) {}

	public int getPadLength(int inputLen, int blocksize) {
		if ( blocksize < 11 + 1 || inputLen > blocksize - 11 )
			return -1;
		return blocksize - inputLen;
	}

	public int getMaxInputLength( int inputLen ) {
		if ( inputLen < 11 + 1 )
			return 0;
		return inputLen - 11;
	}

	public int pad(byte[] block, int off, int inputLen, int blockSize,
						SecureRandom rnd) throws BadPaddingException {
		if ( blockSize < 11 + 1 || inputLen > blockSize - 11 )
			throw new BadPaddingException( NOT_ENOUGH_SPACE );
		int padLen = blockSize - inputLen;
		if ( blockSize + off > block.length )
			throw new BadPaddingException( NOT_ENOUGH_SPACE );
		// Copying backward from the last byte keeps the rightward move from overwriting uncopied
		// bytes; j ends on the separator position.
		int i = inputLen - 1;
		int j = blockSize - 1 + off;
		while ( i >= 0 ) {
			block[ j ] = block[ off + i ];
			--j;
			--i;
		}
		block[ j  ] = 0x00;
		block[ off ] = 0x00;
		block[ off + 1 ] = 0x02;
		byte b[] = new byte[1];
		// padLen - 11 random bytes, each redrawn until nonzero, then 8 bytes of 0x03 up to the
		// separator: blockSize 128 with 100 input bytes gives 17 random bytes.
		int count = padLen - 11;
		int pos = off + 2;
		for ( i = 0; i < count; i++ ) {
		        do {
		                rnd.nextBytes( b );
		        } while ( b[0] == 0 );
		        block[pos++] = b[0];
		}
		for ( ; pos < j ; pos++ )
			block[ pos ] = 0x03;
		return padLen;
	}

	// n = number of padded bytes in block
	public int unpad(byte[] block, int off, int n)
			throws BadPaddingException {
		// check fixed values
		if ( block[ off ] != 0x00 || block[ off + 1 ] != 0x02 )
			throw new BadPaddingException( INVALID_PADDING );
		int endpos = off + n;
		int i = off + 2;
		for ( ; i < endpos; i++ ) {
			if ( block[ i ] == 0x00 )
				break;
		}
		if ( i == endpos )
			throw new BadPaddingException( INVALID_PADDING );
		int paddingLen = i; // index of the 0x00 separator
		// The separator must lie at least 10 bytes past off.
		if ( paddingLen - off < 10 )
			throw new BadPaddingException( INVALID_PADDING );
		// Only the 8 bytes right before the separator are checked for 0x03.
		i -= 8;
		for ( ; i < paddingLen; i++ ) {
			if ( block[ i ] != 0x03 )
				throw new BadPaddingException( INVALID_PADDING );
		}
		// The data after the separator moves to off and the rest of the block is zeroed.
		int newlen = endpos - paddingLen - 1;
		i = paddingLen + 1;
		int j = off;
		for ( ; i < endpos; i++, j++ )
			block[ j ] = block[ i ];
		for ( ; j < endpos; j++ ) {
			block[ j ] = 0;
		}
		return newlen;
	}

	public String getAlg() {
		return "PKCS1BlockSSLPad";
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new CryptoException( "Object.clone() unexpectedly threw CloneNotSupportedException." );
		}
	}
}
