package com.rsa.jcm.drbg;

/**
 * SHA-384: the SHA-512 compression with its own initial hash words; writeState cuts the output to
 * 48 bytes.
 */
public class Sha384Digest extends Sha512Digest {

    public Sha384Digest(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public int getDigestSize() {
        return 48;
    }

    @Override
    protected void resetState() {
        this.hash0 = 0xcbbb9d5dc1059ed8L;
        this.hash1 = 0x629a292a367cd507L;
        this.hash2 = 0x9159015a3070dd17L;
        this.hash3 = 0x152fecd8f70e5939L;
        this.hash4 = 0x67332667ffc00b31L;
        this.hash5 = 0x8eb44a8768581511L;
        this.hash6 = 0xdb0c2e0d64f98fa7L;
        this.hash7 = 0x47b5481dbefa4fa4L;
    }

    @Override
    public String getAlg() {
        return "SHA384";
    }
}
