package com.rsa.crypto;

public interface MAC extends SensitiveData {
    void init(SecretKey key) throws InvalidKeyException;

    void update(byte[] input, int offset, int length);

    /**
     * Writes the MAC at offset and resets for the next message with the same key.
     *
     * @return the number of bytes written
     */
    int mac(byte[] output, int offset);

    int getMacLength();
}
