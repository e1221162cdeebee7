/*
 * Feeds a sponge one rate-sized block at a time. Each full block is XORed into the first rateBytes
 * of state and then passed to permutation.absorb, and leftover bytes wait in pending. finishBits
 * pads what is pending with the padding rule, absorbs the padded blocks, returns a copy of the
 * whole state and then wipes state and pending. So the expected order is any number of absorb
 * calls followed by one finish, after which the buffer is empty again.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.util.Arrays;

final class SpongeBuffer
implements JCMCloneable,
SensitiveData {
    private final Permutation permutation;
    private final Padding paddingRule;
    private final int widthBits;
    private final int rateBytes;
    private final int rateBits;
    private byte[] state;
    private byte[] pending;
    private int pendingLength;

    SpongeBuffer(int widthBits, int rateBytes, Permutation permutation, Padding padding) {
        this.widthBits = widthBits;
        this.rateBytes = rateBytes;
        this.permutation = permutation;
        this.paddingRule = padding;
        this.rateBits = rateBytes * 8;
        this.state = new byte[this.widthBits / 8];
        this.pending = new byte[this.rateBytes];
    }

    @Override
    public void clearSensitiveData() {
        this.reset();
    }

    void reset() {
        SensitiveDataClearer.clearBytes(this.state);
        SensitiveDataClearer.clearBytes(this.pending);
        this.pendingLength = 0;
    }

    void absorb(byte[] input, int off, int len) {
        int end = off + len;
        // Tops up any partial block first. If that uses all the input, the remaining bytes stay
        // pending and nothing else is done.
        int pos = off + this.fillPending(input, off, len);
        if (pos == end) {
            return;
        }
        // Reaching this point means pending is empty, so whole blocks are absorbed straight from
        // the input. For example, with rateBytes 136, 100 bytes pending and 200 new bytes: 36
        // complete the pending block, 136 are absorbed directly, and 28 go to pending.
        while (pos <= end - this.rateBytes) {
            this.absorbBlock(input, pos);
            pos += this.rateBytes;
        }
        // Pending is empty here, so the tail is copied to its start.
        this.pendingLength = end - pos;
        System.arraycopy(input, pos, this.pending, 0, this.pendingLength);
    }

    byte[] finish() {
        // Passes the pending length in bits, so 5 pending bytes give 40.
        return this.finishBits(this.pendingLength * 8);
    }

    byte[] finishBits(int lastBits) {
        byte[] padded = null;
        try {
            // The bit count is reduced modulo the rate so the padding rule sees only the bits in
            // the final partial block. The padded result is a whole number of blocks.
            padded = this.paddingRule.pad(this.pending, this.pendingLength, this.rateBits, lastBits % this.rateBits);
            int blocks = padded.length / this.rateBytes;
            for (int i = 0; i < blocks; ++i) {
                this.absorbBlock(padded, i * this.rateBytes);
            }
            return Arrays.copyOf(this.state, this.state.length);
        }
        finally {
            // Runs even if padding or absorbing throws, so the padded copy and the sponge state
            // are always wiped after a finish.
            SensitiveDataClearer.clearBytes(padded);
            this.clearSensitiveData();
        }
    }

    // tops up a partially filled block first; returns how many input bytes it took
    private int fillPending(byte[] input, int off, int len) {
        if (this.pendingLength > 0) {
            // Takes only what completes the block, or all the input if there is less; a full block
            // is absorbed at once and pending is emptied.
            int count = Math.min(this.rateBytes - this.pendingLength, len);
            System.arraycopy(input, off, this.pending, this.pendingLength, count);
            this.pendingLength += count;
            if (this.pendingLength == this.pending.length) {
                this.absorbBlock(this.pending, 0);
                this.pendingLength = 0;
            }
            return count;
        }
        return 0;
    }

    private void absorbBlock(byte[] block, int off) {
        this.xorIntoState(block, off);
        this.permutation.absorb(this.state);
    }

    private void xorIntoState(byte[] block, int off) {
        // Only the first rateBytes of state are XORed with input; the remaining capacity bytes
        // change only through the permutation.
        for (int i = 0; i < this.rateBytes; ++i) {
            this.state[i] ^= block[off + i];
        }
    }

    public Object clone() {
        try {
            SpongeBuffer spongeBuffer = (SpongeBuffer)super.clone();
            spongeBuffer.pending = CloneUtil.cloneBytes(this.pending);
            spongeBuffer.state = CloneUtil.cloneBytes(this.state);
            return spongeBuffer;
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            // Turns the checked exception from Object.clone into the library's unchecked
            // CryptoException.
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
