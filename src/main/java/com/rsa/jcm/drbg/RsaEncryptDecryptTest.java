package com.rsa.jcm.drbg;

public class RsaEncryptDecryptTest extends AlgorithmTest {

    public RsaEncryptDecryptTest() {
        super(1);
    }

    @Override
    public boolean test(int testnum) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("pending");
    }
}
