/*
 * Signs an empty message with a fixed seed and compares the signature byte for byte, then checks
 * verification against that message and a one-byte message. verify builds a fresh verifier on each
 * call, so no state carries over between the two checks.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.Signature;
import org.junit.Test;

/**
 * Ed25519 signatures. Expected values: RFC 8032 section 7.1, test 1.
 */
public class Ed25519SignatureTest {
    /**
     * A 32-byte private seed and its 32-byte public key.
     */
    static final byte[] SEED = ByteConverter.hexStringToByteArray(
            "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
    static final byte[] PUBLIC = ByteConverter.hexStringToByteArray(
            "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
    /**
     * 64 bytes, R followed by S.
     */
    static final byte[] SIGNATURE = ByteConverter.hexStringToByteArray(
            "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
            + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");

    static boolean verify(byte[] message) {
        Signature verifier = AlgorithmFactory.newSignature("Ed25519");
        verifier.initVerify(new Ed25519Key.Public(null, PUBLIC, 0, PUBLIC.length));
        verifier.update(message, 0, message.length);
        return verifier.verify(SIGNATURE, 0, SIGNATURE.length);
    }

    @Test
    public void signsRfc8032Test1AndVerifiesOnlyItsMessage() {
        Signature signer = AlgorithmFactory.newSignature("Ed25519");
        signer.initSign(new Ed25519Key.Private(null, SEED, 0, SEED.length), null, null);
        // The zero-length update leaves the message empty; Ed25519 signing is deterministic, so
        // the exact bytes can be compared.
        signer.update(new byte[0], 0, 0);
        assertArrayEquals(SIGNATURE, signer.sign());
        assertTrue(verify(new byte[0]));
        // A single zero byte is a different message from the empty one, so verification must fail.
        assertFalse(verify(new byte[] {0}));
    }
}
