/*
 * Carries a test id and name for listener callbacks.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SelfTestEvent;

/**
 * A simple holder for event info.
 *
 */
public class SelfTestEventImpl implements SelfTestEvent {

    private final int testId;
    private final String testName;

    public SelfTestEventImpl(final int testId, final String testName) {
        this.testId = testId;
        this.testName = testName;
    }

    @Override
    public int getTestId() {
        return testId;
    }

    @Override
    public String getTestName() {
        return testName;
    }

    @Override
    public String toString() {
        // An id of -1 means no number, so only the name shows; id 2 with name "CMAC" gives "CMAC
        // 2".
        if (testId == -1) {
            return testName;
        } else {
            return testName + " " + testId;
        }
    }
}
