package com.rsa.jcm.drbg;

/**
 * A feedback mode whose feedback size may be smaller than the block. The block cipher always
 * encrypts the register; each segment of feedbackSize bytes of output is the input XORed with the
 * start of that block, and the segment's feedback bytes are shifted into the register. The
 * current keystream block is kept in buffer, so a segment may be split across update calls.
 */
public abstract class FeedbackModeBase extends CipherEngine {
    /**
     * Bytes in a segment.
     */
    private int feedbackSize;
    /**
     * Bytes of the current segment already used, 0 when a new segment starts.
     */
    private int segmentUsed;

    public FeedbackModeBase(EngineParams engineParams) {
        super(engineParams);
    }

    void setFeedbackSize(int size) {
        feedbackSize = size;
    }

    @Override
    public int getFeedbackSize() {
        return feedbackSize;
    }

    @Override
    public void finishInit() {
        super.finishInit();
        segmentUsed = 0;
    }

    /**
     * Processes length bytes of input into output; the feedback is taken from the feedback array.
     *
     * @return the number of bytes written
     */
    int processFeedback(byte[] input, int inputOffset, byte[] output, int outputOffset,
            byte[] feedback, int feedbackOffset, int length) {
        int blockSize = engine.getBlockSize();
        for (int i = 0; i < length; i++) {
            if (segmentUsed == 0) {
                engine.encrypt(register, 0, buffer, 0);
                System.arraycopy(register, feedbackSize, register, 0, blockSize - feedbackSize);
            }
            output[outputOffset + i] = (byte) (input[inputOffset + i] ^ buffer[segmentUsed]);
            register[blockSize - feedbackSize + segmentUsed] = feedback[feedbackOffset + i];
            segmentUsed = (segmentUsed + 1) % feedbackSize;
        }
        return length;
    }
}
