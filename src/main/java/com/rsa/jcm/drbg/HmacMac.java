package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;

import java.util.Arrays;

/**
 * HMAC SHA1, SHA256, etc.
 * <p>
 */
public final class HmacMac extends BaseCipher implements MAC {

    /**
     * Key block XOR'ed with the IPAD, followed by key block XOR'ed with the OPAD.
     * Cleared by clearSensitiveData.
     */
    private byte[] keyBlock;


    /**
     * The digest engine to be used for the HMAC.
     * This will be reset during the init and clearing sensitive data tasks.
     */
    private Digest digest;

    /**
     * Size of a block, in bytes.
     * Used for mac processing.
     */
    private int blockSize;

    private static final byte IPAD = (byte)0x36;

    private static final byte OPAD = (byte)0x5C;

    public HmacMac(EngineParams engineParams, Digest digest) {
        super(engineParams);
        this.digest = digest;
        this.blockSize = digest.getBlockSize();
    }

    /**
     * Key the Hmac. Initialize the Digest.
     *
     */
    public void init(final SecretKey key) throws InvalidKeyException {
        digest.reset();
        byte[] keyBytes = key.getKeyData();
        int keyLength = keyBytes.length;
        // A key strictly longer than a block is replaced by its digest, written back into
        // keyBytes. A key of exactly blockSize bytes is used as is.
        if (blockSize < keyBytes.length) {
            digest.update(keyBytes, 0, keyBytes.length);
            keyLength = digest.digest(keyBytes, 0);
        }
        // keyBlock holds the inner pad block in [0, blockSize) and the outer pad block in
        // [blockSize, 2*blockSize).
        if ( keyBlock == null ) {
            keyBlock = new byte[blockSize*2];
        } else {
            ArrayClearUtil.clearBytes(keyBlock);
        }
        System.arraycopy(keyBytes, 0, keyBlock, 0, keyLength);
        System.arraycopy(keyBytes, 0, keyBlock, blockSize, keyLength);
        SensitiveDataClearer.clearBytes(keyBytes);
        int i;
        for ( i = 0 ; i < keyLength ; i++) {
            keyBlock[i] ^= IPAD;
            keyBlock[blockSize+i] ^= OPAD;
        }
        // Bytes past the key are zero XOR the pad.
        Arrays.fill(keyBlock, i, blockSize, IPAD);
        Arrays.fill(keyBlock, i+blockSize, 2*blockSize, OPAD);
        // The inner block is absorbed now, so update feeds straight into the inner hash.
        digest.update(keyBlock, 0, blockSize);
    }
    
    /**
     * Reset digest and use keyBlock XOR'ed with the IPAD as the hash's first block.
     */
    public void reset(AlgorithmParams iparams) {
        digest.reset();
        digest.update(keyBlock, 0, blockSize);
    }

    public void update(byte[] data, int off, int len) {
        if ( 0 == len ) return;
        digest.update(data, off, len);
    }

    public void clearSensitiveData() {
        SensitiveDataClearer.clear(digest);
        SensitiveDataClearer.clearBytes(keyBlock);
    }
    
    public int getMacLength() {
        return digest.getDigestSize();
    }

    public int mac(byte[] output, int offset) {
        byte[] interim = new byte[digest.getDigestSize()];
        int length = digest.digest(interim, 0);
        // Outer hash: outer pad block, then the inner digest.
        digest.update(keyBlock, blockSize, blockSize);
        digest.update(interim, 0, length);
        int result = digest.digest(output, offset);
        SensitiveDataClearer.clearBytes(interim);
        // Absorbs the inner pad block again, so the same key can MAC the next message without
        // another init.
        reset(null);
        return result;
    }

    public boolean verify(byte[] output, int offset, int length) {
        byte[] hmac = new byte[digest.getDigestSize()];
        mac(hmac, 0);
        if (output.length - offset < hmac.length)
            return false;
        return ByteArrays.constantTimeEqualsRange(output, offset, length, hmac, 0, hmac.length);
    }

    public void init(SecretKey key, AlgorithmParams params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(key);
    }

    public String getAlg() {
        return "HMAC/" + digest.getAlg();
    }

    @Override
    public Object clone() {
        HmacMac copy = (HmacMac)super.clone();
        copy.digest = (Digest)CloneUtil.cloneObject(digest);
        copy.keyBlock = CloneUtil.cloneBytes(keyBlock);
        copy.blockSize = blockSize;
        return copy;
    }
}
