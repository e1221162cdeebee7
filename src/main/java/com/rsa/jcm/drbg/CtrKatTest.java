package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

/**
 * The CTR DRBG known answer test: AES-256 with the derivation function, instantiated on the fixed
 * test entropy (32 zero bytes, nonce 0x10 then 15 zero bytes) with the personalization string
 * 00 01 ... 1f; its first 64 bytes. The expected value was computed independently in Python
 * (SP 800-90A CTR_DRBG over the cryptography package's AES).
 */
public class CtrKatTest extends AlgorithmTest {

    private static final byte[] expected = ByteConverter.hexStringToByteArray(
            "9368c24e678914182d551384a910fe8abbc4cc99195827465b08f6e3205f74df"
            + "625dc87416129e4617824b361a30d79fd2ad9842ec91180b825e96ddb44e26d6");

    public CtrKatTest() {
        super(1);
    }

    /**
     * A CTR DRBG of strength 256 on the fixed test entropy, serving its first block as outside
     * FIPS mode.
     */
    static CtrDrbg instantiated(AlgorithmTest test) {
        final CtrDrbg drbg = (CtrDrbg) DrbgFactory.createDrbg(DrbgType.CTRDRBG,
                (EngineParams) test.cryptoModule, 256);
        drbg.entropyType = BaseDrbg.ENTROPY_TEST_FIXED;
        drbg.selfTestEnabled = false;
        final AlgInputParams params = new InputParamsImpl(null);
        params.set("personalizationString", ByteArrays.sequentialBytes(32));
        drbg.setAlgorithmParams(params);
        return drbg;
    }

    @Override
    public boolean test(int testnum) {
        final CtrDrbg drbg = instantiated(this);
        final byte[] output = new byte[expected.length];
        drbg.nextBytes(output);
        drbg.clearSensitiveData();
        return ByteArrays.equalsRange(expected, 0, expected.length, output, 0, output.length);
    }

    @Override
    public String getName() {
        return "CTRDRBG";
    }
}
