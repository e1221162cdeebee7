/*
 * Holds the block-cipher machinery shared by its DRBG subclasses: keying one cipher from raw
 * bytes, duplicating a generator, and a derivation function that turns arbitrary input into a
 * requested number of bits. derive runs formatInput, encryptChain and extractOutput in that order.
 * The last two re-key the shared cipher, and extractOutput ends by clearing it, so callers must
 * set a key again after derive. Subclasses supply createInstance, which both copy methods use.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;

public abstract class BlockCipherDrbg extends BaseDrbg {
    SymmCipher cipher;
    private final byte[] padBytes = { (byte) 0x80 };

    BlockCipherDrbg(final EngineParams engineParams,
                    final int securityStrength,
                    final SymmCipher cipher) {
        super(engineParams, securityStrength);
        this.cipher = cipher;
    }

    /**
     * The finally block wipes the temporary key object even if cipher init throws.
     */
    void setCipherKey(final byte[] keyValue) {
        final SecretKeyImpl key = new SecretKeyImpl((EngineParams) this.cipher.getCryptoModule(),
                                                    keyValue,
                                                    0,
                                                    keyValue.length,
                                                    this.cipher.getAlg());
        try {
            this.cipher.init(1, key, null, null);
        } finally {
            SensitiveDataClearer.clear(key);
        }
    }

    @Override
    SecureRandom copyInstance() {
        // The copy is seeded from 20 bytes of this generator's output, so it shares no working
        // state; it keys a cipher of its own. Calling this also advances this instance's output.
        final BaseDrbg dup = this.createInstance(this.engineParams, this.securityStrength, (SymmCipher) this.cipher
                .clone());
        // createInstance does not take the prediction-resistance flag, so it is copied by hand.
        dup.predictionResistance = this.predictionResistance;
        final byte[] initSeed = new byte[20];
        this.nextBytes(initSeed, 0, initSeed.length);
        dup.setSeed(initSeed);
        return dup;
    }

    @Override
    Object resolveInstance() {
        // Unlike copyInstance, this clones key, value, auxiliary state and reseed counter into the
        // copy, then autoseeds it.
        final BaseDrbg dup = this.createInstance(this.engineParams, this.securityStrength, (SymmCipher) this.cipher
                .clone());
        dup.predictionResistance = this.predictionResistance;
        dup.key = CloneUtil.cloneBytes(this.key);
        dup.stateValue = CloneUtil.cloneBytes(this.stateValue);
        dup.stateAux = CloneUtil.cloneBytes(this.stateAux);
        dup.reseedCounter = this.reseedCounter;
        dup.autoseed();
        return dup;
    }

    @Override
    void zeroize() {
        super.zeroize();
        this.cipher.clearSensitiveData();
    }

    /**
     * Strength in bits doubles as the key length, so 256 rounds up to a 32-byte key.
     */
    int getSeedBits() {
        return this.securityStrength;
    }

    @Override
    int getOutputLength() {
        return this.cipher.getBlockSize();
    }

    /**
     * For strength 256 and 16-byte blocks, encryptChain yields 48 bytes. The first 32 become a
     * key, and the next 16 a start block that extractOutput encrypts repeatedly until bits are
     * produced.
     */
    byte[] derive(final byte[] message, final int bits) {
        final int keyLength = (this.getSeedBits() + 7) / 8;
        final int blockSize = this.cipher.getBlockSize();
        final byte[] formatted = this.formatInput(message, bits, blockSize);
        final byte[] ik = this.encryptChain(formatted, keyLength, blockSize);
        final byte[] out = this.extractOutput(bits, ik, keyLength, blockSize);
        SensitiveDataClearer.clearBytes(formatted);
        SensitiveDataClearer.clearBytes(ik);
        return out;
    }

    byte[] formatInput(final byte[] message, final int bits, final int blockSize) {
        final byte[] messageLength = ByteConverter.intToBytes(message.length);
        final byte[] outputLength = ByteConverter.intToBytes(bits / 8);
        byte[] seedMaterial = ByteArrays.concat(messageLength,
                                                outputLength,
                                                message,
                                                this.padBytes);
        // A 19-byte concatenation with 16-byte blocks has remainder 3, so 13 zeros make it 32.
        final int remainder = seedMaterial.length % blockSize;
        if (remainder != 0) {
            final int paddingLength = blockSize - remainder;
            final byte[] padding = ByteArrays.appendZeros(seedMaterial, paddingLength);
            SensitiveDataClearer.clearBytes(seedMaterial);
            seedMaterial = padding;
        }
        SensitiveDataClearer.clearBytes(messageLength);
        SensitiveDataClearer.clearBytes(outputLength);
        return seedMaterial;
    }

    byte[] encryptChain(final byte[] seedMaterial, final int keyLength, final int blockSize) {
        // Key bytes plus one block, rounded up to whole blocks: 32 + 16 stays 48, while 24 + 16
        // becomes 48.
        final int seedLength = keyLength + blockSize;
        final byte[] ik = new byte[blockSize * ((seedLength - 1) / blockSize + 1)];
        byte[] counter = ByteConverter.intToBytes(0);
        this.setCipherKey(ByteArrays.sequentialBytes(keyLength));
        byte[] ctr = null;
        byte[] chunk2;
        // Each pass prefixes the seed material with the counter zero-padded to a block, so passes
        // see distinct input, and advances by the returned chunk's length.
        for (int i = 0; i < seedLength; i += chunk2.length) {
            ctr = ByteArrays.appendZeros(counter, blockSize - counter.length);
            final byte[] chunk1 = ByteArrays.concat(ctr, seedMaterial);
            chunk2 = DrbgUtils.cipherDerivation(this.cipher, chunk1);
            SensitiveDataClearer.clearBytes(chunk1);
            System.arraycopy(chunk2, 0, ik, i, chunk2.length);
            counter = ByteArrays.increment(counter);
            SensitiveDataClearer.clearBytes(chunk2);
        }
        SensitiveDataClearer.clearBytes(counter);
        SensitiveDataClearer.clearBytes(ctr);
        return ik;
    }

    byte[] extractOutput(final int bits, final byte[] ik, final int keyLength, final int blockSize) {
        final byte[] result = ByteArrays.leftOf(ik, keyLength);
        byte[] x = Arrays.copyOfRange(ik, keyLength, keyLength + blockSize);
        final int outputBytes = (bits + 7) / 8;
        // Rounded up to whole blocks, e.g. 100 bits is 13 bytes and one 16-byte block; prefixBits
        // then trims to exactly bits.
        final byte[] requestedBits = new byte[blockSize * ((outputBytes - 1) / blockSize + 1)];
        final byte[] res = new byte[x.length];
        this.setCipherKey(result);
        // Each ciphertext is fed back as the next input block and appended.
        for (int offset = 0; offset < outputBytes; offset += x.length) {
            this.cipher.doFinal(x, 0, x.length, res, 0);
            System.arraycopy(res, 0, x, 0, x.length);
            System.arraycopy(x, 0, requestedBits, offset, x.length);
        }
        final byte[] out = ByteArrays.prefixBits(requestedBits, bits);
        // Leaves the cipher without key material, so callers such as CtrDrbg.update re-key first.
        this.cipher.clearSensitiveData();
        SensitiveDataClearer.clearBytes(requestedBits);
        SensitiveDataClearer.clearBytes(res);
        return out;
    }

    abstract BaseDrbg createInstance(final EngineParams engineParams,
                                     final int securityStrength,
                                     final SymmCipher cipher);

}
