package com.rsa.crypto;

public interface MessageDigest extends JCMCloneable, SensitiveData {
    void update(byte[] input, int offset, int length);

    /**
     * Writes the digest at offset and resets for the next message.
     *
     * @return the number of bytes written
     */
    int digest(byte[] output, int offset);

    /**
     * Writes length bytes of digest at offset; for an extendable-output digest length chooses the
     * output size.
     *
     * @return the number of bytes written
     */
    int digest(byte[] output, int offset, int length);

    int getDigestSize();

    void reset();

    String getAlg();
}
