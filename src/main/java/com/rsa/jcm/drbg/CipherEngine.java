package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;

/**
 * A block cipher mode over a BlockCipherEngine, with an optional padding scheme. Input is
 * buffered up to a whole block across update calls; with a padding scheme the last block is held
 * back for doFinal, which pads it (mode 1) or unpads it (mode 2). Each block goes through
 * processBlock, which is ECB here and chains in the modes that override it. Mode 0 means not
 * initialised or cleared.
 */
public abstract class CipherEngine extends BaseCipher implements SymmCipher {
    protected BlockCipherEngine engine;
    protected PaddingScheme padding;
    protected int mode;
    protected SecureRandom random;
    /**
     * The IV, for the modes that need one, and the working register that starts from it.
     */
    protected byte[] iv;
    protected byte[] register;
    /**
     * Input not yet processed: up to one block.
     */
    protected byte[] buffer;
    protected int bufferedLength;

    public CipherEngine(EngineParams engineParams) {
        super(engineParams);
    }

    abstract String getModeName();

    public void setEngine(BlockCipherEngine engine) {
        this.engine = engine;
    }

    public void setPadding(PaddingScheme padding) {
        this.padding = padding;
    }

    /**
     * Starts a new message: the register goes back to the IV and buffered input is dropped. init,
     * reInit and doFinal end with it; a caller that sets up its padding after init calls it again.
     */
    public void finishInit() {
        register = CloneUtil.cloneBytes(iv);
        SensitiveDataClearer.clearBytes(buffer);
        buffer = new byte[engine.getBlockSize()];
        bufferedLength = 0;
    }

    void checkInitialized() {
        if (mode == 0) {
            throw new IllegalStateException(ErrorMessages.notInitializedMessage);
        }
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
        if (mode != 1 && mode != 2) {
            throw new IllegalArgumentException("Invalid opmode");
        }
        engine.init(mode, key);
        this.mode = mode;
        this.random = random;
        setIv(params);
        finishInit();
    }

    private void setIv(AlgorithmParams params) {
        if (!isIVRequired()) {
            return;
        }
        if (!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.invalidParamsMessage);
        }
        byte[] value = ParamUtil.getBytes((AlgInputParams) params, "iv");
        if (value.length != engine.getBlockSize()) {
            throw new InvalidAlgorithmParameterException("Invalid IV length.");
        }
        iv = value.clone();
    }

    /**
     * Null params keep the IV; the message restarts either way.
     */
    @Override
    public void reInit(AlgorithmParams params) {
        checkInitialized();
        if (params != null) {
            setIv(params);
        }
        finishInit();
    }

    /**
     * Processes one block of input into output, ECB: the block cipher alone.
     *
     * @return the number of bytes written
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return mode == 1 ? engine.encrypt(in, inOff, out, outOff) : engine.decrypt(in, inOff, out, outOff);
    }

    @Override
    public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        checkInitialized();
        if (inputLength <= 0) {
            return 0;
        }
        if (input == output) {
            input = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLength);
            inputOffset = 0;
        }
        int blockSize = engine.getBlockSize();
        int total = bufferedLength + inputLength;
        // Whole blocks to process now; with a padding scheme at least one byte stays buffered.
        int toProcess = (padding == null ? total : total - 1) / blockSize * blockSize;
        int written = 0;
        if (toProcess > 0 && bufferedLength > 0) {
            int fill = blockSize - bufferedLength;
            System.arraycopy(input, inputOffset, buffer, bufferedLength, fill);
            inputOffset += fill;
            inputLength -= fill;
            written += processBlock(buffer, 0, output, outputOffset);
            bufferedLength = 0;
        }
        while (written < toProcess) {
            written += processBlock(input, inputOffset, output, outputOffset + written);
            inputOffset += blockSize;
            inputLength -= blockSize;
        }
        System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLength);
        bufferedLength += inputLength;
        return written;
    }

    @Override
    public void updateAAD(byte[] aad, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        int written = update(input, inputOffset, inputLength, output, outputOffset);
        return written + doFinal(output, outputOffset + written);
    }

    /**
     * Mode 1 pads the buffered input and processes it. Mode 2 processes the held-back block and
     * removes its padding. Without padding the input must have been whole blocks.
     */
    @Override
    public int doFinal(byte[] output, int outputOffset) {
        checkInitialized();
        int blockSize = engine.getBlockSize();
        byte[] last = null;
        try {
            if (padding == null) {
                if (bufferedLength != 0) {
                    throw new IllegalBlockSizeException("Input length not a multiple of the block size.");
                }
                return 0;
            }
            if (mode == 1) {
                int length = bufferedLength + padding.getPadLength(bufferedLength, blockSize);
                if (length % blockSize != 0) {
                    throw new IllegalBlockSizeException("Input length not a multiple of the block size.");
                }
                last = new byte[length];
                System.arraycopy(buffer, 0, last, 0, bufferedLength);
                padding.pad(last, 0, bufferedLength, blockSize, random);
                for (int i = 0; i < length; i += blockSize) {
                    processBlock(last, i, output, outputOffset + i);
                }
                return length;
            }
            if (bufferedLength != blockSize) {
                throw new IllegalBlockSizeException("Input length not a multiple of the block size.");
            }
            last = new byte[blockSize];
            processBlock(buffer, 0, last, 0);
            int length = padding.unpad(last, 0, blockSize);
            System.arraycopy(last, 0, output, outputOffset, length);
            return length;
        } finally {
            SensitiveDataClearer.clearBytes(last);
            finishInit();
        }
    }

    /**
     * An upper bound: with padding in mode 1, the input plus its padding.
     */
    @Override
    public int getOutputSize(int inputLength) {
        int total = bufferedLength + inputLength;
        if (padding != null && mode == 1) {
            return total + padding.getPadLength(total, getBlockSize());
        }
        return total;
    }

    @Override
    public int getBlockSize() {
        return engine.getBlockSize();
    }

    /**
     * For example "AES/CBC/PKCS5Pad", or "AES/ECB/NoPad" without padding.
     */
    @Override
    public String getAlg() {
        return engine.getAlg() + "/" + getModeName() + "/" + (padding == null ? "NoPad" : padding.getAlg());
    }

    @Override
    public boolean isIVRequired() {
        return true;
    }

    @Override
    public int getFeedbackSize() {
        return 0;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(engine);
        SensitiveDataClearer.clearBytes(iv);
        SensitiveDataClearer.clearBytes(register);
        SensitiveDataClearer.clearBytes(buffer);
        iv = null;
        bufferedLength = 0;
        mode = 0;
        random = null;
    }

    @Override
    public Object clone() {
        CipherEngine copy = (CipherEngine) super.clone();
        copy.engine = (BlockCipherEngine) CloneUtil.cloneObject(engine);
        copy.iv = CloneUtil.cloneBytes(iv);
        copy.register = CloneUtil.cloneBytes(register);
        copy.buffer = CloneUtil.cloneBytes(buffer);
        return copy;
    }
}
