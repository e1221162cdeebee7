/*
 * Counter-mode DRBG over the inherited cipher: output blocks encrypt an incrementing value V, and
 * update folds new material into the key and V after instantiation, every generate and every
 * reseed. Lengths follow seedLength, the strength plus the block size in bits, so strength 256
 * with 16-byte blocks gives 384. Buffered extra input is passed through derive before use.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;

public class CtrDrbg extends BlockCipherDrbg {
    private int seedLength;

    public CtrDrbg(final EngineParams engineParams,
                   final int securityStrength,
                   final SymmCipher cipher) {
        super(engineParams, securityStrength, cipher);
        this.setSeedLength(this.getSeedBits(), cipher.getBlockSize() * 8);
    }

    @Override
    void setStrength(final int securityStrength) throws InvalidAlgorithmParameterException {
        super.setStrength(securityStrength);
        // Strengths at or below 128, such as 112, are raised to 128 after the base check.
        if (securityStrength <= 128) {
            this.securityStrength = 128;
        }
    }

    @Override
    void generateBlock(final byte[] output, final int outputOffset, final int outputLength) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        byte[] inputMaterial = null;
        byte[] value = null;

        final int keyLengthBytes = (this.seedLength + 7) / 8;
        final int blockSize = this.getOutputLength();

        int offset=0;
        try {
            this.checkReseedNeeded(outputLength);

            // Buffered extra input is derived to seedLength bits and mixed in before output, and
            // the same material is mixed in again after output. Otherwise a zero array of
            // seedLength bytes (48 for 384 bits) is used.
            if (this.inputLength > 0) {
                byte[] temp = Arrays.copyOfRange(this.inputBuffer, 0, this.inputLength);
                inputMaterial = this.derive(temp, this.seedLength);
                SensitiveDataClearer.clearBytes(temp);
                this.update(inputMaterial);
            } else {
                inputMaterial = new byte[keyLengthBytes];
            }
            value = this.stateValue;
            byte[] prev = this.previousBlock;
            while (offset < outputLength) {
                value = ByteArrays.increment(value);
                final byte[] out = new byte[blockSize];
                this.cipher.doFinal(value, 0, value.length, out, 0);
                // Once pendingReseed is set, each new block is passed with the previous one to
                // ArrayOps2.compareBlocks. With self-test enabled and the flag clear on entry, the
                // first block serves only as that reference and is not emitted.
                if (this.pendingReseed) {
                    ArrayOps2.compareBlocks(prev, 0, out, 0, blockSize);
                    SensitiveDataClearer.clearBytes(prev);
                }
                if (this.pendingReseed || !this.selfTestEnabled) {
                    // The final block may be partial: 20 bytes with 16-byte blocks copy 16 then 4,
                    // and the whole last block is kept as previousBlock.
                    final int len = Math.min(blockSize, outputLength - offset);
                    System.arraycopy(out, 0, output, outputOffset + offset, len);
                    offset += len;
                }
                this.pendingReseed = true;
                prev = out;
            }
            this.previousBlock = prev;
            this.stateValue = value;
            this.update(inputMaterial);
            ++this.reseedCounter;
            this.clearInputBuffer();
        } finally {
            SensitiveDataClearer.clearBytes(inputMaterial);
            SensitiveDataClearer.clearBytes(value);
        }
    }

    @Override
    void zeroize() {
        super.zeroize();
    }

    @Override
    void runSelfTest() {
        SelfTest.runSelfTests(this, DrbgType.CTRDRBG);
    }

    @Override
    void initState() {
        // setAlgorithmParams may have changed the strength since construction.
        this.setSeedLength(this.getSeedBits(), this.getOutputLength() * 8);
        // The seed is compressed to seedLength bits. Fresh key and V arrays sized to strength and
        // block are then replaced by update.
        this.initialSeed = this.derive(this.initialSeed, this.seedLength);
        this.key = new byte[(this.getSeedBits() + 7) / 8];
        this.stateValue = new byte[this.getOutputLength()];
        this.setCipherKey(this.key);
        this.update(this.initialSeed);
        this.reseedCounter = 1L;
    }

    @Override
    void reseedInternal() {
        // getEntropy is asked for securityStrength bits and is joined with the first inputLength
        // buffered bytes. The derived seed passes checkSeedNotRepeated before update, and the
        // counter returns to 1.
        final byte[] entropy = this.getEntropy(this.securityStrength, (this.securityStrength + 7) / 8);
        final byte[] seedMaterial = ByteArrays.concatParts(new byte[][] { entropy, this.inputBuffer },
                                                           new int[] { entropy.length, this.inputLength });
        final byte[] newS = this.derive(seedMaterial, this.seedLength);
        this.checkSeedNotRepeated(newS);
        this.update(newS);
        this.reseedCounter = 1L;
        this.clearInputBuffer();
    }

    void update(final byte[] inputMaterial) {
        byte[] value = this.stateValue;
        // keyLengthBytes holds the seed length in bytes: 384 bits gives 48, filled by three
        // 16-byte encryptions of successive V values.
        final int keyLengthBytes = (this.seedLength + 7) / 8;
        final int blockSize = this.getOutputLength();
        final byte[] temp = new byte[blockSize * ((keyLengthBytes - 1) / blockSize + 1)];
        int offset = 0;
        this.setCipherKey(this.key);
        for (; offset < keyLengthBytes; offset += value.length) {
            value = ByteArrays.increment(value);
            this.cipher.doFinal(value, 0, value.length, temp, offset);
        }
        final byte[] temp2 = ByteArrays.prefixBits(temp, this.seedLength);
        // The input is XORed over its own length. The leftmost strength bits become the new key
        // and the last block the new V, e.g. 32 and 16 of 48 bytes.
        final byte[] seedMaterial = ByteArrays.xorPrefix(temp2, inputMaterial, inputMaterial.length);
        this.key = ByteArrays.prefixBits(seedMaterial, this.getSeedBits());
        this.stateValue = ByteArrays.suffix(seedMaterial, this.getOutputLength());
        this.setCipherKey(this.key);
        SensitiveDataClearer.clearBytes(seedMaterial);
        SensitiveDataClearer.clearBytes(value);
    }

    private void setSeedLength(final int secureBits, final int blocksize) throws InvalidAlgorithmParameterException {
        this.seedLength = secureBits + blocksize;
    }

    int getSeedLength() {
        return this.seedLength;
    }

    @Override
    BaseDrbg createInstance(final EngineParams engineParams,
                            final int securityStrength,
                            final SymmCipher cipher) {
        return new CtrDrbg(engineParams, securityStrength, cipher);
    }
}
