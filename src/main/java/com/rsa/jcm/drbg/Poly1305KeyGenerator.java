/*
 * Derives a one-time key by running ChaCha20 over an all-zero buffer, keyed with the stored
 * secret, using the stored nonce and counter 0, so the output is the raw keystream. initialize
 * must run first to read the secret and nonce from the parameters. generate then builds a fresh
 * cipher on each call and clears its working key and buffer afterwards.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

/**
 * Makes the one-time Poly1305 key of RFC 8439 2.6 from the "secret" ChaCha20 key and the "nonce":
 * the first bytes of ChaCha20 block 0.
 */
public class Poly1305KeyGenerator extends BaseCipher implements KeyGenerator {
    private byte[] secret;
    private byte[] nonce;

    public Poly1305KeyGenerator(EngineParams engineParams) {
        super(engineParams);
    }

    @Override
    public void initialize(AlgorithmParams params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.invalidParamsMessage);
        }
        secret = CloneUtil.cloneBytes(ParamUtil.getBytes((AlgInputParams) params, "secret"));
        nonce = CloneUtil.cloneBytes(ParamUtil.getBytes((AlgInputParams) params, "nonce"));
    }

    /**
     * The random source is not used: the key follows from the secret and nonce.
     */
    @Override
    public SecretKey generate(int keyBits, SecureRandom random) {
        ChaCha20Cipher chacha = new ChaCha20Cipher(engineParams);
        SecretKeyImpl chachaKey = new SecretKeyImpl(engineParams, secret, 0, secret.length);
        AlgInputParams chachaParams = new InputParamsImpl(engineParams);
        chachaParams.set("nonce", nonce);
        chachaParams.set("counter", 0);
        // keyBits sets the output length; for example, 256 bits gives a 32-byte block. Encrypting
        // zeros yields the keystream itself, since x XOR 0 = x.
        byte[] block = new byte[keyBits / 8];
        try {
            // Mode 1 is passed as encryption, and update writes the keystream over the zero bytes
            // of the same array.
            chacha.init(1, chachaKey, chachaParams, null);
            chacha.update(block, 0, block.length, block, 0);
            return new SecretKeyImpl(engineParams, block, 0, block.length);
        } finally {
            // The finally block clears the cipher, the temporary ChaCha20 key and the keystream
            // buffer even when init or update throws.
            SensitiveDataClearer.clearAll(chacha, chachaKey);
            SensitiveDataClearer.clearBytes(block);
        }
    }

    @Override
    public void clearSensitiveData() {
        // Clears only the stored secret and nonce; the derived keys already handed out are
        // separate objects.
        SensitiveDataClearer.clearBytes(secret);
        SensitiveDataClearer.clearBytes(nonce);
    }
}
