package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

/**
 * A self test made of numbered cases, run in order; it passes when every case returns true.
 */
public abstract class AlgorithmTest implements SelfTest {
    /**
     * The module the cases build their algorithm objects from.
     */
    protected CryptoModule cryptoModule;
    private final int testCases;
    private boolean passed;

    /**
     * @param testCases the number of cases, numbered from 0
     */
    protected AlgorithmTest(int testCases) {
        this.testCases = testCases;
    }

    public void setCryptoModule(CryptoModule cryptoModule) {
        this.cryptoModule = cryptoModule;
    }

    /**
     * Runs one case.
     *
     * @return true if the case passed
     */
    public abstract boolean test(int testnum) throws Exception;

    /**
     * @return a random source for cases that need one
     */
    protected SecureRandom getRandom() {
        return AlgorithmFactory.newSecureRandom("CTRDRBG");
    }

    /**
     * Stops at the first case that fails or throws.
     */
    @Override
    public SelfTest call() {
        passed = false;
        for (int i = 0; i < testCases; i++) {
            try {
                if (!test(i)) {
                    return this;
                }
            } catch (Exception e) {
                return this;
            }
        }
        passed = true;
        return this;
    }

    @Override
    public boolean hasPassed() {
        return passed;
    }
}
