/*
 * Derives a SecretKey from another secret key's bytes. It hashes those bytes with a rising
 * counter, one digest block at a time, and truncates the result to the requested length. The
 * Digest given to the constructor is reset first and reused for every block. The intermediate
 * buffers are wiped on every exit.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;

/**
 * The KDF2 key derivation function of ANSI X9.44 over a digest: the derived key is the first
 * "keyBits" / 8 bytes of Hash(Z || 1) || Hash(Z || 2) || ..., Z being the secret key's bytes and
 * the counter four bytes big-endian.
 */
public class Kdf2 extends BaseCipher implements KDF {
    private Digest digest;

    public Kdf2(EngineParams engineParams, Digest digest) {
        super(engineParams);
        this.digest = digest;
    }

    @Override
    public SecretKey generate(Key key, AlgorithmParams params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(ErrorMessages.invalidKeyMessage + " Expected SecretKey.");
        }
        if (!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.invalidParamsMessage);
        }
        // keyBits is rounded down to whole bytes, so 100 bits gives 12 bytes.
        int keyLen = ParamUtil.getRequiredInt((AlgInputParams) params, "keyBits") / 8;
        byte[] secret = ((SecretKey) key).getKeyData();
        int size = digest.getDigestSize();
        // Rounded up to whole digest blocks so the last digest call has room. For example, a
        // 32-byte digest and a keyLen of 40 give (40 + 31) / 32 = 2 blocks, or 64 bytes.
        byte[] output = new byte[(keyLen + size - 1) / size * size];
        try {
            digest.reset();
            // The counter starts at 1 and the loop runs once per block. A keyLen of 0 runs no
            // blocks and yields an empty key.
            for (int counter = 1, off = 0; off < keyLen; counter++, off += size) {
                digest.update(secret, 0, secret.length);
                digest.update(ByteConverter.intToBytes(counter), 0, 4);
                digest.digest(output, off);
            }
            // Only the first keyLen bytes go into the key, and SecretKeyImpl is built before the
            // finally block zeroes output.
            return new SecretKeyImpl(engineParams, output, 0, keyLen);
        } finally {
            // Wipes the secret bytes and the whole derived buffer, including any bytes past
            // keyLen, whether derivation returned or threw.
            SensitiveDataClearer.clearBytes(secret);
            SensitiveDataClearer.clearBytes(output);
        }
    }

    @Override
    public void clearSensitiveData() {
        digest.reset();
    }

    @Override
    public Object clone() {
        Kdf2 copy = (Kdf2) super.clone();
        copy.digest = (Digest) CloneUtil.cloneObject(digest);
        return copy;
    }
}
