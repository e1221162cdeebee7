/*
 * Each encryption copies the input into a modulus-sized block and applies the padding scheme, or
 * hands the raw input to RawRsaCipher when there is no padding, then runs the raw operation. Each
 * decryption runs the raw operation into a temporary block and strips the padding. update and
 * doFinal both treat the whole input as one block. init must come first so the mode and key are
 * set, and temporary blocks are cleared after each call.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * RSA as the one-block engine of a BufferingCipher: the whole input from the given offset is one
 * block, padded before the raw RSA operation and unpadded after it. With no padding the input
 * must be exactly the modulus length. The raw operation follows the key: a public key encrypts,
 * a private key decrypts.
 */
public class RsaBlockEngine extends BaseCipher implements BlockCipherEngine {
    private RawRsaCipher rsa;

    /** Null for RSA without padding. */
    private PaddingScheme padding;

    /** Drawn from for padding; a CTRDRBG of the module, made at first use. */
    private SecureRandom random;

    /**
     * Stored by init; 2 selects decrypt in doFinal, and any other value selects encrypt.
     */
    private int mode;

    public RsaBlockEngine(EngineParams engineParams, PaddingScheme padding) {
        super(engineParams);
        this.rsa = new RawRsaCipher(engineParams);
        this.padding = padding;
    }

    @Override
    public void init(int mode, Key key) throws InvalidKeyException {
        init(mode, key, null);
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params) throws InvalidKeyException {
        this.mode = mode;
        rsa.init(mode, key, params);
    }

    @Override
    public void reInit(AlgorithmParams params) {
        rsa.reInit(params);
    }

    @Override
    public int update(byte[] in, int inOff, byte[] out, int outOff) {
        // No partial input is held back: update does the full one-block operation exactly as
        // doFinal does.
        return doFinal(in, inOff, out, outOff);
    }

    @Override
    public int doFinal(byte[] in, int inOff, byte[] out, int outOff) {
        return mode == 2 ? decrypt(in, inOff, out, outOff) : encrypt(in, inOff, out, outOff);
    }

    @Override
    public int encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        int blockSize = rsa.getBlockSize();
        // The length runs to the end of the array, not to a caller-given length; for example, a
        // 300-byte array at offset 44 gives 256 bytes.
        int length = in.length - inOff;
        byte[] block = new byte[blockSize];
        try {
            if (padding == null) {
                rsa.copyUnpadded(in, inOff, length, block);
            } else {
                // Checked before the copy, which would otherwise fail on a block too small for the
                // input.
                if (length > blockSize) {
                    throw new IllegalBlockSizeException("Input too long for the modulus.");
                }
                System.arraycopy(in, inOff, block, 0, length);
                // Created on the first padded encryption only; clearSensitiveData and clone drop
                // it again.
                if (random == null) {
                    random = AlgorithmFactory.newSecureRandom("CTRDRBG", engineParams);
                }
                padding.pad(block, 0, length, blockSize, random);
            }
            return rsa.doFinal(block, 0, out, outOff);
        } finally {
            SensitiveDataClearer.clearBytes(block);
        }
    }

    @Override
    public int decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        int blockSize = rsa.getBlockSize();
        // Ciphertext must be exactly one block from inOff to the array end, for example 256 bytes
        // for a 2048-bit modulus.
        if (in.length - inOff != blockSize) {
            throw new IllegalBlockSizeException("Input must be the modulus length.");
        }
        if (padding == null) {
            return rsa.doFinal(in, inOff, out, outOff);
        }
        byte[] block = new byte[blockSize];
        try {
            rsa.doFinal(in, inOff, block, 0);
            // unpad returns the message length, and only that many bytes are copied to out and
            // returned.
            int length = padding.unpad(block, 0, blockSize);
            System.arraycopy(block, 0, out, outOff, length);
            return length;
        } finally {
            SensitiveDataClearer.clearBytes(block);
        }
    }

    @Override
    public int getBlockSize() {
        return rsa.getBlockSize();
    }

    @Override
    public String getAlg() {
        return "RSA/" + (padding == null ? "NoPad" : padding.getAlg());
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearAll(rsa, random);
        random = null;
        // Resetting mode to 0 means a later doFinal takes the encrypt path until init runs again.
        mode = 0;
    }

    @Override
    public Object clone() {
        RsaBlockEngine copy = (RsaBlockEngine) super.clone();
        copy.rsa = (RawRsaCipher) CloneUtil.cloneObject(rsa);
        copy.padding = (PaddingScheme) CloneUtil.cloneObject(padding);
        // The copy makes its own generator on its first padded encryption rather than sharing this
        // one's state.
        copy.random = null;
        return copy;
    }
}
