/*
 * Pads an m-bit message for a sponge of rate r bits: SUFFIX's low bits follow the message bit by
 * bit, zeros fill up, and the top bit of the last byte is set.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

public class Sha3Padding implements Padding {
    private static final byte SUFFIX = (byte) 0b0110;

    @Override
    public byte[] pad(byte[] message, int len, int r, int m) {
        if (m < 0) {
            throw new CryptoException("Parameter m should be a non-negative integer.");
        }
        int k = (m % 8) == 0 ? 0 : (8 - m % 8);

        // Pad array to right length
        int q = IntMath.mod(-(m + 2) - 2, r);
        // For m = 8 and r = 1088, q is 1076 and the result is 136 bytes, one rate block, with
        // SUFFIX in byte 1 and 0x80 OR-ed into byte 135.
        byte[] n = new byte[(m + q + 4) / 8];
        System.arraycopy(message, 0, n, 0, len);

        // Pad rest of last byte with suffix LSB-first
        if (k == 0) {
            n[len] = SUFFIX;
        } else {
            n[len - 1] &= lowBitMask(m % 8);
            n[len - 1] |= (SUFFIX << (8 - k));
            if (k < 3) {
                n[len] = (byte) (SUFFIX >> k);
            }
        }
        n[n.length - 1] |= 0x80;

        return n;
    }

    static byte lowBitMask(int m) {
        int mask = 1;
        for (int i = 2; i <= m; i++) {
            mask = (mask << 1) + 1;
        }
        return (byte) mask;
    }

}
