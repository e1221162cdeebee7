/*
 * SHA-512/256 on top of Sha512Digest's compression and padding. resetState loads eight different
 * starting words, the digest size is 32 bytes, and writeState stops after hash3 for this class.
 * Unlike the other SHA-512 variants, it reports a pad id separate from its algorithm id.
 */
package com.rsa.jcm.drbg;

public class Sha512_256Digest
extends Sha512Digest {
    private static final byte ALGORITHM_ID = 58;
    private static final byte PAD_ID = 64;
    private static final long INITIAL_HASH0 = 2463787394917988140L;
    private static final long INITIAL_HASH1 = -6965556091613846334L;
    private static final long INITIAL_HASH2 = 2563595384472711505L;
    private static final long INITIAL_HASH3 = -7622211418569250115L;
    private static final long INITIAL_HASH4 = -7626776825740460061L;
    private static final long INITIAL_HASH5 = -4729309413028513390L;
    private static final long INITIAL_HASH6 = 3098927326965381290L;
    private static final long INITIAL_HASH7 = 1060366662362279074L;
    /**
     * 32 bytes are exactly hash0 to hash3.
     */
    private static final int DIGEST_LENGTH = 32;

    public Sha512_256Digest(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public byte getAlgorithmId() {
        return ALGORITHM_ID;
    }

    @Override
    public byte getPadId() {
        // Overrides the inherited behaviour of returning the algorithm id.
        return PAD_ID;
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
        return "SHA512-256";
    }

    @Override
    public Object clone() {
        return super.clone();
    }
}
