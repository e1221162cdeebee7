package com.rsa.jcm.drbg;

import java.util.Arrays;

/**
 * CBC mode.
 */
public class CipherModeEngine extends CipherEngine {

    public CipherModeEngine(EngineParams engineParams) {
        super(engineParams);
    }

    String getModeName() {
        return "CBC";
    }

    /**
     * Chains one block of input into output: mode 1 encrypts the input XORed with the register
     * and keeps the result as the register; mode 2 decrypts and XORs in the register, which then
     * takes the input block.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int blockSize = engine.getBlockSize();
        if (mode == 1) {
            for (int i = 0; i < blockSize; i++) {
                register[i] ^= in[inOff + i];
            }
            engine.encrypt(register, 0, register, 0);
            System.arraycopy(register, 0, out, outOff, blockSize);
        } else {
            byte[] cipherText = Arrays.copyOfRange(in, inOff, inOff + blockSize);
            engine.decrypt(cipherText, 0, out, outOff);
            for (int i = 0; i < blockSize; i++) {
                out[outOff + i] ^= register[i];
            }
            register = cipherText;
        }
        return blockSize;
    }
}
