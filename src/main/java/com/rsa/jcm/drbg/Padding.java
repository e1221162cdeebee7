package com.rsa.jcm.drbg;

/**
 * A sponge padding rule.
 */
public interface Padding {
    /**
     * Pads the last len bytes of a message holding m bits to whole r-bit blocks.
     *
     * @return the padded bytes
     */
    byte[] pad(byte[] message, int len, int r, int m);
}
