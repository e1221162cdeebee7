/*
 * Encrypts or decrypts in steps: init with a mode and key, feed data with update, then finish with
 * doFinal.
 */
package com.rsa.crypto;

/**
 * Opmode 1 encrypts, 2 decrypts.
 */
public interface Cipher extends JCMCloneable, SensitiveData {
    void init(int opmode, Key key, AlgorithmParams params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    /**
     * Returns the number of output bytes written at outputOffset.
     */
    int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

    void updateAAD(byte[] aad, int offset, int length);

    int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws BadPaddingException, IllegalBlockSizeException;

    /**
     * Finishes without new input; the return value adds to what update wrote.
     */
    int doFinal(byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException;

    int getOutputSize(int inputLength);

    int getBlockSize();

    String getAlg();
}
