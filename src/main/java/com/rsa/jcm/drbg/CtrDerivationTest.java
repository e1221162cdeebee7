package com.rsa.jcm.drbg;

public class CtrDerivationTest extends AlgorithmTest {

    public CtrDerivationTest() {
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
