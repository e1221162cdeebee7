package com.rsa.jcm.drbg;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

public final class Pkcs5Padding implements PaddingScheme {
	// Returns the number of padding bytes it needs to complete the block,
	//	 i.e. blocksize - n % blocksize.
	public int getPadLength( int n, int blocksize ) {
		if ( n < 0 )
			return -1;
		if ( blocksize == 1 )
			return 0;
		return blocksize - n % blocksize;
	}

	// Writes the padding bytes after the data and returns their number,
	//	 i.e. blocksize - n % blocksize.
	public int pad( byte[] block, int offset, int n, int blocksize,
					SecureRandom rnd ) throws BadPaddingException {
		if ( blocksize == 1 )
			return 0;
		int paddingLen = blocksize - n % blocksize;
		final int stop = offset + n + paddingLen;
		for ( int i = offset + n; i < stop; i++ ) {
			if ( i < block.length )
				block[i] = (byte)paddingLen;
		}
		return paddingLen;
	}

	// Returns the length of the input with padding stripped.
	public int unpad( byte[] block, int offset, int n )
								throws BadPaddingException {
		int padByte = readPadLength( block, offset, n );
		if ( padByte == 0 )
			return n;
		int stop = offset + n;
		for ( int i = offset + ( n - padByte ); i < stop; i++ ) {
			if ( (block[i] & 0xff) != padByte )
				throw new BadPaddingException(INVALID_PADDING);
		}
		return n - padByte;
	}

	int readPadLength( byte[] block, int offset, int n )
								throws BadPaddingException {
		if ( n == 1 )
			return 0;
		if ( offset + n - 1 >= block.length ) {
			throw new BadPaddingException(INVALID_PADDING);
		}
		int padByte = block[ offset + n - 1 ];
		padByte &= 0xff;
		if ( padByte < 1 || padByte > n )
			throw new BadPaddingException(INVALID_PADDING);
		return padByte;
	}

	public String getAlg() {
		return "PKCS5Pad";
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new CryptoException( "Object.clone() unexpectedly threw CloneNotSupportedException." );
		}
	}
}
