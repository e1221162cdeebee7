package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

/**
 * The AES-GCM known answer test: test case 2 of the GCM specification (zero key, zero IV, one zero
 * block).
 */
public class GcmTest extends SymmetricCipherTest {

    private static final TestVector[] vectors = {new TestVector("AES/GCM/NoPad", 16, null,
            buildParams(), new byte[16], ByteConverter.hexStringToByteArray(
                    "0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf"))};

    private static AlgInputParams buildParams() {
        final AlgInputParams params = new InputParamsImpl(null);
        params.set("rawIv", new byte[12]);
        return params;
    }

    public GcmTest() {
        super(vectors);
    }

    @Override
    public String getName() {
        return "AES/GCM/NoPad";
    }
}
