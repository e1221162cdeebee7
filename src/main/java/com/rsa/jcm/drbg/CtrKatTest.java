package com.rsa.jcm.drbg;

public class CtrKatTest extends AlgorithmTest {

    public CtrKatTest() {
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
