package com.rsa.jcm.drbg;

public class GcmTest extends AlgorithmTest {

    public GcmTest() {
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
