package com.rsa.jcm.drbg;

/**
 * A feedback mode whose feedback size may be smaller than the block.
 */
public abstract class FeedbackModeBase extends CipherEngine {
    protected int mode;

    public FeedbackModeBase(EngineParams engineParams) {
        super(engineParams);
    }

    void setFeedbackSize(int size) {
        throw new UnsupportedOperationException("pending");
    }

    void checkInitialized() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Processes length bytes of input into output; the feedback is taken from the feedback array.
     *
     * @return the number of bytes written
     */
    int processFeedback(byte[] input, int inputOffset, byte[] output, int outputOffset,
            byte[] feedback, int feedbackOffset, int length) {
        throw new UnsupportedOperationException("pending");
    }
}
