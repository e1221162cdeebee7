package com.rsa.jcm.drbg;

/**
 * The seed generator known answer test: PoolRandom seeded with the bytes 0 to 19, its first 40
 * bytes. The expected value was computed independently in Python (hashlib.sha1 over the pool
 * zero-padded to 64 bytes; the pool then adds the hash plus one).
 */
public class SeedKatTest extends AlgorithmTest {

    private static final byte[] seed = ByteArrays.sequentialBytes(20);

    private static final byte[] expected = ByteConverter.hexStringToByteArray(
            "f60eb009afe7d4cd868c171346354641b8a70751a88e41b96b04a2d7130d8c5b846eff7d1a4a2e9d");

    public SeedKatTest() {
        super(1);
    }

    /**
     * A generator on the seed, serving its first output as outside FIPS mode.
     */
    static PoolRandom seeded(AlgorithmTest test) {
        final PoolRandom random = new PoolRandom((EngineParams) test.cryptoModule);
        random.fipsMode = false;
        random.setSeed(seed);
        return random;
    }

    @Override
    public boolean test(int testnum) {
        final PoolRandom random = seeded(this);
        final byte[] output = new byte[expected.length];
        random.nextBytes(output);
        random.clearSensitiveData();
        return ByteArrays.equalsRange(expected, 0, expected.length, output, 0, output.length);
    }

    @Override
    public String getName() {
        return "PoolRandom";
    }
}
