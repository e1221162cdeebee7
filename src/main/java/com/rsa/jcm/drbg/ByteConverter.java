package com.rsa.jcm.drbg;

/**
 * Class for converting to/from big-endian and little-endian notation/byte arrays.
 */
public class ByteConverter {

	public static final int BITS_PER_BYTE = 8;

	/**
	 * Convenience method for converting bytes to a list of unsigned 32-bit ints
	 * in order.
	 *
	 * @param bytes The bytes to be converted
	 * @return int[] array filled with unsigned bytes converted to int values
	 */
	public static int[] toUnsignedInts(byte[] bytes){
		int[] ubytes = new int[bytes.length];
		for(int i = 0; i < ubytes.length; i++){
			ubytes[i] = bytes[i] & 0xFF;
		}
		return ubytes;
	}

	/**
	 * Converts up to 4 big-endian bytes to an int
	 * @param data The bytes whose big-endian value should be interpreted
	 * @return the value of the up to 4 bytes interpreted as a big-endian int
	 */
	public static int toInt(byte[] data) {
		return bytesToInt(data, 0, data.length);
	}

	public static int bytesToInt(byte[] data, int offset, int len) {
		int val = 0;
		// Each step shifts the earlier bytes left, so with more than 4 bytes only the last 4
		// survive. For example, {0x01, 0x02} gives 258, and len 0 gives 0.
		for(int i = 0; i < len; i++) {
			val = (val << BITS_PER_BYTE) + (data[i+offset] & 0xff);
		}
		return val;
	}

	/**
	 * Converts up to 8 big-endian bytes to a long value
	 * @param data
	 * @return the long value
	 */
	public static long toLong(byte[] data) {
		return bytesToLong(data, 0, data.length);
	}

	public static long bytesToLong(byte[] data, int offset, int len) {
		long val = 0;
		for(int i = 0; i < len; i++) {
			// With more than 8 bytes, only the last 8 survive.
			val = (val << BITS_PER_BYTE) + (data[i+offset]&0xff);
		}
		return val;
	}

	/**
	 * Convert little-endian bytes into a long
	 * @param data
	 * @param offset
	 * @param len
	 * @return the long value
	 */
	public static long bytesToLongLE(byte[] data, int offset, int len) {
		long val = 0;
		// The walk runs from the highest index down, so data[offset] ends up as the low byte. For
		// example, {0x01, 0x02} gives 0x0201.
		for(int i = offset + len - 1; i >= offset; i--) {
			val = (val << BITS_PER_BYTE) + (data[i]&0xff);
		}
		return val;
	}

	/**
	 * Convert 8 little-endian bytes into a long, note you must provide 8 bytes
	 * @param data
	 * @param offset
	 */
	public static long readLong(byte[] data, int offset) {
		// The top byte needs no mask because its sign extension is shifted out by 56. The other
		// bytes are masked so that sign extension cannot set high bits.
		return (((long) (data[offset+(8-1)])<<(8*7))
			 + (((long) ((data[offset+(8-2)])&0xff))<<(8*6))
			 + (((long) ((data[offset+(8-3)])&0xff))<<(8*5))
			 + (((long) ((data[offset+(8-4)])&0xff))<<(8*4))
			 + (((long) ((data[offset+(8-5)])&0xff))<<(8*3))
			 + (((long) ((data[offset+(8-6)])&0xff))<<(8*2))
			 + (((long) ((data[offset+(8-7)])&0xff))<<(8*1))
			 + ((data[offset+(8-8)])&0xFF));
	}

	/**
	 * Convert 4 little-endian bytes into a int, note you must provide at least 4 bytes
	 * @param data
	 * @param offset
	 * @return the int value
	 */
	public static int readInt(byte[] data, int offset) {
		// The top byte is unmasked for the same reason: the shift by 24 pushes its sign bits out.
		return (((data[offset+(4-1)]) << 8*3)
			+ (((data[offset+(4-2)])&0xff) << (8*2))
			+ (((data[offset+(4-3)])&0xff) << 8)
			+ (((data[offset+(4-4)])&0xff)));
	}

	public static byte[] intToBytes(int input){
		return new byte[] {
			(byte)(input >>> 24),
			(byte)((input >> 16) & 0xFF),
			(byte)((input >> 8) & 0xFF),
			(byte)(input & 0xFF)
		};
	}

	/**
	 * Convert the int input into big-endian bytes and place them into data, beginning at offset.
	 * @param value
	 * @param data
	 * @param offset
	 */
	public static void writeInt(int value, byte[] data, int offset) {
		data[offset + 3] = (byte) value;
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 1] = (byte) (value >> 16);
		data[offset] = (byte) (value >> 24);
	}

	/**
	 * Write value to data in big-endian order, of the specified byte length,
	 * starting at offset
	 *
	 * @param value The value to write
	 * @param data The destination array
	 * @param offset The index offset
	 * @param len The number of bytes to write
	 */
	public static void writeIntBE(int value, byte[]data, int offset, int len){
		for(int i = 0, shift = 0; i < len; i++, shift += BITS_PER_BYTE){
			// Bytes are filled from the end backwards, low-order first. With len below 4, the high
			// bytes of value are dropped.
			data[offset+len-1-i] = (byte)(value >> shift);
		}
	}

	/**
	 * Convert a long into 8 bytes, big-endian
	 * @param input
	 * @return the 8 bytes
	 */
	public static byte[] longToBytes(long input) {
		byte[] result = new byte[8];
		result[0] = (byte)(input>>>56);
		result[1] = (byte)((input>>48)&0xFF);
		result[2] = (byte)((input>>40)&0xFF);
		result[3] = (byte)((input>>32)&0xFF);
		result[4] = (byte)((input>>24)&0xFF);
		result[5] = (byte)((input>>16)&0xFF);
		result[6] = (byte)((input>>8)&0xFF);
		result[7] = (byte)(input&0xFF);
		return result;
	}

	/**
	 * Convert a long into 8 bytes in data beggining at offset, big-endian
	 * @param value
	 * @param data
	 * @param i
	 */
	public static void writeLong(long value, byte[] data, int i) {
		data[i+7] = (byte) (value);
		data[i+6] = (byte) (value >> 8);
		data[i+5] = (byte) (value >> 16);
		data[i+4] = (byte) (value >> 24);
		data[i+3] = (byte) (value >> 32);
		data[i+2] = (byte) (value >> 40);
		data[i+1] = (byte) (value >> 48);
		data[i+0] = (byte) (value >> 56);
	}


	/**
	 * Convert a long into 8 little-endian bytes in data beggining at offset
	 * @param value
	 * @param data
	 * @param i
	 */
	public static void writeLongLE(long value, byte[] data, int i) {
		data[i+0] = (byte) (value);
		data[i+1] = (byte) (value >> 8);
		data[i+2] = (byte) (value >> 16);
		data[i+3] = (byte) (value >> 24);
		data[i+4] = (byte) (value >> 32);
		data[i+5] = (byte) (value >> 40);
		data[i+6] = (byte) (value >> 48);
		data[i+7] = (byte) (value >> 56);
	}

	/**
	 * Convert a long into n bytes in data beggining at offset, in little-endian order.
	 * @param value
	 * @param data
	 * @param i
	 * @param len
	 */
	public static void writeLongLEN(long value, byte[] data, int i, int len) {
		for(int x=0; x<len; x++)
			data[i+x] = (byte) (value>>(x*8));
	}

	/**
	 * Convert an int into 4 little-endian bytes in data beggining at offset
	 * @param value
	 * @param data
	 * @param i
	 */
	public static void writeIntLE(int value, byte[] data, int i) {
		writeLongLEN(value, data, i, 4);
	}

	/**
	 * Converts a string of hex into a byte array.
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		// Null, empty and odd-length strings all give null. A non-hex pair makes Integer.parseInt
		// throw NumberFormatException, and for example "ff" parses to 255, stored as -1.
		if(hexString == null || hexString.isEmpty()){
			return null;
		}
		byte[] buffer = null;
		if(hexString.length()%2==0) {
			int bufferSize = hexString.length()/2;
			buffer = new byte[bufferSize];
			for(int i = 0;i<bufferSize;i++) {
				String bs = hexString.substring(i*2, (i*2)+2);
				buffer[i] = (byte) Integer.parseInt(bs,16);
			}
		}
		return buffer;
	}

	/**
	 * Write some bytes in hex instead of base10.
	 */
	public static String toHex(byte[] bytes) {
		if(bytes == null) {
			return "null";
		}
		StringBuffer result = new StringBuffer();
		int counter = bytes.length;

		for(int i = 0; counter > 0; counter--, i++) {
			String s = Integer.toHexString(bytes[i] & 0xFF);
			// Single-digit values get a leading zero so that every byte takes two characters, for
			// example 0x0A becomes "0a".
			if(s.length() == 1){
				result = result.append("0");
			}
			result = result.append(s);
		}

		return result.toString();
	}

	public static short readShort(byte[] data, int offset, int len) {
		int val = 0;
		for(int i = 0; i < len; i++) {
			val = (val << BITS_PER_BYTE) + (data[i+offset] & 0xff);
		}
		// The cast keeps only the last 16 bits read.
		return (short) val;

	}

	/**
	 * Convert an int into 2 big-endian bytes in data beginning at offset
	 * @param value
	 * @param data
	 * @param offset
	 */
	public static void writeShort(int value, byte[] data, int offset) {
		data[offset] = (byte)((value >>> 8) & 0xFF);
		data[offset+1] = (byte)(value & 0xFF);
	}

	/**
	 * Reverse the given bytes and return them in a new array
	 *
	 * @param bytes The bytes
	 * @return a new array containing a copy of the values with order reversed
	 */
	public static byte[] reversed(byte[] bytes){
		byte[] result = new byte[bytes.length];
		copyReversed(bytes, 0, bytes.length, result, 0);
		return result;
	}

	/**
	 * Copy the values from the input array to the location specified in the destination array,
	 * ordered such that the last byte in ba1 becomes the first byte in the result;
	 * specifically, <code>result[resultOffset + i] = ba1[ba1Offset + len - 1 - i]</code> for
	 * <code>i = 0</code> through <code>len - 1</code>
	 * @param ba1 The first byte array
	 * @param ba1Offset The index offset in array a1
	 * @param len The number of values to copy
	 * @param result The byte array in which to place the reversed values
	 * @param resultOffset The index offset at which to begin placing values in the result
	 */
	public static void copyReversed(byte[] ba1, int ba1Offset, int len, byte[] result, int resultOffset){
		for(int i = len; i > 0; i--){
			// As i counts down, the first result slot gets the last source byte. For example, with
			// len 3, result[resultOffset] = ba1[ba1Offset + 2].
			result[len + resultOffset - i] = ba1[
			i - 1 + ba1Offset];
		}
	}

	/**
	 * Reverse the order of the given range within the given array
	 *
	 * @param bytes The byte array
	 * @param start The inclusive index at which to begin the reversal
	 * @param end The exclusive index at which to end the reversal
	 */
	public static void reverseInPlace(byte[] bytes, int start, int end){
		// The loop stops when the indices meet or cross, so the middle byte of an odd range stays
		// put. An empty or one-byte range is left unchanged.
		for(int i = start, j = end - 1; j > i; i++, j--){
			byte t = bytes[j];
			bytes[j] = bytes[i];
			bytes[i] = t;
		}
	}
}
