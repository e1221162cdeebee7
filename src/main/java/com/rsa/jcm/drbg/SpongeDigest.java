/*
 * Wraps a SpongeBuffer over a 1600-bit state whose rate is 1600 minus capacity, e.g. capacity 512
 * gives 1088 bits or 136 bytes. Input goes through absorb, and squeeze or absorbAndSqueeze finish
 * the buffer and copy out the digest. Outputs longer than one rate block are stretched by
 * permuting the finished block again. The Permutation given to the buffer is also used directly by
 * copyOut.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalDigestSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

public final class SpongeDigest implements JCMCloneable, SensitiveData {
    static final int STATE_BITS = 1600;
    private final int rateBits;
    private final int rateBytes;
    private SpongeBuffer sponge;
    private Permutation permutation;

    SpongeDigest(final Permutation permutation, final Padding padding, final int capacity) {
        this.rateBits = STATE_BITS - capacity;
        if (this.rateBits < 1) {
            throw new InvalidAlgorithmParameterException("Capacity should not be greater than "
                    + STATE_BITS);
        } else if (capacity % 8 != 0) {
            throw new InvalidAlgorithmParameterException("c must be divisible by 8.");
        }
        this.rateBytes = this.rateBits / 8;
        this.permutation = permutation;
        this.sponge = new SpongeBuffer(STATE_BITS, this.rateBytes, permutation, padding);
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearAll(this.sponge, this.permutation);
    }

    void absorbAndSqueeze(final byte[] out, final byte[] message, final int mb, final int outb) {
        // mb and outb are bit counts rounded up to bytes, while finishBits gets the exact bit
        // count.
        this.sponge.absorb(message, 0, (mb  + 7) / 8);
        final byte[] digest = this.sponge.finishBits(mb);
        this.copyOut(out, digest, 0, (outb + 7) / 8);
    }

    void reset() {
        this.sponge.reset();
    }

    void absorb(final byte[] input, final int offset, final int length) {
        this.sponge.absorb(input, offset, length);
    }

    void squeeze(final byte[] output, final int offset, final int length) {
        // Bad lengths are rejected before finish runs, so a failed call leaves the sponge
        // unfinished.
        if (length <= 0) {
            throw new IllegalDigestSizeException("The output length must be a positive number");
        } else if (output.length-offset < length) {
            throw new IllegalDigestSizeException("Insufficient space in the output buffer to "
                    + "store the digest " + output.length
                    + ":" + length);
        }
        final byte[] result = this.sponge.finish();
        // Copy the result to the output buffer
        this.copyOut(output, result, offset, length);
    }

    private void copyOut(final byte[] out, final byte[] block, final int offset, final int o) {
        // For o = 300 and a 168-byte rate, 168 bytes are copied, one permutation supplies the
        // remaining 132, and the loop stops at i = 336. permutation.absorb rewrites block in
        // place; with KeccakPermutation it accepts only 200 bytes, so block must be the full
        // state.
        if (o <= this.rateBytes) {
            System.arraycopy(block, 0, out, offset, o);
        } else {
            // Output length is greater than rate blocksize -- need to repeat
            System.arraycopy(block, 0, out, offset, this.rateBytes);
            int i = this.rateBytes;
            int n;
            while ((n = o - i) > 0) {
                // Call the permutation to increase the state and then extract data from it
                this.permutation.absorb(block);
                System.arraycopy(block, 0, out, offset + i, n > this.rateBytes ? this.rateBytes : n);
                i += this.rateBytes;
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // super.clone shares every field and only the sponge is replaced by a clone, so the
            // copy keeps the original's Permutation object.
            final SpongeDigest copy = (SpongeDigest) super.clone();
            copy.sponge = (SpongeBuffer) CloneUtil.cloneObject(sponge);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
