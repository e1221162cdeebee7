package com.rsa.jcm.drbg;

import java.util.Arrays;

/**
 * Class containing misc. convenience methods for byte arrays.
 */
public class ByteArrays {

	/**
	 * Do a constant time equals on the two byte arrays
	 * @param message1
	 * @param message2
	 * @return true if Arrays.equals(message1, message2)
	 */
	public static boolean constantTimeEquals(byte[] message1, byte[] message2) {
		int result = 0;
		// Two nulls count as equal, and one null against an array counts as unequal.
		if(message1 == null || message2 == null) {
			return message1 == null && message2 == null;
		}
		if(message1.length !=message2.length) {
			return false;
		}
		// Every byte is visited and differences are ORed together, so the running time does not
		// depend on where the first mismatch lies.
		for(int i = 0; i < message1.length; i++)
			result |= (message1[i] ^ message2[i]);
		return result == 0;
	}

	/**
	 * Do a constant time range equals on the two byte arrays
	 * @param message1
	 * @param message2
	 * @return true if length1 == length2 and both ranges hold the same bytes
	 */
	public static boolean constantTimeEqualsRange(byte[] message1, int offset1, int length1,
			byte[] message2, int offset2, int length2) {
		int result = 0;
		// Two nulls count as equal, whatever the offsets and lengths say.
		if(message1 == null || message2 == null) {
			return message1 == null && message2 == null;
		}
		if(length1 != length2)
			return false;
		// Both ranges must lie inside their arrays. Only a length mismatch returns before the
		// loop.
		for(int i = 0; i < length1; i++) {
			result |= (message1[i + offset1] ^ message2[i + offset2]);
		}
		return (result == 0);
	}

	/**
	 * Do a range equals on the two byte arrays
	 * @param message1 array containing first byte array
	 * @param offset1 index of beginning of first byte array
	 * @param length1 length of first byte array
	 * @param message2 array containing two byte array
	 * @param offset2 index of beginning of second byte array
	 * @param length2 length of second byte array
	 * @return true if length1 == length2 and message1[offset1] == message[offset2] ...
	 */
	public static boolean equalsRange(byte[] message1, int offset1, int length1, byte[] message2, int offset2, int length2) {
		if(message1 == null || message2 == null) {
			return message1 == null && message2 == null;
		}
		if(length1 != length2)
			return false;

		for(int i = 0; i < length1; i++)
			if(message1[i + offset1] != message2[i + offset2])
				return false;
		return true;
	}

	/**
	 * Return a new byte array containing the specified lengths of the given
	 * byte arrays, in order
	 *
	 * @param arrays The byte arrays to concat
	 * @param lengths The amount of each byte array to include in the result
	 * @return a new byte array containing the amounts of each input array,
	 * concatenated together in order
	 */
	public static byte[] concatParts(byte[][] arrays, int[] lengths){
		if(arrays == null || lengths == null){
			return null;
		}

		int totalLength = 0;
		// lengths is read as one entry per array, and each arrays[i] must hold at least lengths[i]
		// bytes.
		for(int i = 0; i < lengths.length; i++){
			totalLength += lengths[i];
		}

		byte[] result = new byte[totalLength];
		int offset = 0;
		for(int i = 0; i < arrays.length; i++){
			// Skipping zero lengths lets a null entry pass without being touched, which concat
			// relies on.
			if(lengths[i] == 0){
				continue;
			}
			System.arraycopy(arrays[i], 0, result, offset, lengths[i]);
			offset += lengths[i];
		}

		return result;
	}

	/**
	 * Returns a new array containing all values from all the input arrays
	 *
	 * @param args The arrays to concat
	 * @return a new array containing all values from all the arrays in
	 * the same order as the input arrays (null entries are skipped), or null if args is null
	 */
	public static byte[] concat(byte[]... args){
		if(args == null){
			return null;
		}
		int[] lengths = new int[args.length];
		for(int i = 0; i < args.length; i++){
			// A null entry keeps length 0, so concatParts skips it instead of copying from it.
			if(args[i] == null){
				continue;
			}
			lengths[i] = args[i].length;
		}

		return concatParts(args, lengths);
	}

	/**
	 * Appends the values starting at the specified offset to the byte array
	 *
	 * @param existing The existing array, or null
	 * @param append The array containing the values to be appended
	 * @param offset The index offset at which to start appending
	 * @param len The total number of bytes to append
	 * @param clear Whether the existing array should be cleared
	 * before being discarded
	 * @return a new array with the special concatenation
	 */
	public static byte[] appendRange(
			byte[] existing,
			byte[] append,
			int offset,
			int len,
			boolean clear){
		// A null append returns existing itself, not a copy.
		if(append == null){
			return existing;
		}

		byte[] result;
		if(existing == null){
			result = Arrays.copyOfRange(append, offset, offset + len);
		}
		else{
			result = Arrays.copyOf(existing, existing.length + len);
			System.arraycopy(append, offset, result, existing.length, len);

			// The old array is wiped only after its bytes have been copied into result.
			if(clear){
				SensitiveDataClearer.clearBytes(existing);
			}
		}

		return result;
	}

	/**
	 * Increments the input byte array, wrapping if the array is filled with 0xFFs
	 *
	 * @param bytes The bytes to increment
	 * @return a new array containing bytes incremented by 1.
	 */
	public static byte[] increment(byte[] bytes){
		if(bytes == null || bytes.length == 0){
			return new byte[]{ 1 };
		}
		else{
			byte[] result = Arrays.copyOf(bytes, bytes.length);
			// The carry ripples from the last byte and stops at the first byte that is not 0 after
			// adding 1. For example, {0x01, 0xFF} becomes {0x02, 0x00}, and all 0xFF wraps to all
			// zeros.
			for(int i = result.length - 1; i >= 0; i--){
				result[i]++;
				if(result[i] != 0){
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Add two BigEndian values together, and stuff them into an array of resultLen size.
	 * @param op0 first operand, at least resultLen bytes
	 * @param resultLen length of the result
	 * @param op1 second operand
	 * @param op1Len number of bytes of op1 to add
	 * @return the sum, truncated to resultLen bytes
	 */
	public static byte[] addBigEndian(byte[] op0, int resultLen, byte[] op1,
			int op1Len) {
		int carry = 0;
		byte[] result = new byte[resultLen];
		int i0, i1;
		// The last bytes of op0, op1 and result are aligned. If op1Len exceeds resultLen, the
		// extra high bytes of op1 are ignored.
		for(i0 = resultLen - 1, i1 = op1Len - 1; ((i1 >= 0) && (i0 >= 0)); i0--, i1--) {
			carry += (op0[i0] & 0xff) + (op1[i1] & 0xff);
			result[i0] = (byte) carry;
			carry >>>= 8;
		}
		// The carry moves on into higher op0 bytes, and a carry out of the top byte is dropped.
		// For example, {0x00, 0xFF} + {0x01} gives {0x01, 0x00}.
		while(carry > 0 && i0 >= 0) {
			carry += (op0[i0] & 0xff);
			result[i0] = ((byte) carry);
			carry >>>= 8;
			i0--;
		}
		// i0 + 1 is the count of leading op0 bytes that no addition touched, and they are copied
		// unchanged.
		System.arraycopy(op0, 0, result, 0, i0 + 1);
		return result;
	}

	/**
	 * XOR the two arrays up to the specified minimum length
	 * @param array1
	 * @param array2
	 * @param minLength
	 * @return a copy of array1 with its leading bytes XORed with array2
	 */
	public static byte[] xorPrefix(byte[] array1, byte[] array2, int minLength) {
		byte[] result;
		int array1Len;
		int array2Len;

		array1Len = array1.length;
		array2Len = array2.length;
		result = new byte[array1Len];
		System.arraycopy(array1, 0, result, 0, array1Len);
		// Only the shortest of the three lengths is XORed. The rest of array1 is copied unchanged,
		// and any further bytes of array2 are ignored.
		int length = Math.min(array2Len, Math.min(array1Len, minLength));
		for(int i = 0; i < length; i++)
			result[i] = (byte) (array1[i] ^ array2[i]);
		return result;
	}

	/**
	* Create an increasing-value byte array.
	* Creates an array of the specified length, filled with bytes starting from 0x00,0x01, ..., 0xFF, 0x00, etc.
	* @param length
	* @return the new array
	*/
	public static byte[] sequentialBytes(int length) {
		byte[] result = new byte[length];
		for(int i = 0; i < result.length; i++) {
			// The cast keeps the low 8 bits, so the values wrap every 256 bytes.
			result[i] = ((byte) i);
		}
		return result;
	}

	/**
	 * Append the specified number of 0 byte values to the array
	 * @param source
	 * @param numZeros
	 * @return a new array holding source followed by numZeros zero bytes
	 */
	public static byte[] appendZeros(byte[] source, int numZeros) {
		byte[] zeros = new byte[numZeros];
		return concat(source, zeros);
	}

	/**
	 * Returns the first length bytes of data in a new array
	 * @param data
	 * @param length
	 * @return the new array
	 */
	public static byte[] leftOf(byte[] data, int length) {
		return Arrays.copyOfRange(data, 0, length);
	}


	/**
	 * Performs mod 8 bits to bytes conversion, (e.g. prefixBits(data, 20) will return 3 bytes)
	 * @param data
	 * @param numBits
	 * @return the leading bytes covering numBits bits
	 */
	public static byte[] prefixBits(byte[] data, int numBits) {
		// This rounds up to whole bytes, for example (20 + 7) / 8 = 3.
		return leftOf(data, (numBits + 7) / 8);
	}

	/**
	 * Returns the suffixLength rightmost bytes of data in a new array
	 * @param data
	 * @param suffixLength
	 * @return the new array
	 */
	public static byte[] suffix(byte[] data, int suffixLength) {
		return Arrays.copyOfRange(data, data.length - suffixLength, data.length);
	}

	/**
	 * @return true if all bytes in data are zero, false otherwise
	 */
	public static boolean isZero(byte[] data) {
		byte result = 0;
		// All bytes are ORed without returning early. An empty array gives true.
		for(int i = 0; i < data.length; i++)
			result = ((byte) (result | data[i]));
		if(result == 0)
			return true;
		else
			return false;
	}

}
