/*
 * Exercises the three DRBGs that AlgorithmFactory creates, along with the entropy pool and
 * PoolRandom, often by reading and setting their package-level state directly. Before each test a
 * JDK SecureRandom becomes the entropy source, and after each test the FIPS property is cleared.
 * This undoes tests that switch FIPS mode on or replace the source. Known-answer tests make the
 * output reproducible with fixedEntropy and compare hex from secondOutput. The other tests cover
 * the self-test, state clearing, request limits, the continuous test and refusal when no entropy
 * source is set.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SecureRandom.HealthTestFailureReason;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DRBGs through AlgorithmFactory. Expected values: src/test/scripts/drbg_kat.py and
 * CtrDrbgKat.java, independent computations of SP 800-90A.
 */
public class DrbgTest {
    /**
     * Each looped test runs over all three DRBG kinds.
     */
    private static final String[] NAMES = {"HMACDRBG", "HASHDRBG", "CTRDRBG"};

    @Before
    public void setSource() {
        // The method reference turns a fresh JDK SecureRandom's generateSeed(int) into the entropy
        // source for each test.
        EntropyManager.setEntropySource(new java.security.SecureRandom()::generateSeed);
    }

    @After
    public void fipsOff() {
        // Removing the property, rather than setting it to false, gives the next test FipsMode's
        // own default.
        System.clearProperty(FipsMode.PROPERTY);
    }

    /**
     * Takes name, value pairs. An odd count throws ArrayIndexOutOfBoundsException at the last
     * name, and a non-String name fails the cast.
     */
    static AlgInputParams params(Object... nameValues) {
        AlgInputParams p = AlgorithmFactory.newAlgInputParams();
        for (int i = 0; i < nameValues.length; i += 2) {
            p.set((String) nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    static BaseDrbg fixedEntropy(String name) {
        BaseDrbg d = (BaseDrbg) AlgorithmFactory.newSecureRandom(name);
        // The field is set before the first nextBytes, so all output comes from the fixed test
        // entropy and can be compared with the hex strings below.
        d.entropyType = DrbgUtils.ENTROPY_TEST_FIXED;
        return d;
    }

    /** Two generate calls of 40 bytes, each after the given operational parameters; the second. */
    static String secondOutput(BaseDrbg d, AlgInputParams ops) {
        byte[] out = new byte[40];
        for (int i = 0; i < 2; i++) {
            // The parameters are applied before each of the two calls; null leaves the DRBG as it
            // is.
            if (ops != null) {
                d.setOperationalParameters(ops);
            }
            // out is reused, so only the second call's 40 bytes remain to be formatted.
            d.nextBytes(out);
        }
        // HexFormat.of() writes lowercase hex, which matches the case of the expected strings.
        return HexFormat.of().formatHex(out);
    }

    @Test
    public void selfTestPassesAtEachStrength() {
        for (String name : NAMES) {
            // Three kinds times three strengths makes nine instances. Each one runs its self-test
            // and then produces 100 bytes to show it still works afterwards.
            for (int strength : new int[] {128, 192, 256}) {
                BaseDrbg d = (BaseDrbg) AlgorithmFactory.newSecureRandom(name);
                d.setAlgorithmParams(params("securityStrength", strength));
                d.selfTest();
                d.nextBytes(new byte[100]);
            }
        }
    }

    @Test
    public void aWrongKnownAnswerFailsTheSelfTestAndBlocksOutput() {
        // Flipping a bit in this vector makes the self-test's comparison fail, as the assertion
        // expects. The finally block flips it back, so later tests see the real vector.
        byte[] expected = KatVectors.stateVectors(DrbgType.HMACDRBG)[1].seedMaterial;
        SecureRandom r = AlgorithmFactory.newSecureRandom("HMACDRBG");
        expected[3] ^= 1;
        try {
            assertThrows(SecurityException.class, ((BaseDrbg) r)::selfTest);
        } finally {
            expected[3] ^= 1;
        }
        // After a failed self-test, output stays blocked without another call to selfTest.
        assertThrows(SecurityException.class, () -> r.nextBytes(new byte[1]));
    }

    @Test
    public void fixedEntropyCasesMatchSp80090a() {
        // Each row holds a DRBG name, then the plain second output, then the output after a clear
        // with additional input at strength 128, then the output of a fresh instance with
        // prediction resistance.
        String[][] cases = {
            {"HMACDRBG", "d3267114d60c0891065f2d8f2d82abb9b145ad0caeebae1ca26fc932f8abdc83a3750f0548800828",
                "7e4d43e860e4b1544017c0f10aca8233e71bdd1fcdf4867560f33836dac1d77ba2e809de1ee6e394",
                "9893c844d76f33e15b5425212212ab6a4891f6ebfd85b1473eb26eca3c9dee0f5de20f0b206daa26"},
            {"HASHDRBG", "dd9d88561bce18fc38a849464daec05ef0a9d47ada65053b5a969357a50f75e9faf28167080d10b0",
                "a8f8b764bff8beec3a3a18a5652f8e5b0da59ab3fdeb246fac343f4376fdefe53cfe30c631696712",
                "097a3cd9a9fdbb272bf67a5d48ca6aa8a6b0b7732d341915c2ce7ea6f11a38501cb4a50b1edd5b2d"},
            {"CTRDRBG", "391e6dd62153e75eb30e2ab8c0a178069d5109cbd5b32176331926395c7a7314fee37908086f8596",
                "d7f8a897653ef536e923dc170a8d040daf3eae1b9588e6c14b151f4e7baff1a7f9c76682bc823c1c",
                "49e730ad33073b74e00b06b3232cb434e4b1ae18cf74bae2fc5480e120742d1e88fce85b3132a3ba"},
        };
        for (String[] c : cases) {
            BaseDrbg d = fixedEntropy(c[0]);
            assertEquals(c[0], c[1], secondOutput(d, null));
            // The same object still generates after the clear, so the second row value is produced
            // from a fresh start with the new parameters.
            d.clearSensitiveData();
            assertEquals(c[0] + " additional input after a clear", c[2], secondOutput(d,
                params("securityStrength", 128, "additionalInput", "additional input".getBytes())));
            // A new instance keeps this case independent of the state the earlier calls left.
            assertEquals(c[0] + " prediction resistance", c[3], secondOutput(fixedEntropy(c[0]),
                params("securityStrength", 128, "predictionResistance", 1)));
        }
    }

    /** The strength set before first use picks the digest (SHA-256, SHA-224) or AES key size. */
    @Test
    public void strengthSetBeforeFirstUseSizesTheDrbg() {
        // Each row holds a name, a security strength and the expected second output. CTRDRBG also
        // runs at 112, a strength outside the self-test loop.
        String[][] cases = {
            {"HMACDRBG", "256", "4e7b0abc7e4b8f8bb434a4156d3b0f11bab27b338edcee268caf4d36b73e07118ced6ace5392e841"},
            {"HASHDRBG", "192", "70064895c7a432676547a5886b110d25f74c70575352539d6bcb578956154fcc40832336bfb258ee"},
            {"CTRDRBG", "256", "f4f098e6b8415d965025e623d3d6576fe492f67ca1514c1ee3ebad5436f56d9e8ddb50c57a3b037d"},
            {"CTRDRBG", "112", "fa303c5e0a3a8a910534b6fe56bd3c68c1b8a957a6941a98667c931bbeea0526b88b77340453ef4b"},
        };
        for (String[] c : cases) {
            BaseDrbg d = fixedEntropy(c[0]);
            // The personalization string is two zero bytes, applied together with the strength
            // before any output.
            d.setAlgorithmParams(params("securityStrength", Integer.parseInt(c[1]), "personalizationString",
                new byte[2]));
            assertEquals(c[0] + " " + c[1], c[2], secondOutput(d, null));
            // Once the DRBG has generated, any later setAlgorithmParams call throws, even with
            // null.
            assertThrows(SecurityException.class, () -> d.setAlgorithmParams(null));
        }
    }

    /** newInstance draws 20 bytes from the original, and leaves it otherwise as it was. */
    @Test
    public void newInstanceLeavesTheOriginalStream() {
        for (String name : NAMES) {
            // Two fixed-entropy instances of the same kind start with identical streams.
            BaseDrbg d = fixedEntropy(name);
            BaseDrbg e = fixedEntropy(name);
            byte[] a = new byte[40];
            byte[] b = new byte[40];
            d.nextBytes(a);
            e.nextBytes(b);
            d.newInstance().nextBytes(new byte[40]);
            // e skips 20 bytes to match the draw that d's newInstance takes from d, so the next 40
            // bytes of both must agree.
            e.nextBytes(new byte[20]);
            d.nextBytes(a);
            e.nextBytes(b);
            assertArrayEquals(name, b, a);
        }
    }

    @Test
    public void failureClearingAndLimits() {
        for (String name : NAMES) {
            BaseDrbg d = (BaseDrbg) AlgorithmFactory.newSecureRandom(name);
            byte[] a = new byte[64];
            byte[] b = new byte[64];
            d.nextBytes(a);
            // A child made by newInstance must not repeat its parent's bytes.
            d.newInstance().nextBytes(b);
            assertFalse(name, Arrays.equals(a, b));
            // 0x10001 is 65537 bytes, one more than the 65536-byte request that the next line
            // shows is allowed.
            assertThrows(SecurityException.class, () -> d.nextBytes(new byte[0x10001]));
            d.nextBytes(new byte[0x10000]);

            // References are kept from before the clear so the test can check that the arrays
            // themselves were zeroed, not just dropped.
            byte[][] held = {d.key, d.stateValue, d.stateAux, d.previousBlock};
            d.clearSensitiveData();
            assertTrue(name, d.key == null && d.stateValue == null && d.stateAux == null
                && d.previousBlock == null && d.inputBuffer == null && d.reseedCounter == 0);
            for (byte[] h : held) {
                // Null is accepted for arrays that a given DRBG kind has not filled.
                assertTrue(name, h == null || ByteArrays.isZero(h));
            }

            BaseDrbg e = (BaseDrbg) AlgorithmFactory.newSecureRandom(name);
            // After a forced failure both generation and reseeding are refused; setSeed throws
            // even with a null seed.
            e.forceSelfTestFailure(HealthTestFailureReason.GENERATE_FAILURE);
            assertThrows(SecurityException.class, () -> e.nextBytes(new byte[1]));
            assertThrows(SecurityException.class, () -> e.setSeed(null));
        }
    }

    /** Replays one generate call from its starting state: the same block comes out again. */
    @Test
    public void repeatedBlockFailsTheContinuousTestInFipsModeOnly() {
        for (boolean fips : new boolean[] {false, true}) {
            // The loop runs with FIPS mode off and then on; fipsOff removes the property after the
            // test.
            System.setProperty(FipsMode.PROPERTY, String.valueOf(fips));
            for (String name : NAMES) {
                BaseDrbg d = (BaseDrbg) AlgorithmFactory.newSecureRandom(name);
                byte[] out = new byte[16];
                d.nextBytes(out);
                // These copies capture key, V, C and the counter as they stand before the second
                // generate call.
                byte[] key = CloneUtil.cloneBytes(d.key);
                byte[] v = CloneUtil.cloneBytes(d.stateValue);
                byte[] c = CloneUtil.cloneBytes(d.stateAux);
                long counter = d.reseedCounter;
                d.nextBytes(out);
                // first holds the block the second call produced.
                byte[] first = out.clone();
                d.key = key;
                d.stateValue = v;
                d.stateAux = c;
                d.reseedCounter = counter;
                // CtrDrbg also gets the restored key through setCipherKey, so its cipher replays
                // from the saved state.
                if (d instanceof CtrDrbg) {
                    ((CtrDrbg) d).setCipherKey(key);
                }
                if (fips) {
                    // With FIPS mode on, the replayed block equals the last one and the continuous
                    // test throws.
                    assertThrows(name, SecurityException.class, () -> d.nextBytes(out));
                } else {
                    d.nextBytes(out);
                    // With FIPS mode off, the replay is accepted and gives exactly the same bytes.
                    assertArrayEquals(name, first, out);
                }
            }
        }
    }

    @Test
    public void noEntropySourceIsRefused() {
        // Removes the source; both a DRBG and PoolRandom then throw IllegalStateException on their
        // first output, and setSource restores a source before the next test.
        EntropyManager.reset();
        assertThrows(IllegalStateException.class,
            () -> AlgorithmFactory.newSecureRandom("HMACDRBG").nextBytes(new byte[1]));
        assertThrows(IllegalStateException.class,
            () -> new PoolRandom(new EngineParams()).nextBytes(new byte[1]));
    }

    /** Yields the bytes 0, 1, 2, ... */
    static final class CountingSource implements EntropySource {
        /**
         * The int keeps rising, but the byte cast keeps only its low 8 bits, so after 0xff the
         * bytes start again at 0x00.
         */
        private int next;

        @Override
        public byte[] generateSeed(int length) {
            byte[] b = new byte[length];
            for (int i = 0; i < length; i++) {
                b[i] = (byte) next++;
            }
            return b;
        }
    }

    @Test
    public void pooledSourceServesSeedThroughItsBuffer() {
        EntropyManager.setEntropySource(new CountingSource());
        // The first bytes served are 0x14 to 0x1b, so 20 source bytes were taken before this
        // request. The next 15-byte request continues at 0x1c with no gap.
        assertEquals("1415161718191a1b", HexFormat.of().formatHex(EntropyManager.getSeed(8)));
        assertEquals("1c1d1e1f202122232425262728292a",
            HexFormat.of().formatHex(EntropyManager.getSeed(15)));
    }

    @Test
    public void poolRandomFollowsItsSourceAndSeed() {
        EntropyManager.setEntropySource(new CountingSource());
        // With the counting source, PoolRandom's output is fixed, so it can be compared with a hex
        // string.
        PoolRandom p = new PoolRandom(new EngineParams());
        byte[] a = new byte[50];
        p.nextBytes(a);
        assertEquals("97ede6954bae3c89f07bc7e86bd9ca367467bd1b66196687081e2ce5bff5a0efeb6106d9edd236d24df0"
            + "7b2faeb0b44c96a3", HexFormat.of().formatHex(a));
        // The expected value after setSeed shows that the seed changes the stream that follows.
        p.setSeed("seed".getBytes());
        byte[] b = new byte[20];
        p.nextBytes(b);
        assertEquals("4f6162104aaaa9aab5dbef14f4694a81c40c2b22", HexFormat.of().formatHex(b));
        // The child from newInstance and the parent must not produce the same 50 bytes.
        SecureRandom q = p.newInstance();
        p.nextBytes(a);
        byte[] c = new byte[50];
        q.nextBytes(c);
        assertFalse(Arrays.equals(a, c));
    }

    /** The first output set only starts the continuous test; the next comes out unchanged. */
    @Test
    public void poolRandomHoldsBackItsFirstSetInFipsMode() {
        // The property is set before construction, and fipsOff clears it afterwards.
        System.setProperty(FipsMode.PROPERTY, "true");
        EntropyManager.setEntropySource(new CountingSource());
        byte[] a = new byte[40];
        new PoolRandom(new EngineParams()).nextBytes(a);
        // These bytes begin with the last 10 of the 50 that poolRandomFollowsItsSourceAndSeed
        // expects from the same source, so FIPS mode shifts the stream by 40 bytes.
        assertEquals("4df07b2faeb0b44c96a3265608d76cb0bb19ecfd6fcc916e627c04ef56879923c3a051fdd61d03f4",
            HexFormat.of().formatHex(a));
    }
}
