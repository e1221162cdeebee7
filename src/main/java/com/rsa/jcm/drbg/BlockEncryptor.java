/*
 * Runs AES for the BlockCipherEngine interface, one 16-byte block per call. init checks the key,
 * then stores its bytes and the mode. Every block operation goes through process, which builds a
 * JDK AES/ECB/NoPadding Cipher for each direction on first use and reuses it afterwards.
 * clearSensitiveData drops the key and ciphers, so a later block call throws until init runs
 * again.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block cipher. The block operation itself is handed on to the JDK's
 * {@code AES/ECB/NoPadding}; encrypt and decrypt work whichever mode init was given, while update
 * and doFinal take one block in that mode.
 */
public class BlockEncryptor extends BaseCipher implements BlockCipherEngine {
    /**
     * AES blocks are 16 bytes for every key length.
     */
    private static final int BLOCK_SIZE = 16;

    private byte[] keyData;
    private int mode;
    /**
     * The JDK ciphers for modes 1 and 2, made when first needed.
     */
    private transient Cipher[] ciphers;

    public BlockEncryptor() {
        super(null);
    }

    /**
     * Takes a 16, 24 or 32-byte secret key.
     */
    @Override
    public void init(int mode, Key key) {
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(ErrorMessages.invalidKeyMessage);
        }
        byte[] data = ((SecretKey) key).getKeyData();
        if (data == null || (data.length != 16 && data.length != 24 && data.length != 32)) {
            throw new InvalidKeyException(ErrorMessages.invalidKeyLengthMessage);
        }
        // Drops any ciphers built with the previous key, so process rebuilds them with the new
        // one; it also resets mode, which is set again just below.
        clearSensitiveData();
        keyData = data;
        this.mode = mode;
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params) {
        init(mode, key);
    }

    /**
     * A block cipher has no parameters to change.
     */
    @Override
    public void reInit(AlgorithmParams params) {
    }

    @Override
    public int encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        // Opmodes 1 and 2 equal Cipher.ENCRYPT_MODE and DECRYPT_MODE, and minus one they index
        // ciphers.
        return process(1, in, inOff, out, outOff);
    }

    @Override
    public int decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        return process(2, in, inOff, out, outOff);
    }

    @Override
    public int update(byte[] in, int inOff, byte[] out, int outOff) {
        return process(mode, in, inOff, out, outOff);
    }

    @Override
    public int doFinal(byte[] in, int inOff, byte[] out, int outOff) {
        return process(mode, in, inOff, out, outOff);
    }

    private int process(int opmode, byte[] in, int inOff, byte[] out, int outOff) {
        // This is reached after clearSensitiveData, before mode 0 could index ciphers at -1.
        if (keyData == null) {
            throw new IllegalStateException(ErrorMessages.notInitializedMessage);
        }
        if (ciphers == null) {
            ciphers = new Cipher[2];
        }
        try {
            if (ciphers[opmode - 1] == null) {
                Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(opmode, new SecretKeySpec(keyData, "AES"));
                ciphers[opmode - 1] = c;
            }
            // Exactly 16 bytes from inOff are processed, whatever the caller's buffer holds; the
            // return value is 16.
            return ciphers[opmode - 1].doFinal(in, inOff, BLOCK_SIZE, out, outOff);
        } catch (GeneralSecurityException e) {
            // Checked JDK exceptions become unchecked CryptoExceptions that keep only the message.
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public String getAlg() {
        return "AES";
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearBytes(keyData);
        keyData = null;
        ciphers = null;
        mode = 0;
    }

    @Override
    public Object clone() {
        BlockEncryptor copy = (BlockEncryptor) super.clone();
        copy.keyData = CloneUtil.cloneBytes(keyData);
        // The copy gets its own key bytes and builds its own JDK ciphers instead of sharing these.
        copy.ciphers = null;
        return copy;
    }
}
