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
     * Puts the DRBG back on entropy type 1 and turns off the self-test flag.
     */
    public static void reset(BaseDrbg baseDrbg) {
        baseDrbg.entropyType = 1;
        baseDrbg.selfTestEnabled = false;
    }

    /**
     * Runs the instantiate, generate and clear tests in that order and stops at the first failure.
     * Before rethrowing an IllegalStateException or SecurityException, it records the matching
     * health-test reason. Any other exception passes through without a reason being recorded.
     */
    public static void runSelfTests(BaseDrbg baseDrbg, DrbgType drbgType) throws CryptoException {
        try {
            testInstantiate(drbgType);
        } catch (IllegalStateException e) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.INSTANTIATION_FAILURE);
            throw e;
        } catch (SecurityException e2) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.INSTANTIATION_FAILURE);
            throw e2;
        }
        try {
            testGenerate(drbgType);
        } catch (IllegalStateException e3) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.GENERATE_FAILURE);
            throw e3;
        } catch (SecurityException e4) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.GENERATE_FAILURE);
            throw e4;
        }
        try {
            testClearState(drbgType);
        } catch (IllegalStateException e5) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.UNINSTATIATE_FAILURE);
            throw e5;
        } catch (SecurityException e6) {
            baseDrbg.forceSelfTestFailure(SecureRandom.HealthTestFailureReason.UNINSTATIATE_FAILURE);
            throw e6;
        }
    }

    private static void testInstantiate(DrbgType drbgType) {
        BaseDrbg baseDrbgFor = null;
        InstantiateVector[] test_vectors = DrbgTestVectors.vectorsFor(drbgType);
        // A null or empty vector set counts as a failure; the bad-entropy check below also reads
        // test_vectors[0].
        if (test_vectors == null || test_vectors.length < 1) {
            throw new SecurityException("Unexpected exception thrown during self-test.");
        }
        for (int i = 0; i < test_vectors.length; i++) {
            try {
                baseDrbgFor = DrbgFactory.createDrbg(drbgType, null, test_vectors[i].strength);
                baseDrbgFor.entropyType = 1;
                boolean exceptionOccurred = false;
                try {
                    baseDrbgFor.setAlgorithmParams(test_vectors[i].params);
                } catch (InvalidAlgorithmParameterException e) {
                    exceptionOccurred = true;
                }
                // The test fails both when a vector that should be rejected is accepted and when a
                // valid vector is rejected.
                if (exceptionOccurred != test_vectors[i].expectError) {
                    throw new IllegalStateException("Implementation failed self-test: Instantiate Test " + i + ".");
                } else if (!((test_vectors[i].expectError || Arrays.equals(baseDrbgFor.key, test_vectors[i].key)) && Arrays.equals(baseDrbgFor.stateValue, test_vectors[i].stateV) && Arrays.equals(baseDrbgFor.stateAux, test_vectors[i].stateC) && baseDrbgFor.reseedCounter == test_vectors[i].counter)) {
                    throw new IllegalStateException("Implementation failed self-test, expected state not created: Instantiate Test " + i + ".");
                }
            } finally {
                SensitiveDataClearer.clear(baseDrbgFor);
            }
        }
        try {
            baseDrbgFor = DrbgFactory.createDrbg(drbgType, null, 128);
            // Entropy type 2 must make instantiation throw IllegalStateException, which is
            // swallowed as a pass. A normal return falls through to the SecurityException.
            baseDrbgFor.entropyType = 2;
            try {
                baseDrbgFor.setAlgorithmParams(test_vectors[0].params);
                throw new SecurityException("Implementation failed self-test: Instantiate Test - Bad entropy.");
            } catch (IllegalStateException e2) {
            } catch (InvalidAlgorithmParameterException e3) {
                // A parameter rejection is not the failure this case expects, so it counts as an
                // error.
                throw new SecurityException("Unexpected exception thrown during self-test.");
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbgFor);
        }
    }

    private static void testGenerate(DrbgType drbgType) {
        BaseDrbg baseDrbg = null;
        DrbgState[] generate_vectors = KatVectors.stateVectors(drbgType);
        for (int i = 0; i < generate_vectors.length; i++) {
            try {
                baseDrbg = createTestState(drbgType, generate_vectors[i]);
                // Generates exactly one output block.
                byte[] output = new byte[baseDrbg.getOutputLength()];
                baseDrbg.nextBytes(output, 0, output.length);
                // The state is checked before the output, so a state mismatch is reported ahead of
                // an output mismatch.
                if (!Arrays.equals(baseDrbg.key, generate_vectors[i].entropyInput) || !Arrays.equals(baseDrbg.stateValue, generate_vectors[i].nonce) || !Arrays.equals(baseDrbg.stateAux, generate_vectors[i].personalization) || baseDrbg.reseedCounter != generate_vectors[i].reseedCounter) {
                    throw new IllegalStateException("Implementation failed self-test, expected state not created: Instantiate Test " + i + ".");
                } else if (!Arrays.equals(output, generate_vectors[i].seedMaterial)) {
                    throw new IllegalStateException("Implementation failed self-test, expected output not created: Generate Test " + i + ".");
                }
            } finally {
                SensitiveDataClearer.clear(baseDrbg);
            }
        }
        // Reuses the first vector, so the vector set must contain at least one entry.
        testReseed(drbgType, generate_vectors[0]);
        testOperationalParams(drbgType);
    }

    /**
     * Builds a DRBG in a fixed, known state without running instantiate. Because selfTestEnabled
     * is false, the first generated block is emitted rather than held back.
     */
    private static BaseDrbg createTestState(DrbgType drbgType, DrbgState kv) {
        HmacDrbg hmacDrbg;
        BaseDrbg b = DrbgFactory.createDrbg(drbgType, null, kv.securityStrength);
        b.selfTestEnabled = false;
        b.entropyType = 1;
        b.predictionResistance = kv.predictionFlag == 1;
        b.savedSeed = new byte[b.getOutputLength()];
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
            // Converts the seed length from bits to bytes, rounding up: 440 gives 55 and 888 gives
            // 111.
            int byteLen = (hashDrbg.getSeedLength() + 7) / 8;
            b.stateValue = new byte[byteLen];
            b.initialSeed = new byte[byteLen];
            b.stateValue = DrbgUtils.hashDerivation(hashDrbg.primitive, b.stateValue, hashDrbg.getSeedLength());
            // C is derived from 0x00 followed by V, the same derivation instantiate uses.
            b.stateAux = DrbgUtils.hashDerivation(hashDrbg.primitive, ByteArrays.concat(new byte[]{0}, b.stateValue), hashDrbg.getSeedLength());
        }
        if (drbgType == DrbgType.CTRDRBG) {
            CtrDrbg ctrDrbg = (CtrDrbg) b;
            // Rounds the seed bits up to whole bytes for the key length.
            b.key = new byte[((ctrDrbg.getSeedBits() + 7) / 8)];
            b.stateValue = new byte[ctrDrbg.getOutputLength()];
            b.initialSeed = new byte[ctrDrbg.getSeedLength()];
            for (int i2 = 0; i2 < b.stateValue.length; i2++) {
                b.stateValue[i2] = 1;
            }
            ctrDrbg.setCipherKey(CloneUtil.cloneBytes(b.key));
        }
        // Only the first byte of initialSeed is set to 0xFF; the rest stays zero, so initialSeed
        // must not be empty.
        b.initialSeed[0] = -1;
        b.initialized = true;
        // An empty inputBuffer in the vector leaves the DRBG with no additional input.
        if (kv.inputBuffer.length > 0) {
            b.inputBuffer = CloneUtil.cloneBytes(kv.inputBuffer);
            b.inputLength = b.inputBuffer.length;
        }
        return b;
    }

    private static void testReseed(DrbgType drbgType, DrbgState generate_vector) throws CryptoException {
        BaseDrbg baseDrbg = null;
        try {
            baseDrbg = createTestState(drbgType, generate_vector);
            // 2^48. With entropy type 2 the generate call must throw IllegalStateException; any
            // other outcome fails the test.
            baseDrbg.reseedCounter = 281474976710656L;
            baseDrbg.entropyType = 2;
            byte[] output = new byte[generate_vector.seedMaterial.length];
            try {
                baseDrbg.nextBytes(output, 0, output.length);
                throw new SecurityException("Implementation failed self-test: Instantiate Test - Bad entropy.");
            } catch (IllegalStateException e) {
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbg);
        }
    }

    /**
     * Every entry in operationalParams must be rejected. The index advances only on rejection, and
     * an accepted entry throws.
     */
    private static void testOperationalParams(DrbgType drbgType) {
        BaseDrbg baseDrbgFor = null;
        try {
            baseDrbgFor = DrbgFactory.createDrbg(drbgType, null, 128);
            int i = 0;
            while (i < KatVectors.operationalParams.length) {
                try {
                    baseDrbgFor.setOperationalParameters(KatVectors.operationalParams[i]);
                    throw new IllegalStateException("Implementation failed self-test: Set operational parameters " + i + ".");
                } catch (InvalidAlgorithmParameterException e) {
                    i++;
                }
            }
        } finally {
            SensitiveDataClearer.clear(baseDrbgFor);
        }
    }

    private static void testClearState(DrbgType drbgType) {
        // Keeps references to the arrays before clearing so it can check they were zeroed in place
        // and not just dropped.
        BaseDrbg b = createTestState(drbgType, KatVectors.stateVectors(drbgType)[0]);
        byte[] key = b.key;
        byte[] stateValue = b.stateValue;
        byte[] stateAux = b.stateAux;
        byte[] inputBuff = b.inputBuffer;
        byte[] savedData = b.savedSeed;
        b.clearSensitiveData();
        if (b.key != null || b.stateValue != null || b.stateAux != null || b.inputBuffer != null || b.savedSeed != null || b.reseedCounter != 0 || b.predictionResistance || hasNonZero(key) || hasNonZero(stateValue) || hasNonZero(stateAux) || hasNonZero(inputBuff) || hasNonZero(savedData)) {
            throw new IllegalStateException("Implementation failed self-test: clear sensitive data");
        }
    }

    /**
     * A null array counts as cleared. Every byte is ORed in with no early exit.
     */
    private static boolean hasNonZero(byte[] array) {
        if (array == null) {
            return false;
        }
        int acc = 0;
        for (byte b : array) {
            acc |= b;
        }
        return acc != 0;
    }
}
