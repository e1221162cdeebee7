/*
 * Builds the DER DigestInfo prefix once, in the constructor, from the digest's name and size.
 * update either feeds the digest or, when prehashed, appends input to hash. sign and verify both
 * call encode, which finishes the digest, lays out the padded block and resets, so each message is
 * used for one signature or one check. initSign or initVerify must come first to set the key and
 * the mode.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import java.util.Arrays;

/**
 * RSA PKCS #1 v1.5 signature (EMSA-PKCS1-v1_5) through RawRsaCipher's sign and verify. The input
 * is hashed with the digest, or, for a prehashed signature, is already that digest's output.
 */
public class RsaPkcs1Signature extends BaseCipher implements Signature {
    /** The digests after SHA1 by the last byte of their OID under 2.16.840.1.101.3.4.2. */
    private static final String[] NIST_DIGESTS = {"SHA256", "SHA384", "SHA512", "SHA224",
        "SHA512-224", "SHA512-256", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512"};

    private RawRsaCipher rsa;

    private Digest digest;

    private final boolean prehashed;

    /** The DER DigestInfo up to the digest value. */
    private final byte[] digestInfoPrefix;

    /** The input of a prehashed signature. */
    private byte[] hash = new byte[0];

    public RsaPkcs1Signature(EngineParams engineParams, Digest digest, boolean prehashed) {
        super(engineParams);
        this.rsa = new RawRsaCipher(engineParams);
        this.digest = digest;
        this.prehashed = prehashed;
        String alg = digest.getAlg();
        // A digest's position in the list gives the last OID byte: SHA256 at index 0 gives 01, and
        // SHA224 at index 3 gives 04.
        int index = Arrays.asList(NIST_DIGESTS).indexOf(alg);
        String oid;
        if (alg.equals("SHA1")) {
            // SHA1's OID bytes are given whole because it lies outside the arc used below.
            oid = "2b0e03021a";
        } else if (index >= 0) {
            // The 8 fixed arc bytes are followed by index + 1 as two hex digits, giving a 9-byte
            // OID.
            oid = String.format("6086480165030402%02x", index + 1);
        } else {
            throw new NoSuchAlgorithmException(ErrorMessages.invalidAlgorithmMessage + " " + alg);
        }
        // OID length in bytes: 5 for SHA1, 9 for the others.
        int oidLen = oid.length() / 2;
        // For SHA256 (9-byte OID, 32-byte digest) the prefix is 19 bytes, with outer length 49,
        // inner length 13 and OID length 9, so prefix plus digest is 51 = 2 + 49 bytes.
        int size = digest.getDigestSize();
        // SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING of the digest }
        digestInfoPrefix = ByteConverter.hexStringToByteArray(String.format(
            "30%02x30%02x06%02x%s050004%02x", oidLen + 8 + size, oidLen + 4, oidLen, oid, size));
    }

    @Override
    public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random)
            throws InvalidKeyException {
        // Mode 1 with the private key signs; the random source is handed to the raw cipher.
        rsa.init(1, key, params);
        rsa.setRandom(random);
        reset();
    }

    @Override
    public void initVerify(PublicKey key) throws InvalidKeyException {
        // Mode 2 with the public key verifies, and reset drops any input from before.
        rsa.init(2, key, null);
        reset();
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        if (prehashed) {
            // Prehashed input is collected across calls and checked against the digest size only
            // in encode.
            hash = ByteArrays.appendRange(hash, input, offset, length, true);
        } else {
            digest.update(input, offset, length);
        }
    }

    @Override
    public byte[] sign() throws SignatureException {
        byte[] encoded = encode();
        try {
            byte[] signature = new byte[rsa.getSignatureSize()];
            rsa.sign(encoded, 0, encoded.length, signature, 0);
            return signature;
        } finally {
            SensitiveDataClearer.clearBytes(encoded);
        }
    }

    @Override
    public boolean verify(byte[] signature, int offset, int length) throws SignatureException {
        // encode resets, so a second verify needs the message fed again; prehashed input left
        // empty fails the length check.
        return rsa.verify(encode(), 0, rsa.getSignatureSize(), signature, offset, length);
    }

    /**
     * @return 00 01 FF .. FF 00 DigestInfo, the modulus length, and resets for the next message
     */
    private byte[] encode() throws SignatureException {
        int size = digest.getDigestSize();
        // Prehashed input is used as it is; otherwise the digest is finished into a fresh
        // size-byte array.
        byte[] value = hash;
        if (!prehashed) {
            value = new byte[size];
            digest.digest(value, 0);
        }
        try {
            // A wrong length, such as 20 bytes given to a SHA256 signature, is refused.
            if (value.length != size) {
                throw new SignatureException("Input is not a " + digest.getAlg() + " digest.");
            }
            int k = rsa.getSignatureSize();
            // The DigestInfo is right-aligned; for a 256-byte modulus with SHA256, start = 256 -
            // 19 - 32 = 205.
            int start = k - digestInfoPrefix.length - size;
            // start of at least 11 leaves room for 00 01, at least 8 bytes of FF and the 00
            // separator at start - 1.
            if (start < 11) {
                throw new SignatureException("Modulus too short for the digest.");
            }
            byte[] encoded = new byte[k];
            // Bytes 0 and start - 1 keep the zero of the new array, because the fill stops just
            // before start - 1.
            Arrays.fill(encoded, 2, start - 1, (byte) 0xFF);
            encoded[1] = 1;
            System.arraycopy(digestInfoPrefix, 0, encoded, start, digestInfoPrefix.length);
            System.arraycopy(value, 0, encoded, k - size, size);
            return encoded;
        } finally {
            // Clears the digest output or the collected prehash and then resets, even when
            // encoding fails.
            SensitiveDataClearer.clearBytes(value);
            reset();
        }
    }

    private void reset() {
        digest.reset();
        hash = new byte[0];
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(rsa);
        SensitiveDataClearer.clearBytes(hash);
        reset();
    }

    @Override
    public Object clone() {
        RsaPkcs1Signature copy = (RsaPkcs1Signature) super.clone();
        copy.rsa = (RawRsaCipher) CloneUtil.cloneObject(rsa);
        copy.digest = (Digest) CloneUtil.cloneObject(digest);
        copy.hash = CloneUtil.cloneBytes(hash);
        return copy;
    }
}
