package com.rsa.jcm.drbg;

import com.rsa.crypto.SelfTestEventListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the self tests and moves the state machine through them.
 */
final class SelfTestRunner {
    private final SelfTestStateMachine stateMachine;
    private File integrityFile;
    private SelfTestEventListener listener;
    private ExecutorService executorService;

    SelfTestRunner(SelfTestStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     * Runs SelfTestSuite's known answer tests, and the integrity test when integrityFile is not
     * null, on the executor, or on the calling thread when it is null. The state machine is moved
     * to UNDER_SELF_TEST before this returns, and to PASSED or FAILED when the run ends. The
     * listener is told as each test starts and passes or fails (its number in the run and its
     * name), and once when all are finished (number -1, the name of the final state).
     *
     * @param config settings of the run; it holds none yet
     */
    void start(File integrityFile, SelfTestEventListener listener, ExecutorService executorService, SelfTestConfig config) {
        stateMachine.transitionTo(SelfTestState.UNDER_SELF_TEST);
        this.integrityFile = integrityFile;
        this.listener = listener;
        this.executorService = executorService;
        launch();
    }

    /**
     * Runs again with the integrity file, listener and executor of the last start.
     */
    void rerunSelfTest() {
        stateMachine.transitionTo(SelfTestState.UNDER_SELF_TEST);
        launch();
    }

    private void launch() {
        SelfTestEventDispatcher.setListener(listener);
        if (executorService == null) {
            run();
            return;
        }
        try {
            executorService.execute(this::run);
        } catch (RejectedExecutionException e) {
            stateMachine.transitionTo(SelfTestState.FAILED);
            throw e;
        }
    }

    private void run() {
        boolean passed = true;
        try {
            final List<SelfTest> tests = new SelfTestSuite().getTests(
                integrityFile == null ? null : new SelfTestRequest(integrityFile), true);
            for (int i = 0; i < tests.size(); i++) {
                passed &= runTest(i, tests.get(i));
            }
        } catch (RuntimeException e) {
            passed = false;
        }
        final SelfTestState result = passed ? SelfTestState.PASSED : SelfTestState.FAILED;
        stateMachine.transitionTo(result);
        SelfTestEventDispatcher.notifyFinished(new SelfTestEventImpl(-1, result.name()));
    }

    private static boolean runTest(int id, SelfTest test) {
        final SelfTestEventImpl event = new SelfTestEventImpl(id, test.getName());
        SelfTestEventDispatcher.notifyStarted(event);
        boolean passed;
        try {
            passed = test.call().hasPassed();
        } catch (Exception e) {
            passed = false;
        }
        if (passed) {
            SelfTestEventDispatcher.notifyPassed(event);
        } else {
            SelfTestEventDispatcher.notifyFailed(event);
        }
        return passed;
    }
}
