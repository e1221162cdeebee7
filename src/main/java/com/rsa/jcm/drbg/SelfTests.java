package com.rsa.jcm.drbg;

/**
 * Runs the module self tests on request.
 */
final class SelfTests {

    private SelfTests() {
    }

    static void run() {
        throw new UnsupportedOperationException("pending");
    }
}
