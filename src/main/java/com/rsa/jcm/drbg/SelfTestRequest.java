package com.rsa.jcm.drbg;

/**
 * The integrity test of a self-test run.
 */
public class SelfTestRequest implements SelfTest {

    @Override
    public SelfTest call() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public boolean hasPassed() {
        throw new UnsupportedOperationException("pending");
    }
}
