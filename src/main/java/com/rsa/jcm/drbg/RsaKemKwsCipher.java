/*
 * Encrypts or decrypts a payload whose key comes from an RSA-encrypted random secret fed through a
 * KDF. For encryption, applyParams makes the secret, its encapsulation and the initialized payload
 * cipher up front, and the first update writes the keySize-byte encapsulation before any
 * ciphertext. For decryption, update collects the first keySize input bytes, recovers the secret,
 * derives the key and only then initializes the payload cipher, feeding it any AAD buffered so
 * far. Payload that arrives before all expected AAD is held and flushed later. init must run
 * first; doFinal ends with reInit, so the same instance can process the next message.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

/**
 * RSA-KEM-KWS cipher: a secret encapsulated with RSA is passed through a KDF
 * and the derived key drives the payload cipher.
 * AAD may be supplied through updateAAD calls, as opposed to being
 * passed in as a single array.
 */
public class RsaKemKwsCipher extends BaseCipher implements Cipher {
    KDF kdf;
    Cipher cipher;
    RsaSecretCodec rsaEncapsulator;

    // 1 for encryption, 2 for decryption, 0 before init
    private int mode;
    private SecureRandom random;
    private AlgorithmParams algParams;
    private Key key;
    private int keySize;

    SecretKey secretKey = null;
    SecretKey derivedKey = null;

    /**
     * Encryption: the encapsulated secret waiting to be written out. Decryption: the incoming
     * encapsulation, with encapsulatedLen bytes filled so far.
     */
    byte[] encapsulated;
    int encapsulatedLen;

    /**
     * Decryption only: payload received while AAD is still incomplete.
     */
    byte[] payloadBuffer;
    int payloadLen;

    /**
     * aadLen counts every AAD byte passed to updateAAD, buffered or sent straight to the cipher.
     */
    byte[] aadBuffer;
    int aadLen;

    /**
     * Construct a new instance with the supplied RSA cipher, KDF,
     * and payload cipher algorithms.
     */
    public RsaKemKwsCipher(EngineParams params, Cipher rsaCipher, KDF kdf,
                           Cipher aesCipher) {
        super(params);
        this.kdf = kdf;
        this.cipher = aesCipher;
        // The RSA cipher is wrapped in an RsaSecretCodec, which encrypts and decrypts the secret.
        this.rsaEncapsulator = new RsaSecretCodec(params, rsaCipher);
    }

    /**
     * Clear these objects.
     */
    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(rsaEncapsulator);
        SensitiveDataClearer.clear(kdf);
        SensitiveDataClearer.clear(cipher);
        SensitiveDataClearer.clear(secretKey);
        SensitiveDataClearer.clear(derivedKey);

        SensitiveDataClearer.clearBytes(encapsulated);
        SensitiveDataClearer.clearBytes(payloadBuffer);
        SensitiveDataClearer.clearBytes(aadBuffer);

        // mode, key, random and algParams are kept, so reInit can rebuild state for another
        // message.
        keySize = 0;
        secretKey = null;
        derivedKey = null;
        encapsulated = null;
        payloadBuffer = null;
        aadBuffer = null;
        encapsulatedLen = 0;
        payloadLen = 0;
        aadLen = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlg() {
        return "RSAKEMKWS";
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxInputLen() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final int cipherOp, final Key key,
                     final AlgorithmParams params, final SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // A repeated init first wipes the secret, keys and buffers left from the previous one.
        if (this.mode != 0) {
            clearSensitiveData();
        }

        this.mode = cipherOp;
        this.key = key;
        this.random = random;


        if (null == params || !(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException(
                    "Parameters object invalid for algorithm.");
        }
        applyParams(params);
    }

    void applyParams(final AlgorithmParams params) {
        // reInit passes the previous algParams for null params (as after doFinal), so the AAD and
        // payload buffers are made again for the next message.
        if (params != null) {
            this.algParams = params;

            final AlgInputParams algInputParams = (AlgInputParams) params;

            final int authDataLen = (int) ParamUtil.getLong(algInputParams, "authDataLen", 0L);
            if (authDataLen > 0) {
                // In encryption mode the buffer is zero-length, so updateAAD does not throw;
                // because derivedKey is already set there, AAD goes straight to the cipher.
                aadBuffer = (mode == 2) ? new byte[authDataLen] : new byte[0];
            }

            final int lengthInBytes = (int) ParamUtil.getLong(algInputParams, "payloadLen", 0L);
            if (lengthInBytes > 0 && mode == 2) {
                // Sized by the payload cipher's output size for the declared payload length.
                payloadBuffer = new byte[cipher.getOutputSize(lengthInBytes)];
            }
        }

        if (mode == 1) {
            if (null == key || !(key instanceof RSAPublicKey)) {
                throw new InvalidKeyException("Expected public key of type RSA.");
            }

            RSAPublicKey rsaKey = (RSAPublicKey) this.key;

            // A 2048-bit modulus gives keySize 256, the length of both the secret and its
            // encapsulation.
            keySize = rsaKey.getN().getBitLength() / 8;

            encapsulated = new byte[keySize];
            byte[] secretBytes = new byte[keySize];

            try {
                // Secret generation, encapsulation, KDF and cipher init happen here, so encryption
                // output can start on the first update.
                rsaEncapsulator.encryptSecret(rsaKey, secretBytes, 0, encapsulated, 0, random);
                secretKey = AlgorithmFactory.getKeyBuilder().newSecretKey(secretBytes, 0, keySize);
                derivedKey = kdf.generate(secretKey, algParams);
                cipher.init(1, derivedKey, algParams, random);
            } finally {
                SensitiveDataClearer.clearBytes(secretBytes);
            }
        } else {
            if (null == key || !(key instanceof RSAPrivateKey)) {
                throw new InvalidKeyException("Expected private key of type RSA.");
            }

            RSAPrivateKey rsaKey = (RSAPrivateKey) this.key;

            keySize = rsaKey.getN().getBitLength() / 8;
            encapsulated = new byte[keySize];
        }
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object has not been initialized
     */
    @Override
    public int update(final byte[] in, final int inOff, final int inLen,
                      final byte[] out, final int outOff) {
        checkInitialized();

        int outLen = 0;

        int off = inOff;
        int len = inLen;
        int offOut = outOff;

        if (mode == 1) {
            if (encapsulated != null) {
                // Written once, at outOff; the field is then nulled so later calls do not repeat
                // it, and ciphertext follows after keySize bytes.
                System.arraycopy(encapsulated, 0, out, outOff, keySize);

                SensitiveDataClearer.clearBytes(encapsulated);
                encapsulated = null;

                offOut += keySize;
                outLen += keySize;
            }
            
            if (in != null) {
                outLen += cipher.update(in, off, len, out, offOut);
            }
        } else {
            // Example with keySize 256: a 100-byte call stores 100 bytes and returns 0; a
            // following 200-byte call takes 156 to complete the block, decrypts it, and leaves 44
            // bytes for the payload path.
            if (encapsulatedLen < keySize) {
                int copySize = len;

                if (encapsulatedLen + len > keySize) {
                    copySize = keySize - encapsulatedLen;
                }

                System.arraycopy(in, inOff, encapsulated, encapsulatedLen, copySize);
                encapsulatedLen += copySize;

                if (encapsulatedLen < keySize) {
                    return outLen;
                }

                byte[] secretBytes = new byte[keySize];

                rsaEncapsulator.decryptSecret((PrivateKey) key, encapsulated, 0,
                        secretBytes, 0);

                secretKey = AlgorithmFactory.getKeyBuilder().newSecretKey(secretBytes, 0, keySize);

                derivedKey = kdf.generate(secretKey, algParams);
                cipher.init(2, derivedKey, algParams, random);

                SensitiveDataClearer.clearBytes(secretBytes);

                // AAD buffered by updateAAD before the key existed is handed to the cipher now
                // that it is initialized.
                if (aadLen > 0) {
                    cipher.updateAAD(aadBuffer, 0, aadLen);
                }

                off += copySize;
                len -= copySize;
            }

            if (in != null && len > 0) {
                // Once no AAD is expected or all of it has arrived, held payload is flushed first
                // so input order is kept; otherwise the new bytes are held as well.
                if (aadBuffer == null || aadLen >= aadBuffer.length) {
                    if (payloadLen > 0) {
                        outLen += cipher.update(payloadBuffer, 0, payloadLen, out, offOut);
                        payloadLen = 0;
                    }
                    outLen += cipher.update(in, off, len, out, offOut + outLen);
                } else {
                    System.arraycopy(in, off, payloadBuffer, payloadLen, len);
                    payloadLen += len;
                }
            }

            // Reached from doFinal, where in is null, to flush payload still held.
            if (in == null && payloadLen > 0) {
                outLen += cipher.update(payloadBuffer, 0, payloadLen, out, offOut);
            }
        }

        return outLen;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object has not been initialized
     */
    @Override
    public void updateAAD(final byte[] in, final int inOff, final int inLen) {
        checkInitialized();

        // Incremental AAD is accepted only when the payload cipher is AES/CCM/NoPad.
        if (!cipher.getAlg().equalsIgnoreCase("AES/CCM/NoPad")) {
            throw new CryptoException("updateAAD is not supported for this algorithm.");
        }

        if (aadBuffer == null) {
            throw new CryptoException("Additional Input is not required.");
        }

        // Before the key is derived (decryption, encapsulation incomplete) AAD is buffered for
        // replay in update; afterwards it goes directly to the cipher.
        if (derivedKey == null) {
            System.arraycopy(in, inOff, aadBuffer, aadLen, inLen);
        } else {
            cipher.updateAAD(in, inOff, inLen);
        }

        aadLen += inLen;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object has not been initialized
     */
    @Override
    public int doFinal(final byte[] in, final int inOff, final int inLen,
                       final byte[] out, final int outOff) throws BadPaddingException,
            IllegalBlockSizeException {
        int outLen = update(in, inOff, inLen, out, outOff);
        outLen += doFinal(out, outOff + outLen);

        return outLen;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the object has not been initialized
     */
    @Override
    public int doFinal(final byte[] out, final int outOff) throws
            BadPaddingException, IllegalBlockSizeException {
        // Flushes any held decryption payload before finishing the payload cipher.
        int outLen = update(null, 0, 0, out, outOff);
        outLen += cipher.doFinal(out, outOff + outLen);
        // Re-applies the stored params, so encryption creates a fresh secret and encapsulation for
        // the next message.
        reInit(null);

        return outLen;
    }

    /**
     * Reinitializes this instance of the <code>Cipher</code> with the given
     * parameters, using the random number generator
     * set at the last init() call.
     * <p>
     * After
     * reinitialization, the Cipher object retains the same cipher operation
     * (encryption or decryption), the same key, and the same
     * random-number generator.
     */
    public void reInit(final AlgorithmParams params) {
        checkInitialized();

        clearSensitiveData();
        applyParams(params == null ? algParams : params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOutputSize(final int inLen) {
        // In encryption the output also carries the keySize-byte encapsulation, for example 256
        // extra bytes with a 2048-bit key.
        return cipher.getOutputSize(inLen) + ((mode == 1) ? keySize : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBlockSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public AlgorithmParams getAlgorithmParams() {
        return algParams;
    }

    /**
     * mode stays 0 until init has run.
     */
    void checkInitialized() {
        if (mode == 0) {
            throw new IllegalStateException("Object has not been initialized.");
        }
    }
}
