/*
 * Wraps an entropy source so that each generateSeed call allocates an array of the requested
 * length. The EntropyBuffer fills that array, drawing on the wrapped source.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.EntropySource;

/**
 * An entropy source whose seed bytes come through an EntropyBuffer.
 */
final class PooledEntropySource implements EntropySource {
    private final EntropySource source;
    private final EntropyBuffer buffer;

    PooledEntropySource(EntropySource source, EntropyBuffer buffer) {
        this.source = source;
        this.buffer = buffer;
    }

    @Override
    public byte[] generateSeed(int length) {
        byte[] seed = new byte[length];
        buffer.nextBytes(source, seed, 0, length);
        return seed;
    }
}
