package com.rsa.jcm.drbg;

public class EddsaTest extends AlgorithmTest {

    public EddsaTest() {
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
