package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

/**
 * Runs the module self tests on request.
 */
final class SelfTests {

    private SelfTests() {
    }

    /**
     * Runs SelfTestSuite's known answer tests on the calling thread.
     *
     * @throws CryptoException naming the first test that fails
     */
    static void run() {
        for (final SelfTest test : new SelfTestSuite().getTests(null, true)) {
            boolean passed;
            try {
                passed = test.call().hasPassed();
            } catch (Exception e) {
                passed = false;
            }
            if (!passed) {
                throw new CryptoException("Self test failed: " + test.getName());
            }
        }
    }
}
