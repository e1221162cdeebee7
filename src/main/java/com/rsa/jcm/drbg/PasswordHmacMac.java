package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

/**
 * HMAC implementation keyed by a PasswordKey rather than a plain secret key.
 * This implementation wraps a KeyDerivation object and a HmacMac object and simply feeds the
 * derived key into the HmacMac. The other MAC calls are passed to the initialized HmacMac object.
 * <p>
 */
public class PasswordHmacMac extends BaseCipher implements MAC {

    private KeyDerivation keyDerivation;

    private Digest digest;

    private HmacMac hmac;

    public PasswordHmacMac(EngineParams engineParams, HmacMac hmac, Digest digest, KeyDerivation keyDerivation) {
        super(engineParams);
        this.digest          = digest;
        this.hmac = hmac;
        this.keyDerivation = keyDerivation;
    }

    public int getMacLength() {
        return hmac.getMacLength();
    }


    /**
     * Key the MAC.   The password of the key and the passed in algParams are input to the key derivation.
     *
     * @param secretKey the PasswordKey whose password is used.
     * @param algParams the parameters for the key derivation.
     * @throws InvalidKeyException if the secretKey is not a PasswordKey.
     */
    public void init(SecretKey secretKey, AlgorithmParams algParams) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Any other key type is rejected before the stored password key is replaced.
        if (!(secretKey instanceof PasswordKey)) {
            throw new InvalidKeyException("Expected PasswordKey.");
        }
        passwordKey = (PasswordKey) secretKey;
        applyParams(algParams);
    }

    private PasswordKey passwordKey;

    private void applyParams(AlgorithmParams params) {
        keyDerivation.setAlgorithmParams(params);
        // Key size defaults to the digest output in bits, so a 32-byte digest gives 256. An
        // AlgInputParams "keyBits" entry overrides it.
        int bits = 8*digest.getDigestSize();
        if ( params instanceof AlgInputParams) {
            AlgInputParams algparams = (AlgInputParams)params;
            bits = ParamUtil.getInt(algparams, "keyBits", bits);
        }
        // Needs a prior successful init: passwordKey is null before it and after
        // clearSensitiveData.
        byte[][] keyDataSet = keyDerivation.deriveKey(digest, passwordKey.getPassword(), bits, 0);
        // Only the first derived key is used.
        hmac.init(new SecretKeyImpl(engineParams, keyDataSet[0], 0, keyDataSet[0].length));
    }

    /**
     * Key the MAC without parameters.
     */
    public void init(final SecretKey secretKey) throws InvalidKeyException {
        // With no parameters, any InvalidAlgorithmParameterException is reported as
        // InvalidKeyException, since this signature cannot throw the former.
        try {
            init(secretKey, null);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new InvalidKeyException("Mac algorithm requires parameters.");
        }
    }


    /**
     * Get the MAC and reset for further use with the same key.
     *
     * @param buffer the buffer to write the mac data to.
     * @param off the offset into the buffer to write the mac.
     */
    public int mac(byte[] buffer, int off) {
        // hmac.mac already resets the inner HMAC; reset(null) also resets the derivation digest.
        int value = hmac.mac(buffer, off);
        reset(null);
        return value;
    }

    /**
     * Reinitialize for further use.
     * If parameters are provided, the key is derived again from them; otherwise the
     * HMAC is reset with the current key.
     */
    public void reset(AlgorithmParams t) {
        if (t == null) {
            hmac.reset(null);
        } else {
            // Non-null parameters derive a fresh key from the stored password and re-key the HMAC.
            applyParams(t);
        }
        // Runs in both branches, so the derivation digest starts clean for the next derive.
        digest.reset();
    }

    /**
     * Update the MAC with the byte array data.
     *
     * @param data   the data buffer to be digested.
     * @param offset the offset in the buffer.
     * @param length the length of the data to digest.
     */
    public void update(byte[] data, int offset, int length) {
        hmac.update(data, offset, length);
    }

    /**
     * Verify against the digest at offset for the length.
     *
     * @param digest the digest buffer to verify against.
     * @param off    the offset into the buffer.
     * @param size   the number of bytes of the digest to use.
     * @return true if the digest matches the generated hmac.
     */
    public boolean verify(byte[] digest, int off, int size) {
        return hmac.verify(digest, off, size);
    }

    /**
     * Clear all temporary state.
     */
    public void clearSensitiveData() {
        // Once the password key is dropped, reset with parameters fails until init is called
        // again.
        passwordKey = null;
        SensitiveDataClearer.clear(keyDerivation);
        SensitiveDataClearer.clear(digest);
        SensitiveDataClearer.clear(hmac);
    }

    public String getAlg() {
        return "PBHMAC/" + digest.getAlg() + "/" + keyDerivation.getAlg();
    }

    @Override
    public Object clone() {
        PasswordHmacMac copy = (PasswordHmacMac)super.clone();
        // hmac, derivation and digest are each deep-copied so the copy does not share their state.
        copy.hmac = (HmacMac)CloneUtil.cloneObject(hmac);
        copy.keyDerivation = (KeyDerivation)CloneUtil.cloneObject(keyDerivation);
        copy.digest = (Digest)CloneUtil.cloneObject(digest);

        return copy;
    }

}
