/*
 * SHA-512/224 on top of Sha512Digest's compression and padding. resetState loads eight different
 * starting words, and the digest size is 28 bytes. Sha512Digest.writeState recognises this class
 * and stops after 28 bytes. getPadId is inherited, so it returns this class's algorithm id.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SignatureException;

public class Sha512_224Digest
extends Sha512Digest {
    private static final byte ALGORITHM_ID = 57;
    private static final long INITIAL_HASH0 = -8341449602262348382L;
    private static final long INITIAL_HASH1 = 8350123849800275158L;
    private static final long INITIAL_HASH2 = 2160240930085379202L;
    private static final long INITIAL_HASH3 = 7466358040605728719L;
    private static final long INITIAL_HASH4 = 1111592415079452072L;
    private static final long INITIAL_HASH5 = 8638871050018654530L;
    private static final long INITIAL_HASH6 = 4583966954114332360L;
    private static final long INITIAL_HASH7 = 1230299281376055969L;
    /**
     * 28 bytes are hash0 to hash2 in full plus the upper four bytes of hash3.
     */
    private static final int DIGEST_LENGTH = 28;

    public Sha512_224Digest(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public byte getAlgorithmId() throws SignatureException {
        return ALGORITHM_ID;
    }

    @Override
    protected void resetState() {
        this.hash0 = INITIAL_HASH0;
        this.hash1 = INITIAL_HASH1;
        this.hash2 = INITIAL_HASH2;
        this.hash3 = INITIAL_HASH3;
        this.hash4 = INITIAL_HASH4;
        this.hash5 = INITIAL_HASH5;
        this.hash6 = INITIAL_HASH6;
        this.hash7 = INITIAL_HASH7;
    }

    public String getAlg() {
        return "SHA512-224";
    }

    @Override
    public Object clone() {
        // Adds nothing to Sha512Digest.clone, which already handles the buffer and schedule
        // arrays.
        return super.clone();
    }
}
