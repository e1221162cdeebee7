/*
 * Runs a Keccak-f permutation at width 1600: 25 lanes of 64 bits and 24 rounds, each applying
 * theta, rhoPi, chi and iota in that order to the lane array. absorb takes a 200-byte block, loads
 * it into the lanes, runs the rounds and writes the result back into the same array, so the
 * caller's byte array carries the state between calls. The lane array is wiped after every
 * permutation, even when a round throws, so nothing persists in this object.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

public final class KeccakPermutation implements Permutation {
    /**
     * Lane (x, y) lives at index x + 5y, e.g. index 7 is column 2, row 1.
     */
    static final int STATE_LANES = 5 * 5;
    /**
     * One constant per round, indexed by iota; there are exactly 24, matching rounds.
     */
    private static final long[] ROUND_CONSTANTS = { 1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L,
                                                    2147483649L, -9223372034707259263L, -9223372036854743031L, 138L,
                                                    136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L,
                                                    -9223372036854742903L, -9223372036854743037L, -9223372036854743038L,
                                                    -9223372036854775680L, 32778L, -9223372034707292150L,
                                                    -9223372034707259263L, -9223372036854742912L, 2147483649L,
                                                    -9223372034707259384L };
    int width;
    int rounds;
    long[] state;

    KeccakPermutation(final int width) {
        this.state = new long[STATE_LANES];
        // Only width 1600 is accepted, which fixes 24 rounds and 200-byte blocks.
        if (width != 1600) {
            throw new InvalidAlgorithmParameterException("Width(b) is out of range.");
        } else {
            this.width = width;
            this.rounds = 24;
        }
    }

    @Override
    public void absorb(final byte[] block) {
        // width/8 is 200 bytes; any other length is rejected before state is touched.
        if (block.length != this.width / 8) {
            throw new IllegalBlockSizeException("Input message block size is out of range.");
        }
        this.permute(block, this.rounds);
    }

    void permute(final byte[] message, final int rounds) {
        this.loadState(message);
        try {
            for (int i = 0; i < rounds; ++i) {
                this.round(i);
            }
            this.storeState(message);
        } finally {
            SensitiveDataClearer.clearLongs(this.state);

        }
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearLongs(this.state);
    }

    /**
     * Each lane takes eight consecutive bytes, so 25 lanes consume the first 200 bytes.
     */
    void loadState(final byte[] message) {
        int i = 0;
        for (int s = 0; s < this.state.length; ++s) {
            this.state[s] = ByteConverter.readLong(message, i);
            i += 8;
        }
    }

    void storeState(final byte[] message) {
        int i = 0;
        for (int s = 0; s < this.state.length; ++s) {
            // Lanes are written back at the same eight-byte offsets they were read from.
            ByteConverter.writeLongLE(this.state[s], message, i);
            i += 8;
        }
    }

    KeccakPermutation round(final int i) {
        return this.theta().rhoPi().chi().iota(i);
    }

    KeccakPermutation theta() {
        // Column parities: colX XORs the five lanes that share column X.
        final long col0 = this.state[0] ^ this.state[5] ^ this.state[10] ^ this.state[15] ^ this.state[20];
        final long col1 = this.state[1] ^ this.state[6] ^ this.state[11] ^ this.state[16] ^ this.state[21];
        final long col2 = this.state[2] ^ this.state[7] ^ this.state[12] ^ this.state[17] ^ this.state[22];
        final long col3 = this.state[3] ^ this.state[8] ^ this.state[13] ^ this.state[18] ^ this.state[23];
        final long col4 = this.state[4] ^ this.state[9] ^ this.state[14] ^ this.state[19] ^ this.state[24];

        final long rotCol0 = Long.rotateLeft(col0, 1);
        final long rotCol1 = Long.rotateLeft(col1, 1);
        final long rotCol2 = Long.rotateLeft(col2, 1);
        final long rotCol3 = Long.rotateLeft(col3, 1);
        final long rotCol4 = Long.rotateLeft(col4, 1);

        // Each column x is XORed with the parity of column x-1 and the rotated parity of column
        // x+1, wrapping around, so column 0 uses col4 and rotCol1.
        this.thetaXor(0, col4, rotCol1);
        this.thetaXor(1, col0, rotCol2);
        this.thetaXor(2, col1, rotCol3);
        this.thetaXor(3, col2, rotCol4);
        this.thetaXor(4, col3, rotCol0);
        return this;
    }

    private void thetaXor(final int x, final long ci, final long cj) {
        final long c = ci ^ cj;
        this.state[x] ^= c;
        this.state[x + 5] ^= c;
        this.state[x + 10] ^= c;
        this.state[x + 15] ^= c;
        this.state[x + 20] ^= c;
    }

    KeccakPermutation rhoPi() {
        // save an intermediate
        final long t = this.state[6];
        // The moves form one cycle through 24 lanes, and each assignment overwrites the lane just
        // read. Lane 6 must therefore be saved first, because its old value is the last one
        // needed, for lane 1; lane 0 is never moved.
        this.state[6] = Long.rotateLeft(this.state[9], 20);
        this.state[9] = Long.rotateLeft(this.state[22], 61);
        this.state[22] = Long.rotateLeft(this.state[14], 39);
        this.state[14] = Long.rotateLeft(this.state[20], 18);
        this.state[20] = Long.rotateLeft(this.state[2], 62);
        this.state[2] = Long.rotateLeft(this.state[12], 43);
        this.state[12] = Long.rotateLeft(this.state[13], 25);
        this.state[13] = Long.rotateLeft(this.state[19], 8);
        this.state[19] = Long.rotateLeft(this.state[23], 56);
        this.state[23] = Long.rotateLeft(this.state[15], 41);
        this.state[15] = Long.rotateLeft(this.state[4], 27);
        this.state[4] = Long.rotateLeft(this.state[24], 14);
        this.state[24] = Long.rotateLeft(this.state[21], 2);
        this.state[21] = Long.rotateLeft(this.state[8], 55);
        this.state[8] = Long.rotateLeft(this.state[16], 45);
        this.state[16] = Long.rotateLeft(this.state[5], 36);
        this.state[5] = Long.rotateLeft(this.state[3], 28);
        this.state[3] = Long.rotateLeft(this.state[18], 21);
        this.state[18] = Long.rotateLeft(this.state[17], 15);
        this.state[17] = Long.rotateLeft(this.state[11], 10);
        this.state[11] = Long.rotateLeft(this.state[7], 6);
        this.state[7] = Long.rotateLeft(this.state[10], 3);
        this.state[10] = Long.rotateLeft(this.state[1], 1);
        this.state[1] = Long.rotateLeft(t, 44);
        return this;
    }

    KeccakPermutation chi() {
        // Rows are five consecutive lanes. lane0 and lane1 are kept because the updates of lanes 3
        // and 4 need their values from before this row changed.
        for (int sx = 0; sx < STATE_LANES; sx += 5) {
            final long lane0 = this.state[sx];
            final long lane1 = this.state[sx + 1];
            this.state[sx] ^= ~this.state[sx + 1] & this.state[sx + 2];
            this.state[sx + 1] ^= ~this.state[sx + 2] & this.state[sx + 3];
            this.state[sx + 2] ^= ~this.state[sx + 3] & this.state[sx + 4];
            this.state[sx + 3] ^= ~this.state[sx + 4] & lane0;
            this.state[sx + 4] ^= ~lane0 & lane1;
        }
        return this;
    }

    KeccakPermutation iota(final int round) {
        // round must be 0 to 23 to index the table.
        this.state[0] ^= ROUND_CONSTANTS[round];
        return this;
    }
}
