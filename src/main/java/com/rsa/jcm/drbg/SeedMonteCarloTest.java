package com.rsa.jcm.drbg;

/**
 * The seed generator Monte Carlo test: PoolRandom on SeedKatTest's seed gives 20 bytes, which are
 * fed back with setSeed before the next 20, 1000 times in all. The expected last output was
 * computed independently in Python, as SeedKatTest's was.
 */
public class SeedMonteCarloTest extends AlgorithmTest {

    private static final byte[] expected =
            ByteConverter.hexStringToByteArray("b660d379360f40cbdefaa270d1ca7e8198048b8f");

    public SeedMonteCarloTest() {
        super(1);
    }

    @Override
    public boolean test(int testnum) {
        final PoolRandom random = SeedKatTest.seeded(this);
        final byte[] output = new byte[20];
        random.nextBytes(output);
        for (int i = 1; i < 1000; i++) {
            random.setSeed(output);
            random.nextBytes(output);
        }
        random.clearSensitiveData();
        return ByteArrays.equalsRange(expected, 0, expected.length, output, 0, output.length);
    }

    @Override
    public String getName() {
        return "PoolRandom/MCT";
    }
}
