package com.rsa.jcm.drbg;

/**
 * A block digest: input is gathered into whole blocks for processBlock, and the bytes processed
 * are counted for the final padding.
 */
public abstract class BaseDigest extends BaseCipher implements Digest {
    /**
     * Bytes held in the block buffer and not yet added to byteCount.
     */
    int bufferedLength;

    /**
     * A 128-bit count of the bytes processed, high word at index 0.
     */
    long[] byteCount = new long[2];

    protected BaseDigest(EngineParams engineParams) {
        super(engineParams);
        reset();
    }

    /**
     * Compresses one block of input starting at off.
     */
    abstract void processBlock(byte[] block, int off);

    /**
     * Puts the chaining state back to its initial value.
     */
    protected abstract void resetState();

    @Override
    public void reset() {
        bufferedLength = 0;
        byteCount[0] = 0;
        byteCount[1] = 0;
        resetState();
    }

    /**
     * Adds input to the block buffer, processing each block it fills. mask is blockLength - 1.
     */
    void bufferedUpdate(byte[] input, int off, int len, int mask, int blockLength, byte[] buffer) {
        while (len > 0) {
            int position = bufferedLength & mask;
            int count = Math.min(len, blockLength - position);
            System.arraycopy(input, off, buffer, position, count);
            bufferedLength += count;
            off += count;
            len -= count;
            if (position + count == blockLength) {
                processBlock(buffer, 0);
                byteCount[1] += blockLength;
                if (byteCount[1] < blockLength) {
                    byteCount[0]++;
                }
                bufferedLength -= blockLength;
            }
        }
    }

    /**
     * The digest has a fixed size, so length is not used.
     */
    @Override
    public int digest(byte[] output, int offset, int length) {
        return digest(output, offset);
    }

    @Override
    public Object clone() {
        BaseDigest copy = (BaseDigest) super.clone();
        copy.byteCount = CloneUtil.cloneLongs(byteCount);
        return copy;
    }
}
