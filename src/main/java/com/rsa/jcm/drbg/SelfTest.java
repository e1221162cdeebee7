/*
 * Defines the self-test contract (a named Callable reporting pass or fail) and holds the static
 * known-answer tests the DRBGs run from runSelfTest. runSelfTests runs the instantiate, generate
 * and clear-state checks in that order. The first failure records a matching health-test failure
 * reason on the DRBG and is rethrown, so later phases do not run. Each check builds DRBGs through
 * DrbgFactory with test entropy and compares their internal state and output to stored vectors.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The self test interface.
 * This API must to be present in all the self test implementations.
 * It also holds the static DRBG self-test helpers.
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

    /**
     * Puts the DRBG back on fixed test entropy and turns off the self-test flag.
     */
    public static void reset(BaseDrbg baseDrbg) {
        baseDrbg.entropyType = BaseDrbg.ENTROPY_TEST_FIXED;
        baseDrbg.selfTestEnabled = false;
    }

    /**
     * Only IllegalStateException and SecurityException are mapped to a failure reason; any other
     * exception passes through without marking the DRBG.
     */
    public static void runSelfTests(BaseDrbg baseDrbg, DrbgType drbgType) throws CryptoException {
        try {
            testInstantiate(drbgType);
        } catch (IllegalStateException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.INSTANTIATION_FAILURE);
            throw e;
        } catch (SecurityException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.INSTANTIATION_FAILURE);
            throw e;
        }
        try {
            testGenerate(drbgType);
        } catch (IllegalStateException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.GENERATE_FAILURE);
            throw e;
        } catch (SecurityException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.GENERATE_FAILURE);
            throw e;
        }
        try {
            testClearState(drbgType);
        } catch (IllegalStateException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.UNINSTATIATE_FAILURE);
            throw e;
        } catch (SecurityException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.UNINSTATIATE_FAILURE);
            throw e;
        }
    }

    private static void testInstantiate(DrbgType drbgType) {
        BaseDrbg baseDrbg = null;
        InstantiateVector[] vectors = DrbgTestVectors.vectorsFor(drbgType);
        // A null or empty vector set counts as a failure; the bad-entropy check below also reads
        // vectors[0].
        if (vectors == null || vectors.length < 1) {
            throw new SecurityException("Unexpected exception thrown during self-test.");
        }
        for (int i = 0; i < vectors.length; i++) {
            try {
                baseDrbg = DrbgFactory.createDrbg(drbgType, null, vectors[i].strength);
                // Fixed test entropy makes instantiation deterministic, so the state can be
                // matched against the vector.
                baseDrbg.entropyType = BaseDrbg.ENTROPY_TEST_FIXED;
                boolean exceptionOccurred = false;
                try {
                    baseDrbg.setAlgorithmParams(vectors[i].params);
                } catch (InvalidAlgorithmParameterException e) {
                    exceptionOccurred = true;
                }
                // The parameter error must occur exactly when the vector expects one.
                if (exceptionOccurred != vectors[i].expectError) {
                    throw new IllegalStateException("Implementation failed self-test: Instantiate Test " + i + ".");
                } else if (!((vectors[i].expectError || Arrays.equals(baseDrbg.key, vectors[i].key)) && Arrays.equals(baseDrbg.stateValue, vectors[i].stateV) && Arrays.equals(baseDrbg.stateAux, vectors[i].stateC) && baseDrbg.reseedCounter == vectors[i].counter)) {
                    throw new IllegalStateException("Implementation failed self-test, expected state not created: Instantiate Test " + i + ".");
                }
            } finally {
                SensitiveDataClearer.clear(baseDrbg);
            }
        }
        try {
            // The bad-entropy case uses strength 128 and the first vector's parameters.
            baseDrbg = DrbgFactory.createDrbg(drbgType, null, 128);
            // Failing entropy must make instantiation throw IllegalStateException, which is
            // swallowed as a pass. A normal return falls through to the SecurityException.
            baseDrbg.entropyType = BaseDrbg.ENTROPY_TEST_FAIL;
            try {
                baseDrbg.setAlgorithmParams(vectors[0].params);
                throw new SecurityException("Implementation failed self-test: Instantiate Test - Bad entropy.");
            } catch (IllegalStateException e) {
            } catch (InvalidAlgorithmParameterException e) {
                throw new SecurityException("Unexpected exception thrown during self-test.");
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbg);
        }
    }

    private static void testGenerate(DrbgType drbgType) {
        BaseDrbg baseDrbg = null;
        DrbgState[] vectors = KatVectors.stateVectors(drbgType);
        for (int i = 0; i < vectors.length; i++) {
            try {
                baseDrbg = createTestState(drbgType, vectors[i]);
                byte[] output = new byte[baseDrbg.getOutputLength()];
                baseDrbg.nextBytes(output, 0, output.length);
                // After one output-length generate, key, V, C and reseedCounter must equal the
                // vector's entropyInput, nonce, personalization and reseedCounter fields, and the
                // output its seedMaterial.
                if (!Arrays.equals(baseDrbg.key, vectors[i].entropyInput) || !Arrays.equals(baseDrbg.stateValue, vectors[i].nonce) || !Arrays.equals(baseDrbg.stateAux, vectors[i].personalization) || baseDrbg.reseedCounter != vectors[i].reseedCounter) {
                    throw new IllegalStateException("Implementation failed self-test, expected state not created: Instantiate Test " + i + ".");
                } else if (!Arrays.equals(output, vectors[i].seedMaterial)) {
                    throw new IllegalStateException("Implementation failed self-test, expected output not created: Generate Test " + i + ".");
                }
            } finally {
                SensitiveDataClearer.clear(baseDrbg);
            }
        }
        // The reseed and operational-parameter checks run once, after all generate vectors pass,
        // and the reseed check reuses the first vector.
        testReseed(drbgType, vectors[0]);
        testOperationalParams(drbgType);
    }

    /**
     * Builds a DRBG that already holds a known state without instantiating it: first-block
     * withholding is off so the first block is emitted, entropy is fixed, and prediction
     * resistance follows predictionFlag.
     */
    private static BaseDrbg createTestState(DrbgType drbgType, DrbgState kv) {
        HmacDrbg hmacDrbg;
        BaseDrbg b = DrbgFactory.createDrbg(drbgType, null, kv.securityStrength);
        b.selfTestEnabled = false;
        b.entropyType = BaseDrbg.ENTROPY_TEST_FIXED;
        b.predictionResistance = kv.predictionFlag == 1;
        // Gives generateBlock's continuous comparison, when it runs, a block of output length to
        // compare with.
        b.previousBlock = new byte[b.getOutputLength()];
        // HMAC state mirrors resetKeyState, with V all 0x01, and macKey is set from a copy of K.
        if (drbgType == DrbgType.HMACDRBG) {
            hmacDrbg = (HmacDrbg) b;
            b.key = new byte[hmacDrbg.getOutputLength()];
            b.stateValue = new byte[hmacDrbg.getOutputLength()];
            b.initialSeed = new byte[hmacDrbg.getOutputLength()];
            for (int i = 0; i < b.stateValue.length; i++) {
                b.stateValue[i] = 1;
            }
            byte[] key = CloneUtil.cloneBytes(b.key);
            hmacDrbg.macKey = new SecretKeyImpl(null, key, 0, key.length);
        }
        if (drbgType == DrbgType.HASHDRBG) {
            HashDrbg hashDrbg = (HashDrbg) b;
            // V is derived from a zero block of the seed length in bytes (440 bits gives 55
            // bytes), and C from a zero byte followed by V, in the same way as initState.
            int byteLen = (hashDrbg.getSeedLength() + 7) / 8;
            b.stateValue = new byte[byteLen];
            b.initialSeed = new byte[byteLen];
            b.stateValue = DrbgUtils.hashDerivation(hashDrbg.primitive, b.stateValue, hashDrbg.getSeedLength());
            b.stateAux = DrbgUtils.hashDerivation(hashDrbg.primitive, ByteArrays.concat(new byte[]{0}, b.stateValue), hashDrbg.getSeedLength());
        }
        if (drbgType == DrbgType.CTRDRBG) {
            CtrDrbg ctrDrbg = (CtrDrbg) b;
            b.key = new byte[((ctrDrbg.getSeedBits() + 7) / 8)];
            b.stateValue = new byte[ctrDrbg.getOutputLength()];
            b.initialSeed = new byte[ctrDrbg.getSeedLength()];
            for (int i = 0; i < b.stateValue.length; i++) {
                b.stateValue[i] = 1;
            }
            ctrDrbg.setCipherKey(CloneUtil.cloneBytes(b.key));
        }
        b.initialSeed[0] = -1;
        b.initialized = true;
        // A vector with input supplies additional input for the generate; an empty one leaves
        // inputBuffer as created.
        if (kv.inputBuffer.length > 0) {
            b.inputBuffer = CloneUtil.cloneBytes(kv.inputBuffer);
            b.inputLength = b.inputBuffer.length;
        }
        return b;
    }

    private static void testReseed(DrbgType drbgType, DrbgState vector) throws CryptoException {
        BaseDrbg baseDrbg = null;
        try {
            baseDrbg = createTestState(drbgType, vector);
            // With failing entropy the generate call must throw IllegalStateException; any other
            // outcome fails the test.
            baseDrbg.reseedCounter = BaseDrbg.reseedInterval;
            baseDrbg.entropyType = BaseDrbg.ENTROPY_TEST_FAIL;
            byte[] output = new byte[vector.seedMaterial.length];
            try {
                baseDrbg.nextBytes(output, 0, output.length);
                throw new SecurityException("Implementation failed self-test: Instantiate Test - Bad entropy.");
            } catch (IllegalStateException e) {
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbg);
        }
    }

    private static void testOperationalParams(DrbgType drbgType) {
        BaseDrbg baseDrbg = null;
        try {
            baseDrbg = DrbgFactory.createDrbg(drbgType, null, 128);
            int i = 0;
            // Every entry must be rejected: acceptance throws, and the index only advances on
            // InvalidAlgorithmParameterException.
            while (i < KatVectors.operationalParams.length) {
                try {
                    baseDrbg.setOperationalParameters(KatVectors.operationalParams[i]);
                    throw new IllegalStateException("Implementation failed self-test: Set operational parameters " + i + ".");
                } catch (InvalidAlgorithmParameterException e) {
                    i++;
                }
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbg);
        }
    }

    private static void testClearState(DrbgType drbgType) {
        // Uses the first generate vector's state and clears it without generating.
        BaseDrbg b = createTestState(drbgType, KatVectors.stateVectors(drbgType)[0]);
        // The arrays are kept by reference so that, after clearing, they can be checked as wiped
        // in place and not just dropped.
        byte[] key = b.key;
        byte[] stateValue = b.stateValue;
        byte[] stateAux = b.stateAux;
        byte[] inputBuff = b.inputBuffer;
        byte[] previousBlock = b.previousBlock;
        b.clearSensitiveData();
        // Clearing must null every state field, zero the counter, turn off prediction resistance
        // and leave each old array all zero.
        if (b.key != null || b.stateValue != null || b.stateAux != null || b.inputBuffer != null || b.previousBlock != null || b.reseedCounter != 0 || b.predictionResistance || hasNonZero(key) || hasNonZero(stateValue) || hasNonZero(stateAux) || hasNonZero(inputBuff) || hasNonZero(previousBlock)) {
            throw new IllegalStateException("Implementation failed self-test: clear sensitive data");
        }
    }

    private static boolean hasNonZero(byte[] array) {
        if (array == null) {
            return false;
        }
        // ORing the bytes is nonzero exactly when some byte is: {0,0,4} gives 4, and a negative
        // byte keeps acc negative. A null array counts as having nothing to wipe.
        int acc = 0;
        for (byte b : array) {
            acc |= b;
        }
        return acc != 0;
    }
}
