package com.rsa.jcm.drbg;

import com.rsa.crypto.SelfTestEventListener;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Runs the self tests and moves the state machine through them.
 */
final class SelfTestRunner {
    private final SelfTestStateMachine stateMachine;

    SelfTestRunner(SelfTestStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    void start(File integrityFile, SelfTestEventListener listener, ExecutorService executorService, SelfTestConfig config) {
        throw new UnsupportedOperationException("pending");
    }

    void rerunSelfTest() {
        throw new UnsupportedOperationException("pending");
    }
}
