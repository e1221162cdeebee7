package com.rsa.jcm.drbg;

/**
 * The CTR DRBG Monte Carlo test: CtrKatTest's DRBG gives 16 bytes, which go back in as additional
 * input (setSeed) for the next 16, 1000 times in all. The expected last output was computed
 * independently in Python, as CtrKatTest's was.
 */
public class CtrMonteCarloTest extends AlgorithmTest {

    private static final byte[] expected =
            ByteConverter.hexStringToByteArray("46f4e6a5710a3b45ee608a8faf206384");

    public CtrMonteCarloTest() {
        super(1);
    }

    @Override
    public boolean test(int testnum) {
        final CtrDrbg drbg = CtrKatTest.instantiated(this);
        final byte[] output = new byte[16];
        drbg.nextBytes(output);
        for (int i = 1; i < 1000; i++) {
            drbg.setSeed(output);
            drbg.nextBytes(output);
        }
        drbg.clearSensitiveData();
        return ByteArrays.equalsRange(expected, 0, expected.length, output, 0, output.length);
    }

    @Override
    public String getName() {
        return "CTRDRBG/MCT";
    }
}
