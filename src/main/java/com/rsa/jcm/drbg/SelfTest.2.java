package com.rsa.jcm.drbg;

import java.util.concurrent.Callable;

/**
 * The self test interface.
 * This API must to be present in all the self test implementations.
 */
public interface SelfTest extends Callable<SelfTest> {

    /**
     * Provide the name of the test.
     *
     * @return the name of the test.
     */
    String getName();

    /**
     * @return the result of the test, true or false
     */
    boolean hasPassed();
}
