/*
 * Applies the final-block step of CMAC to a message buffer. getPadLength picks the pad size. pad
 * writes the 0x80 marker and zeros, then XORs one of two caller-supplied subkeys into the block at
 * start. setSubkeys must run before pad, or xorBlock dereferences a null array.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;

/**
 * PaddingScheme that implements the CMAC padding algorithm.
 * <p>
 */
public final class CmacPadding implements PaddingScheme {

    public CmacPadding() {
    }

    @Override
    public int getPadLength(int msgLength, int blockSize) {
        if (msgLength < 0) return -1;
        if (blockSize == 1) return 0;
        int length = blockSize - msgLength % blockSize;
        if (msgLength == blockSize) {
            length = 0;
        }
        return length;
    }

    @Override
    public int pad(byte[] buffer, int start, int length, int blockSize, SecureRandom rand) throws BadPaddingException {
        int paddingLength = getPadLength(length, blockSize);
        int offset = start + length;
        // Marks the message end with 0x80 and zeroes the rest of the padding; a complete block
        // gets none.
        if (paddingLength > 0) {
            buffer[offset] = (byte)0x80;
            Arrays.fill(buffer, offset + 1, offset + paddingLength, (byte)0);
        }
        // With no padding the block is XORed with subkey1, and a padded block with subkey2. The
        // XOR runs over each subkey byte, so buffer needs sub.length bytes from start.
        if (paddingLength == 0) {
            xorBlock(buffer, start, subkey1);
        } else {
            xorBlock(buffer, start, subkey2);
        }
        return paddingLength;
    }

    private byte[] subkey1, subkey2;

    /**
     * Keeps the caller's arrays as given, so later changes to them alter what pad XORs in.
     */
    public void setSubkeys(byte[] subkey1, byte[] subkey2) {
        this.subkey1 = subkey1;
        this.subkey2 = subkey2;
    }

    private void xorBlock(byte[] b, int offset, byte[] sub) {
        for(int i = 0; i < sub.length; i++) {
            b[i+offset] ^= sub[i];
        }
    }

    @Override
    public int unpad(byte[] buffer, int offset, int length) throws BadPaddingException {
        return -1;
    }

    @Override
    public String getAlg() {
        return "CMAC";
    }

    @Override
    public Object clone() {
        try{
            // Object.clone is shallow, so the copy shares the subkey arrays.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }   
}
