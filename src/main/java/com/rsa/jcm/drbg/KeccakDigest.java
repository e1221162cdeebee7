/*
 * Adapts a sponge to the digest interface. The constructor builds a SpongeDigest over a
 * KeccakPermutation of SpongeDigest.STATE_BITS with the caller's padding and capacity. After that,
 * update absorbs into it, digest squeezes out the requested number of bytes, and reset,
 * clearSensitiveData and clone all act on that one sponge. The capacity fixes the block size;
 * subclasses fix the digest size.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.IllegalDigestSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

public abstract class KeccakDigest
extends ExtendableDigest {
    protected SpongeDigest sponge;
    private int capacity;

    public KeccakDigest(EngineParams engineParams, int capacity, Padding padding) {
        super(engineParams);
        // A missing padding rule is refused before the sponge is built, so no instance exists
        // without one.
        if (padding == null) {
            throw new InvalidAlgorithmParameterException("KeccakPaddingRule instance must be provided.");
        }
        this.capacity = capacity;
        this.sponge = new SpongeDigest(new KeccakPermutation(SpongeDigest.STATE_BITS), padding,
                this.capacity);
    }

    @Override
    public int getBlockSize() {
        // Block size is the rate in bytes: the state bits not held back as capacity. For example,
        // a 1600-bit state with capacity 512 gives (1600 - 512) / 8 = 136.
        return (SpongeDigest.STATE_BITS - this.capacity) / 8;
    }

    @Override
    public abstract int getDigestSize();

    @Override
    public void reset() {
        this.sponge.reset();
    }

    @Override
    public void update(byte[] input, int off, int len) {
        this.sponge.absorb(input, off, len);
    }

    @Override
    public int digest(byte[] output, int off, int len) {
        // Both checks run before squeezing, so a zero length or a short buffer fails with nothing
        // written.
        if (len < 1) {
            throw new IllegalDigestSizeException("The number of bytes must be greater than 0");
        }
        if (output == null || output.length - off < len) {
            throw new IllegalDigestSizeException("Insufficient space in the output buffer to store the digest");
        }
        this.sponge.squeeze(output, off, len);
        return len;
    }

    public void clearSensitiveData() {
        this.sponge.clearSensitiveData();
    }

    public Object clone() {
        KeccakDigest keccakDigest = (KeccakDigest)super.clone();
        // The copy gets a clone of the sponge in place of the shared reference, so squeezing one
        // digest does not advance the other.
        keccakDigest.sponge = (SpongeDigest)this.sponge.clone();
        return keccakDigest;
    }
}
