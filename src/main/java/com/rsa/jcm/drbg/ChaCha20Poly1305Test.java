/*
 * Builds the fixed vector for the ChaCha20-Poly1305 known answer test and hands it to
 * SymmetricCipherTest, which does the actual cipher run and comparison. The nonce and the AAD
 * length go into an AlgInputParams, and the key, input, expected output and AAD bytes go straight
 * into the TestVector.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;

public class ChaCha20Poly1305Test extends SymmetricCipherTest {

    /**
     * Positions are fixed: key, nonce, plaintext, ciphertext with tag, AAD. The vector below reads
     * them by index, so reordering breaks it.
     */
    private static final byte[][] fixtures = {
            ByteConverter.hexStringToByteArray("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f"),
            ByteConverter.hexStringToByteArray("070000004041424344454647"),
            ByteConverter.hexStringToByteArray("4c616469657320616e642047656e746c656d656e206f662074686520636c6173" +
                    "73206f66202739393a204966204920636f756c64206f6666657220796f75206f6e6c79206f6e65" +
                    "2074697020666f7220746865206675747572652c2073756e73637265656e20776f756c64206265" +
                    "2069742e"),
            ByteConverter.hexStringToByteArray("d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d6" +
                    "3dbea45e8ca9671282fafb69da92728b1a71de0a9e060b2905d6a5b67ecd3b36" +
                    "92ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc" +
                    "3ff4def08e4b7a9de576d26586cec64b6116" +
                    "1ae10b594f09e26a7e902ecbd0600691"),
            ByteConverter.hexStringToByteArray("50515253c0c1c2c3c4c5c6c7")
    };
    /**
     * The 256 matches the key size, since 64 hex digits give 32 bytes. The AAD length is computed
     * from fixtures[4] so it always matches the AAD bytes passed as the last argument.
     */
    private static final TestVector[] vectors = {new TestVector("ChaCha20-Poly1305", 256,
            fixtures[0], buildParams(fixtures[1], fixtures[4].length),
            fixtures[2], fixtures[3], fixtures[4])};

    /**
     * aad is a byte count. For this vector the 24 hex digits of fixtures[4] give 12, the same size
     * as the 12-byte nonce.
     */
    private static AlgInputParams buildParams(final byte[] nonce, final int aad) {
        final AlgInputParams params = new InputParamsImpl(null);
        params.set("nonce", nonce);
        params.set("authDataLen", aad);
        return params;
    }

    public ChaCha20Poly1305Test() {
        super(vectors);
    }

    @Override
    public String getName() {
        return "ChaCha20-Poly1305";
    }
}
