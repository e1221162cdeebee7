package com.rsa.jcm.drbg;

/**
 * Matcher for the des table
 */
public class DesTableMatcher {

	/**
	 * Table of 8-byte DES keys loaded from DESUtil.bin
	 */
	private static final byte[] desTable = ResourceTableLoader.loadByteTable("DESUtil.bin")[0];

	/**
	 * Check if the given 8 byte key is in the DES table
	 * @param key a key of length 8
	 * @return true if the key matches an entry of the table
	 */
	public static boolean matchesDesTable(byte[] key){
		return matchesDesTableAt(key, 0);
	}

	/**
	 * Check if the 8 bytes of the buffer starting at the specified offset match an entry of the DES table
	 * @param buffer the buffer holding the key
	 * @param offset index of the first key byte
	 * @return true if the bytes match an entry of the table
	 */
	public static boolean matchesDesTableAt(byte[] buffer, int offset){
		boolean match = false;
		//For checking DES table--table width is 8 bytes.
		int columnSize = 8;
		// A mismatch in any byte jumps straight to the next 8-byte row, and the first full match
		// ends the search.
		nextKey:
		for(int i = 0; i < desTable.length / columnSize; i++){
			for(int j = 0; j < columnSize; j++){
				// The buffer must hold at least offset + 8 bytes. Table bytes past the last whole
				// 8-byte row are never compared.
				if(buffer[offset + j] != desTable[j + i * columnSize])
					continue nextKey;
			}
			match = true;
			break nextKey;
		}
		return match;
	}
}
