package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SelfTestEventListener;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * FIPS self-test entry points and module health checks.
 */
public class ArrayOps2 {

    /**
     * One shared instance for the class. The runner and every health query below read and move
     * this same machine.
     */
    private static final SelfTestStateMachine stateMachine = new SelfTestStateMachine();
    private static final SelfTestRunner runner = new SelfTestRunner(stateMachine);

    /**
     * Run the self test machine.
     */
    public static synchronized void startSelfTest(final File integrityFile, final SelfTestEventListener listener, final ExecutorService executorService, final SelfTestConfig selfTestConfig) {

        // Outside FIPS mode the runner is never started from here.
        if (!FipsMode.isEnabled()) {
            return;
        }

        // Start and rerun hold the same class lock, so they never overlap.
        runner.start(integrityFile, listener, executorService, selfTestConfig);
    }

    public static synchronized void rerunSelfTest() {

        if (!FipsMode.isEnabled()) {
            return;
        }

        runner.rerunSelfTest();
    }

    /**
     * @param src  source
     * @param srcOff source position
     * @param dst  destination
     * @param dstOff destination position
     * @param size length
     */
    public static void copyRange(final byte[] src, int srcOff, final byte[] dst, int dstOff, final int size) {

        if (!FipsMode.isEnabled()) {
            return;
        }

        ArrayOps.copy(src, srcOff, dst, dstOff, size);
    }

    public static void pairwiseTest(final KeyPair keyPair, final SecureRandom secureRandom) {

        if (!FipsMode.isEnabled()) {
            return;
        }

        PairwiseTester.check(keyPair, secureRandom);
    }

    public static boolean isFipsMode() {
        return FipsMode.isEnabled();
    }

    /**
     * The generators hold back their first output block for the continuous test in FIPS mode.
     */
    public static boolean isSelfTestEnabled() {
        return FipsMode.isEnabled();
    }

    /**
     * Continuous test on consecutive output blocks: a block equal to the one before it fails.
     *
     * @throws SecurityException if the two blocks are equal
     */
    public static void compareBlocks(final byte[] previous, int prevOff, final byte[] current, int curOff, final int size) {

        if (!FipsMode.isEnabled()) {
            return;
        }

        if (ByteArrays.constantTimeEqualsRange(previous, prevOff, size, current, curOff, size)) {
            throw new SecurityException("Continuous random test failed: repeated output block.");
        }
    }

    /**
     * Checks whether the module is ready: not blocked and not under self test.
     *
     * @return true if the module is ready.
     */
    public static boolean isReady() {

        // Outside FIPS mode the module never reports ready, yet checkHealth below passes silently
        // in that mode.
        if (!FipsMode.isEnabled()) {
            return false;
        }

        // Only blocking and UNDER_SELF_TEST make this false. FAILED and NOT_INITIALIZED are
        // rejected by checkHealth instead.
        return (!ModuleConfig.isBlocked() && !stateMachine.isInState(SelfTestState.UNDER_SELF_TEST));
    }

    /**
     * Check the health.
     *
     * @throws CryptoException if the health check fails
     */
    public static void checkHealth() {

        if (!FipsMode.isEnabled()) {
            return;
        }

        // A module whose self test never ran is rejected the same way as one that failed.
        if (stateMachine.isInState(SelfTestState.FAILED) || stateMachine.isInState(SelfTestState.NOT_INITIALIZED)) {
            throw new CryptoException("FIPS 140 Module Health Invalid");
        }
    }
}
