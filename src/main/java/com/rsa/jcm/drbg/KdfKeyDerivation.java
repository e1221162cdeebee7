/*
 * Turns a password into key bytes, and IV bytes if asked, by PBKDF2. setAlgorithmParams must be
 * called first to store the salt and iteration count. deriveKey or deriveKeyWithCharset then
 * encodes the password, keys a new HmacMac with it and runs the block loop. The stored Digest is
 * used only when the caller passes none. createAlgorithmParams writes the stored salt and count
 * into a new parameter object.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * PBKDF2 (RFC 8018) with HMAC over a digest. The salt and the iteration count come from the
 * AlgInputParams entries "salt" and "iterationCount".
 */
public class KdfKeyDerivation extends BaseCipher implements KeyDerivation {

    /**
     * The digest under HMAC when deriveKey is given none.
     */
    private Digest digest;

    private byte[] salt;

    private int iterationCount;

    public KdfKeyDerivation(EngineParams engineParams, Digest digest) {
        super(engineParams);
        this.digest = digest;
    }

    @Override
    public void setAlgorithmParams(AlgorithmParams params) {
        if (!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.paramsRequiredMessage);
        }
        // The salt and iterationCount set here stay in force for every derivation until the next
        // call or clearSensitiveData.
        salt = CloneUtil.cloneBytes(ParamUtil.getBytes((AlgInputParams) params, "salt"));
        iterationCount = ParamUtil.getRequiredInt((AlgInputParams) params, "iterationCount");
    }

    /**
     * Derives with the password encoded in US-ASCII.
     */
    @Override
    public byte[][] deriveKey(Digest digest, char[] password, int keyBits, int ivBits) {
        return deriveKeyWithCharset(digest, password, keyBits, ivBits, "US-ASCII");
    }

    /**
     * Derives with the password encoded in the named charset.
     */
    public byte[][] deriveKeyWithCharset(Digest digest, char[] password, int keyBits, int ivBits, String charset) {
        // A null digest argument falls back to the digest given to the constructor.
        HmacMac prf = new HmacMac(engineParams, digest == null ? this.digest : digest);
        byte[] passwordBytes = encode(password, charset);
        SecretKeyImpl prfKey = new SecretKeyImpl(engineParams, passwordBytes, 0, passwordBytes.length);
        prf.init(prfKey);
        // The password bytes and key object are cleared once the HMAC is keyed, and nothing later
        // reads them.
        SensitiveDataClearer.clearBytes(passwordBytes);
        SensitiveDataClearer.clear(prfKey);
        int hLen = prf.getMacLength();
        byte[] u = new byte[hLen];
        byte[] t = new byte[hLen];
        // Key and IV lengths are each rounded up to whole bytes before they are added. For
        // example, keyBits 128 and ivBits 100 give 16 + 13 = 29 bytes.
        byte[] derived = new byte[(keyBits + 7) / 8 + (ivBits + 7) / 8];
        // T_i = U_1 ^ ... ^ U_c, U_1 = PRF(P, S || INT(i)), U_j = PRF(P, U_{j-1})
        for (int i = 1, off = 0; off < derived.length; i++, off += hLen) {
            // Each block i starts a fresh MAC over the salt and the four-byte counter, which
            // yields U_1. The loop relies on mac leaving prf keyed and ready for the next input.
            prf.update(salt, 0, salt.length);
            prf.update(ByteConverter.intToBytes(i), 0, 4);
            prf.mac(u, 0);
            System.arraycopy(u, 0, t, 0, hLen);
            // An iterationCount of 1 or less skips this loop, so T stays equal to U_1.
            for (int j = 1; j < iterationCount; j++) {
                prf.update(u, 0, hLen);
                prf.mac(u, 0);
                for (int k = 0; k < hLen; k++) {
                    t[k] ^= u[k];
                }
            }
            // The last block is cut to the bytes still needed. For example, with hLen 32 and 40
            // bytes wanted, two blocks run and the second gives only 8 bytes.
            System.arraycopy(t, 0, derived, off, Math.min(hLen, derived.length - off));
        }
        SensitiveDataClearer.clear(prf);
        SensitiveDataClearer.clearBytes(u);
        SensitiveDataClearer.clearBytes(t);
        int keyLen = (keyBits + 7) / 8;
        byte[] key = Arrays.copyOfRange(derived, 0, keyLen);
        // With ivBits 0 the array holds only the key. Otherwise the IV is every byte after keyLen.
        byte[][] result = ivBits == 0 ? new byte[][] {key}
                : new byte[][] {key, Arrays.copyOfRange(derived, keyLen, derived.length)};
        SensitiveDataClearer.clearBytes(derived);
        return result;
    }

    /**
     * The password's characters in the named charset.
     */
    static byte[] encode(char[] password, String charset) {
        // Charset.forName throws for an unknown or unsupported name. Characters the charset cannot
        // encode are replaced rather than rejected.
        ByteBuffer buffer = Charset.forName(charset).encode(CharBuffer.wrap(password));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // The encoder's backing array can be larger than the bytes copied out, so the whole array
        // is wiped.
        if (buffer.hasArray()) {
            SensitiveDataClearer.clearBytes(buffer.array());
        }
        return bytes;
    }

    @Override
    public AlgorithmParams createAlgorithmParams(EngineParams engineParams) {
        AlgInputParams params = new InputParamsImpl(engineParams);
        params.set("salt", CloneUtil.cloneBytes(salt));
        params.set("iterationCount", iterationCount);
        return params;
    }

    @Override
    public String getAlg() {
        return "PBKDF2";
    }

    @Override
    public void clearSensitiveData() {
        // With the salt gone, setAlgorithmParams must be called again before the next derivation.
        salt = null;
        iterationCount = 0;
        SensitiveDataClearer.clear(digest);
    }

    @Override
    public Object clone() {
        KdfKeyDerivation copy = (KdfKeyDerivation) super.clone();
        // Only the digest is cloned, so the salt array is shared with the original. No method
        // writes into that array; each one only replaces the reference.
        copy.digest = (Digest) CloneUtil.cloneObject(digest);
        return copy;
    }
}
