/*
 * Computes a 16-byte Poly1305 tag. init splits a 32-byte key into a clamped r and an s. update
 * sends each complete 16-byte block to processBlock and buffers any tail. mac flushes the tail,
 * adds s and writes the tag. Accumulator, buffer and scratch arrays persist across calls. init
 * must precede update and mac, and mac and verify reset the accumulator for the next message.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;

public final class Poly1305Mac extends BaseCipher implements MAC{
	private static final int BLOCK_SIZE = 16;
	private static final BigNumber prime = new BigNumber(ByteConverter.hexStringToByteArray("03fffffffffffffffffffffffffffffffb"));

	private byte[] blockBuffer = new byte[BLOCK_SIZE];
	private BigNumber accumulator = (BigNumber)BigNumber.ZERO.clone();
	private BigNumber rKey, sKey;
	private int bufferLength;
	private BigNumber tempNum = new BigNumber();
	/**
	 * One byte longer than a block so a full block still has room for the 0x01 marker at index 0.
	 */
	private byte[] tempBytes = new byte[BLOCK_SIZE+1];

	public Poly1305Mac(EngineParams engineParams) {
		super(engineParams);
	}

	/**
	 * Init with the 32-byte key.
	 * @param secretKey the key data.
	 */
	public void init(SecretKey secretKey) throws InvalidKeyException {
		byte[] keyBytes = secretKey.getKeyData();
		if ( keyBytes.length != 32 )
			throw new InvalidKeyException("Key is not a valid length");

		// Wipes any earlier key and partial message before the new key is loaded.
		clearSensitiveData();

		clamp(keyBytes);
		// Bytes 0-15, clamped, become r and bytes 16-31 become s. Each is reversed from
		// little-endian into tempBytes[1..16], above a zeroed byte 0.
		ByteConverter.copyReversed(keyBytes, 0, 16, tempBytes, 1);
		rKey = new BigNumber(tempBytes);
		ByteConverter.copyReversed(keyBytes, 16, 16, tempBytes, 1);
		sKey = new BigNumber(tempBytes);
		SensitiveDataClearer.clearBytes(tempBytes);
		SensitiveDataClearer.clearBytes(keyBytes);
	}

	/**
	 * Discard buffered data and restart the accumulator at zero.
	 */
	public void reset(AlgorithmParams iparams) {
		bufferLength = 0;
		SensitiveDataClearer.clear(accumulator);
		accumulator = (BigNumber)BigNumber.ZERO.clone();
	}

	public void update(byte[] data, int off, int len) {
		if ( 0 == len ) return;
		int processed = 0;
		if (bufferLength > 0) {
			// Example: with 10 bytes buffered and len 20, 6 bytes complete the block, which is
			// processed, and the other 14 are buffered. An exactly filled block is processed at
			// once, so the buffer never holds 16 bytes.
			if (bufferLength + len < BLOCK_SIZE) {
				System.arraycopy(data, off, blockBuffer, bufferLength, len);
				bufferLength += len;
				return;
			} else {
				int fillLength = BLOCK_SIZE - bufferLength;
				System.arraycopy(data, off, blockBuffer, bufferLength, fillLength);
				processBlock(blockBuffer, 0, BLOCK_SIZE);
				off += fillLength;
				len -= fillLength;
				bufferLength = 0;
			}
		}
		while ((processed < len) && ((len-processed) >= BLOCK_SIZE)) {
			processBlock(data, off+processed, BLOCK_SIZE);
			processed += BLOCK_SIZE;
		}
		if (processed < len) {
			int remainder = len-processed;
			System.arraycopy(data, processed+off, blockBuffer, bufferLength, remainder);
			bufferLength += remainder;
		}
	}

	public void clearSensitiveData() {
		SensitiveDataClearer.clearBytes(blockBuffer);
		SensitiveDataClearer.clear(accumulator);
		SensitiveDataClearer.clear(tempNum);
		SensitiveDataClearer.clear(rKey);
		SensitiveDataClearer.clear(sKey);
		SensitiveDataClearer.clearBytes(tempBytes);
		bufferLength = 0;
	}

	public int getMacLength() {
		return 16;
	}

	public int mac(byte[] output, int offset) {
		// Only a tail shorter than a block is flushed here. The last 16 bytes of accumulator + s
		// are then written reversed, in little-endian order.
		if (bufferLength > 0) {
			processBlock(blockBuffer, 0, bufferLength);
		}
		accumulator.add(sKey);
		byte[] result = accumulator.toFixedBytes(16);
		int returnLength = Math.min(result.length, 16);
		ByteConverter.copyReversed(result, result.length-returnLength, returnLength, output, offset);
		SensitiveDataClearer.clearBytes(result);
		reset(null);
		return returnLength;
	}

	public boolean verify(byte[] output, int offset, int length) {
		byte[] hmac = new byte[16];
		// Calling mac consumes and resets the running state, even when the check then fails for
		// lack of 16 bytes after offset.
		mac(hmac, 0);
		if (output.length - offset < hmac.length)
			return false;
		return ByteArrays.constantTimeEqualsRange(output, offset, length, hmac, 0, hmac.length);
	}

	public void init(SecretKey key, AlgorithmParams params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		init(key);
	}

	public String getAlg() {
		return "Poly1305";
	}

	@Override
	public Object clone() {
		// Gives the copy its own buffer, accumulator and scratch values, so the two instances do
		// not share running state.
		Poly1305Mac copy = (Poly1305Mac)super.clone();
		copy.blockBuffer = CloneUtil.cloneBytes(blockBuffer);
		copy.accumulator = (BigNumber)accumulator.clone();
		copy.tempNum = (BigNumber)tempNum.clone();
		copy.rKey = (BigNumber)CloneUtil.cloneObject(rKey);
		copy.sKey = (BigNumber)CloneUtil.cloneObject(sKey);
		copy.tempBytes = CloneUtil.cloneBytes(tempBytes);
		return copy;
	}

	/**
	 * These return the fields themselves, not copies.
	 */
	BigNumber getR() { return rKey; }

	BigNumber getS() { return sKey; }

	BigNumber getAccumulator() { return accumulator; }

	private void clamp(byte[] keyBytes) {
		// Clears the top four bits of bytes 3, 7, 11 and 15 and the low two bits of bytes 4, 8 and
		// 12 of r.
		keyBytes[3] &= 0x0f;
		keyBytes[7] &= 0x0f;
		keyBytes[11] &= 0x0f;
		keyBytes[15] &= 0x0f;
		keyBytes[4] &= 0xfc;
		keyBytes[8] &= 0xfc;
		keyBytes[12] &= 0xfc;
	}

	private void processBlock(byte[] data, int offset, int length) {
		// For an L-byte block, the reversed data fills tempBytes[17-L..16] and 0x01 goes at 16-L.
		// For L = 3 that is bytes 14-16 with the marker at 13, and bytes 0-12 stay zero because
		// tempBytes is cleared after every block. The accumulator becomes (acc + block) * r mod
		// prime.
		int blockSize = (length < BLOCK_SIZE) ? length : BLOCK_SIZE;
		ByteConverter.copyReversed(data, offset, length, tempBytes, 1+BLOCK_SIZE-blockSize);
		tempBytes[BLOCK_SIZE - blockSize] = 0x1;
		tempNum.setFromBytes(tempBytes, 0, tempBytes.length);
		accumulator.add(tempNum);
		accumulator.modMultiply(rKey, prime, accumulator);
		SensitiveDataClearer.clearBytes(tempBytes);
		SensitiveDataClearer.clear(tempNum);
	}
}
