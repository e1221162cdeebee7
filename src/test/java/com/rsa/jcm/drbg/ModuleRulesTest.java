/*
 * Checks rules that apply across the module: unknown algorithm names are refused, a self-test
 * passes only when every case passes without throwing, a repeated output block is fatal in FIPS
 * mode only, and the self-test state machine allows only certain transitions. The FIPS property is
 * cleared in finally so that other tests run outside FIPS mode.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.NoSuchAlgorithmException;
import org.junit.Test;

public class ModuleRulesTest {

    @Test
    public void unknownNamesAreRefused() {
        Runnable[] calls = {
            () -> AlgorithmFactory.newMessageDigest("SHA-256"),
            () -> AlgorithmFactory.newMAC("HMAC/MD5"),
            () -> new EngineParams().newMAC("SHA256"),
            () -> AlgorithmFactory.newSymmetricCipher("Poly1305"),
            () -> AlgorithmFactory.newKeyGenerator("ChaCha20"),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail("unknown name accepted");
            } catch (NoSuchAlgorithmException expected) {
            }
        }
    }

    /**
     * Builds a self-test with one case per result. Case 2 always throws, so only runs with three
     * or more cases reach the exception.
     */
    static AlgorithmTest cases(boolean... results) {
        return new AlgorithmTest(results.length) {
            @Override
            public boolean test(int testnum) {
                if (testnum == 2) {
                    throw new IllegalStateException("broken");
                }
                return results[testnum];
            }

            @Override
            public String getName() {
                return "cases";
            }
        };
    }

    @Test
    public void aSelfTestPassesOnlyWhenEveryCasePasses() {
        // call catches a case's exception instead of propagating it and counts it as a failure.
        // All three results are true in the last run, yet it fails because case 2 throws.
        assertTrue(cases(true, true).call().hasPassed());
        assertFalse(cases(true, false).call().hasPassed());
        assertFalse(cases(true, true, true).call().hasPassed());
    }

    @Test
    public void repeatedOutputBlockFailsInFipsModeOnly() {
        byte[] block = ByteArrays.sequentialBytes(16);
        byte[] same = block.clone();
        // Outside FIPS mode, identical blocks pass unchecked. In FIPS mode, differing blocks pass
        // and identical ones throw SecurityException.
        ArrayOps2.compareBlocks(block, 0, same, 0, 16);
        System.setProperty(FipsMode.PROPERTY, "true");
        try {
            ArrayOps2.compareBlocks(block, 0, ByteArrays.increment(block), 0, 16);
            try {
                ArrayOps2.compareBlocks(block, 0, same, 0, 16);
                fail("repeated block accepted");
            } catch (SecurityException expected) {
            }
        } finally {
            System.clearProperty(FipsMode.PROPERTY);
        }
    }

    @Test
    public void selfTestStatesMoveOnlyThroughARun() {
        // A fresh machine cannot jump straight to PASSED or FAILED. A run must enter
        // UNDER_SELF_TEST first, FAILED may be followed by a new run, and transitionTo returns the
        // machine so transitions chain.
        SelfTestStateMachine machine = new SelfTestStateMachine();
        for (SelfTestState target : new SelfTestState[] {SelfTestState.PASSED, SelfTestState.FAILED}) {
            try {
                machine.transitionTo(target);
                fail("finished a run that never started");
            } catch (SecurityException expected) {
            }
        }
        machine.transitionTo(SelfTestState.UNDER_SELF_TEST).transitionTo(SelfTestState.FAILED)
                .transitionTo(SelfTestState.UNDER_SELF_TEST).transitionTo(SelfTestState.PASSED);
        assertTrue(machine.isInState(SelfTestState.PASSED));
        try {
            // Once PASSED, the machine refuses to return to NOT_INITIALIZED.
            machine.transitionTo(SelfTestState.NOT_INITIALIZED);
            fail("went back to NOT_INITIALIZED");
        } catch (SecurityException expected) {
        }
    }
}
