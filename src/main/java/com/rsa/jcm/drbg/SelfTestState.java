package com.rsa.jcm.drbg;

/**
 * The states of the module self test. A run starts from any state but UNDER_SELF_TEST and ends
 * in PASSED or FAILED.
 */
public enum SelfTestState {
    NOT_INITIALIZED,
    UNDER_SELF_TEST,
    PASSED,
    FAILED;

    public boolean canTransitionTo(SelfTestState target) {
        if (this == UNDER_SELF_TEST) {
            return target == PASSED || target == FAILED;
        }
        return target == UNDER_SELF_TEST;
    }
}
