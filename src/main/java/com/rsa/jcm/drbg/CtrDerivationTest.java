package com.rsa.jcm.drbg;

/**
 * The block cipher derivation function known answer test: BlockCipherDrbg.derive with AES-256 of
 * the bytes 00 01 ... 3f to 384 bits. The expected value was computed independently in Python
 * (SP 800-90A Block_Cipher_df over the cryptography package's AES).
 */
public class CtrDerivationTest extends AlgorithmTest {

    private static final byte[] expected = ByteConverter.hexStringToByteArray(
            "895139a1b752f16a7309d231a87b4e547eebc881bbf5d4f0c277bca587568e64"
            + "961149ea8d01c6589b3e107b6b509ca0");

    public CtrDerivationTest() {
        super(1);
    }

    @Override
    public boolean test(int testnum) {
        final BlockCipherDrbg drbg = (BlockCipherDrbg) DrbgFactory.createDrbg(DrbgType.CTRDRBG,
                (EngineParams) cryptoModule, 256);
        final byte[] output = drbg.derive(ByteArrays.sequentialBytes(64), 384);
        drbg.clearSensitiveData();
        return ByteArrays.equalsRange(expected, 0, expected.length, output, 0, output.length);
    }

    @Override
    public String getName() {
        return "CTRDRBG/DF";
    }
}
