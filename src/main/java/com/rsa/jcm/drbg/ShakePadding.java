/*
 * Works like Sha3Padding with a five-bit suffix. q reserves two extra bits, and suffix bits spill
 * into the next byte whenever fewer than five remain in the last partial byte.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

public class ShakePadding implements Padding {

    @Override
    public byte[] pad(byte[] message, int len, int r, int m) {
        if (m < 0) {
            throw new CryptoException("Parameter m should be a non-negative integer.");
        }
        int k = (m % 8) == 0 ? 0 : (8 - m % 8);

        // Pad array to right length
        int q = IntMath.mod(-(m + 4) - 2, r);
        // For m = 8 and r = 1344, q is 1330 and the result is 168 bytes.
        byte[] n = new byte[(m + q + 6) / 8];
        byte suffix = (byte) 0b011111;
        System.arraycopy(message, 0, n, 0, len);

        // Pad rest of last byte with suffix LSB-first
        if (k == 0) {
            n[len] = suffix;
        } else {
            n[len - 1] &= Sha3Padding.lowBitMask(m % 8);
            n[len - 1] |= (suffix << (8 - k));
            if (k < 5) {
                n[len] = (byte) (suffix >> k);
            }
        }
        n[n.length - 1] |= 0x80;

        return n;
    }

}
