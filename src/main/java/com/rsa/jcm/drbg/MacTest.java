package com.rsa.jcm.drbg;

public class MacTest extends AlgorithmTest {

    public MacTest() {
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
