/*
 * Implements GCM using a block engine run in the forward direction. The engine supplies both the
 * hash key H = E(0) and the counter keystream, while a GHash accumulator takes in authenticated
 * data one block at a time. setAlgorithmParams picks the IV and tag length. init then derives H
 * and the initial counter J0, and the AeadCipher drives each operation through processBytes
 * (counter-mode data), updateData (GHASH input) and finishTag (the tag). Partial blocks carry over
 * between calls in aadBuffer and keystreamBlock, each with its own fill position. After doFinal
 * the IV counts as used, and checkInitialized refuses further work until reInit receives new
 * parameters.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * GCM mode on top of SymmetricCipherBase. It acts as the AeadCore for its own AeadCipher
 * (aeadCipher), which calls back into processBytes, updateData, finishTag, putLength,
 * startOperation and beginFinal. An IV is good for one doFinal only; after that, reInit with new parameters is
 * required.
 */
public class GcmCipher extends SymmetricCipherBase
    implements AeadCore
{
    // Some messages constants:
    private static final String MSG_INVALID_IV = "Invalid IV input.";
    private static final String MSG_IV_CONFLICT = MSG_INVALID_IV
            + "Only one of fullIv, rawIv and partialIv can be specified.";
    /**
     * Thrown by checkInitialized once doFinal has marked the IV as used.
     */
    private static final String MSG_IV_REUSE = "Reuse of IV not allowed in GCM mode.";

    // Some constants:
    private static final int BLOCK_SIZE = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_MAX = 16;
    /**
     * Data limit passed to AeadCipher; 2^36 - 32 bytes equals 2^32 - 2 blocks of 16 bytes.
     */
    private static final long MAX_BYTES = (1L << 36) - 32;
    /**
     * AAD limit passed to AeadCipher, 2^61 - 1 bytes, just under 2^64 bits.
     */
    private static final long MAX_AAD_BYTES = (1L << 61) - 1;
    /**
     * Written into the last byte of J0 when the IV is 12 bytes long.
     */
    private static final int ONE = 1;
    /**
     * Source of zero padding; startOperation and beginFinal take up to 15 bytes from it to
     * complete a partial AAD block.
     */
    private static final byte [] ZEROS = new byte [BLOCK_SIZE];

    /**
     * Only an IV of exactly this length is copied straight into J0; any other length is hashed.
     */
    private static final int IV_LENGTH_GCM = 12;

    // GCM parameters:
    int tagLength = BLOCK_SIZE;

    // GCM state:
    GHash hashKey = new GHash(true);
    /**
     * Only hashKey is built with lookup tables, because multiply reads the tables of its receiver;
     * block and ghashState serve only as operands and results.
     */
    GHash block = new GHash();
    /**
     * J0, derived from the IV in initCipher; doFinal copies it back into counter.
     */
    byte [] initialCounter;
    /**
     * Current counter block; incrementCounter changes only its last four bytes.
     */
    byte [] counter = new byte [BLOCK_SIZE];
    /**
     * Running GHASH value, updated by ghashBlock and read by finishTag.
     */
    GHash ghashState = new GHash();

    /**
     * Holds the first aadBufferLen bytes of an incomplete 16-byte GHASH block between calls.
     */
    byte [] aadBuffer = new byte [BLOCK_SIZE];
    int aadBufferLen;

    /**
     * Last encrypted counter block; keystreamPos is the index of its next unused byte, and 0 means
     * no leftover bytes.
     */
    byte [] keystreamBlock = new byte [BLOCK_SIZE];
    int keystreamPos;

    /**
     * IV chosen in setAlgorithmParams, without the leading tag-length byte used in the "iv" form.
     */
    byte [] initializationVector;

    AeadCipher aeadCipher;

    /**
     * Generator shared across the process, obtained from IvGenerator.getInstance.
     */
    IvGenerator ivGenerator;
    /**
     * Set by reInit(null) after doFinal and cleared whenever new parameters are set.
     */
    private boolean ivUsed = false;

    public GcmCipher(EngineParams params)
    {
        super(params);
        // The AeadCipher keeps this object as its core and calls back into it.
        aeadCipher = new AeadCipher(params, MAX_AAD_BYTES, MAX_BYTES, this);
        ivGenerator = IvGenerator.getInstance();
    }

    public void init(int opmode, Key key, AlgorithmParams params, SecureRandom rand)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        super.init(opmode, key, params, rand);
        // aeadCipher is started with tagLength as it stands after super.init.
        aeadCipher.configure(opmode, tagLength);
        // Needs the engine keyed and initializationVector set; it derives H and J0 from them.
        initCipher();
    }

    // Initialize underlying cipher
    @Override
    protected void initEngine(int opmode, Key key, AlgorithmParams params, SecureRandom rand)
    {
        // Initialize engine in forward mode, even for decryption.
        engine.init(1, key, params);
    }

    /**
     * Derives H by encrypting a zero block, then J0 from the IV, then sets counter to incr(J0) and
     * resets the buffer positions. For example, a 12-byte IV gives J0 = IV followed by 00 00 00
     * 01, while a 20-byte IV is hashed together with its padding and a length block.
     */
    @Override
    void initCipher()
    {
        // Initialize hash key (H=Ek(0))
        byte [] zblock = new byte [BLOCK_SIZE];
        byte [] buf = new byte [BLOCK_SIZE];
        try
        {
            // The engine was initialised forward-only, so this yields E_K(0) during decryption as
            // well.
            engine.doFinal(zblock, 0, buf, 0);
            hashKey.setFromOctets(buf, 0);

            // Initialize initial counter value (J0)
            // If an IV with bit length != 96 is used, set J0 = GHASH(IV || 0^(s+64) || [len(IV)]64)
            // Otherwise, if IV is 96 bits in length, J0 = IV || 0^31 || 1
            SensitiveDataClearer.clearBytes(initialCounter);
            initialCounter = new byte [BLOCK_SIZE];
            if (initializationVector.length == IV_LENGTH_GCM)
            {
                System.arraycopy(initializationVector, 0, initialCounter, 0,
                                 initializationVector.length);
                initialCounter[15] = ONE;
            }
            else
            {
                byte [] ghashParams;
                // An IV that is a multiple of 16 bytes needs no padding, only the extra length
                // block; for example, 16 bytes become 32.
                if (initializationVector.length % BLOCK_SIZE == 0)
                {
                    ghashParams = new byte[initializationVector.length + BLOCK_SIZE];
                }
                else
                {
                    // Otherwise the IV is padded to the next multiple of 16 and one length block
                    // is added: 20 bytes become 20 + 12 + 16 = 48, which is 3 blocks.
                    ghashParams = new byte[initializationVector.length
                            + (BLOCK_SIZE - (initializationVector.length % BLOCK_SIZE))
                            + BLOCK_SIZE];
                }
                System.arraycopy(initializationVector, 0, ghashParams, 0,
                        initializationVector.length);
                // The IV length in bits fills the last 8 bytes of the final block; for a 20-byte
                // IV that is 160, and the 8 bytes before it stay zero.
                ByteConverter.writeLong(initializationVector.length * 8, ghashParams,
                        ghashParams.length - 8);

                // Compute GHASH(IV, 0, [len(IV)]64)
                GHash y = new GHash();
                try
                {
                    // The block count is ghashParams.length >> 4, and each step computes y =
                    // (block XOR y) * H.
                    for (int i = 0; i < ghashParams.length >> 4; i++)
                    {
                        block.setFromOctets(ghashParams, BLOCK_SIZE * i);
                        block.xorWith(y);
                        hashKey.multiply(block, y);
                    }
                    initialCounter = y.toOctetString();
                }
                finally
                {
                    // y holds material derived from the IV, so it is wiped even if hashing fails.
                    SensitiveDataClearer.clear(y);
                }
            }
        }
        finally
        {
            SensitiveDataClearer.clearBytes(buf);
        }

        // Set up initial counter: CB0 = incr(J0)
        System.arraycopy(initialCounter, 0, counter, 0, BLOCK_SIZE);
        // Data encryption starts at incr(J0), while J0 itself stays in initialCounter.
        incrementCounter();

        // Reset buffer counters
        resetCounters();
    }

    /**
     * Wipes the per-operation buffers and resets the GHASH accumulator; the fill positions are
     * reset separately by resetCounters.
     */
    @Override
    void clearBuffers()
    {
        SensitiveDataClearer.clearBytes(keystreamBlock);
        SensitiveDataClearer.clearBytes(aadBuffer);
        SensitiveDataClearer.clearBytes(counter);
        ghashState.zero();
    }

    private void resetCounters()
    {
        // Reset buffer counters
        keystreamPos = 0;
        aadBufferLen = 0;
    }

    public int update(byte [] in, int inOff, int inLen, byte [] out, int outOff)
    {
        checkInitialized();
        return aeadCipher.update(in, inOff, inLen, out, outOff);
    }

    /**
     * Resets keystreamPos and counter to J0 before the final call, so the next counter-mode pass
     * starts from E(J0). The finally block marks the IV used even when aeadCipher.doFinal throws.
     */
    public int doFinal(byte [] out, int outOff)
        throws IllegalBlockSizeException
    {
        checkInitialized();
        // Reinitialize keystream counter
        keystreamPos = 0;
        System.arraycopy(initialCounter, 0, counter, 0, BLOCK_SIZE);
        try
        {
            return aeadCipher.doFinal(out, outOff);
        }
        finally
        {
            reInit(null);
        }
    }

    public void updateAAD(byte [] in, int inOff, int inLen)
    {
        checkInitialized();
        aeadCipher.updateAAD(in, inOff, inLen);
    }

    /**
     * Feeds bytes into GHASH in 16-byte blocks and carries any tail in aadBuffer. For example,
     * with 5 bytes buffered and inLen 30, 11 bytes complete and hash the buffered block, the next
     * 16 are hashed directly, and the last 3 are buffered.
     */
    private void processAad(byte [] in, int inOff, int inLen)
    {
        // Process any partially completed block
        int bytesConsumed = 0;
        // When the input cannot fill the buffered block, nothing is hashed, and the
        // remaining-bytes step below appends it at aadBufferLen.
        if (aadBufferLen > 0 && inLen >= BLOCK_SIZE - aadBufferLen)
        {
            // Compute number of bytes needed to complete the buffered block
            int bytesNeeded = BLOCK_SIZE - aadBufferLen;

            // Append provided bytes to buffered block
            System.arraycopy(in, inOff, aadBuffer, aadBufferLen, bytesNeeded);
            ghashBlock(aadBuffer, 0);

            // Advance the data pointers
            inOff += bytesNeeded;
            bytesConsumed += bytesNeeded;

            // Clear the buffered block count
            aadBufferLen = 0;
        }

        // Perform GHASH on all complete blocks from the update data
        while (bytesConsumed + BLOCK_SIZE <= inLen)
        {
            ghashBlock(in, inOff);
            inOff += BLOCK_SIZE;
            bytesConsumed += BLOCK_SIZE;
        }

        // Buffer any remaining unconsumed input data
        if (bytesConsumed < inLen)
        {
            System.arraycopy(in, inOff, aadBuffer, aadBufferLen, inLen - bytesConsumed);
            aadBufferLen += inLen - bytesConsumed;
        }
    }

    /**
     * One GHASH step: ghashState = (block XOR ghashState) * H.
     */
    private void ghashBlock(byte [] input, int pos)
    {
        block.setFromOctets(input, pos);
        block.xorWith(ghashState);
        hashKey.multiply(block, ghashState);
    }

    /**
     * Applies counter-mode XOR to inLen bytes in three phases: leftover keystream bytes, then
     * whole blocks, then a fresh keystream block for the tail, whose unused bytes stay for the
     * next call. Returns inLen.
     */
    private int ctrProcess(byte [] in, int inOff, byte [] out, int outOff, int inLen)
    {
        int bytesConsumed = 0;

        if (keystreamPos > 0)
        {
            // Compute number of keystream bytes to reduce input data
            int keystreamReductionSize = inLen;
            // Example: with keystreamPos 10 and inLen 4, bytes 10 to 13 are used and keystreamPos
            // becomes 14; with inLen 20, the last 6 bytes are used and keystreamPos wraps to 0.
            if (keystreamReductionSize > BLOCK_SIZE - keystreamPos)
            {
                keystreamReductionSize = BLOCK_SIZE - keystreamPos;
            }

            // Update output data
            for (int i = 0; i < keystreamReductionSize; i++)
            {
                out[outOff + i] = (byte) (in[inOff + i] ^ keystreamBlock[keystreamPos + i]);
            }

            // Update byte counters
            bytesConsumed += keystreamReductionSize;
            inOff += keystreamReductionSize;
            outOff += keystreamReductionSize;
            keystreamPos += keystreamReductionSize;
            keystreamPos %= BLOCK_SIZE;
        }

        // Encrypt the counter and XOR it with the plaintext to produce the
        //   output ciphertext.
        while (bytesConsumed + BLOCK_SIZE <= inLen)
        {
            // Encrypt the counter
            engine.doFinal(counter, 0, out, outOff);

            // XOR the encrypted counter with the plaintext to produce the ciphertext
            xorBytes(out, outOff, in, inOff, BLOCK_SIZE);

            // Generate the next counter block
            incrementCounter();

            // Advance the input/output pointers
            inOff += BLOCK_SIZE;
            outOff += BLOCK_SIZE;
            bytesConsumed += BLOCK_SIZE;
        }

        //if data left
        if (bytesConsumed < inLen)
        {
            // A tail shorter than a block uses one new keystream block and advances the counter;
            // keystreamPos then records how many of that block's bytes were consumed.
            engine.doFinal(counter, 0, keystreamBlock, 0);
            keystreamPos = inLen - bytesConsumed;
            incrementCounter();

            // XOR the encrypted counter with the plaintext to produce the output ciphertext.
            //   Only the remaining bytes will be used for this pass.
            for (int i = 0; i < keystreamPos; i++)
            {
                out[outOff + i] = (byte) (in[inOff + i] ^ keystreamBlock[i]);
            }
        }

        return inLen;
    }

    /**
     * Increments the last 32 bits of the counter as a big-endian number and wraps from ff ff ff ff
     * to 00 00 00 00 without touching bytes 0 to 11; for example, ...00 00 00 ff becomes ...00 00
     * 01 00.
     */
    private void incrementCounter()
    {
        counter[15] += 1;
        if (counter[15] == 0)
        {
            counter[14] += 1;
            if (counter[14] == 0)
            {
                counter[13] += 1;
                if (counter[13] == 0)
                {
                    counter[12] += 1;
                }
            }
        }
    }

    private static void xorBytes(byte [] left, int lOff, byte [] right, int rOff, int length)
    {
        for (int i = 0; i < length; i++)
        {
            left[lOff + i] ^= right[rOff + i];
        }
    }

    /**
     * Wipes the IV, J0, the hash key tables and the accumulators, along with the base class state
     * and aeadCipher.
     */
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        SensitiveDataClearer.clearBytes(initializationVector);
        SensitiveDataClearer.clearBytes(initialCounter);
        SensitiveDataClearer.clear(hashKey);
        SensitiveDataClearer.clear(ghashState);
        SensitiveDataClearer.clear(block);
        aeadCipher.clearSensitiveData();
        resetCounters();
    }

    /**
     * Takes the IV and tag length from one of three mutually exclusive inputs. "iv" carries the
     * tag length in its first byte and the IV after it, as getAlgorithmParams produces. "rawIv"
     * and "partialIv" take the tag length from "macLen", which defaults to the engine block size.
     * With none of them, or with a one-byte "iv", ivGenerator supplies a fresh IV.
     */
    @Override
    void setAlgorithmParams(AlgorithmParams params)
        throws InvalidAlgorithmParameterException
    {
        super.setAlgorithmParams(params);
        // A new parameter set makes the IV usable again.
        ivUsed = false;

        if (!(params instanceof AlgInputParams))
        {
            throw new InvalidAlgorithmParameterException(
                "Parameters object invalid for algorithm.");
        }
        AlgInputParams op = (AlgInputParams) params;
        byte [] fullIv = (byte [])op.get("iv");
        byte [] rawIv = (byte [])op.get("rawIv");
        byte [] partialIv = (byte [])op.get("partialIv");
        if (fullIv != null)
        {
            if (rawIv != null || partialIv != null)
                throw new InvalidAlgorithmParameterException(MSG_IV_CONFLICT);
            if(fullIv.length < 1)
                throw new InvalidAlgorithmParameterException(MSG_INVALID_IV + ": full IV must contain at least 1 bytes.");
            // The byte is read as a signed value, so any value above 127 becomes negative and
            // fails the check below.
            tagLength = fullIv[0];
            if (fullIv.length - 1 > 0)
            {
                initializationVector = new byte [fullIv.length - 1];
                System.arraycopy(fullIv, 1, initializationVector, 0, initializationVector.length);
            }
            else
                initializationVector = ivGenerator.generateIv();
        }
        else if (rawIv != null && partialIv != null)
            throw new InvalidAlgorithmParameterException(MSG_IV_CONFLICT);
        else
        {
            tagLength = ParamUtil.getInt(op, "macLen", engine.getBlockSize());
            if (rawIv != null)
                // A copy: clearSensitiveData wipes it, and the caller's parameters may serve again.
                initializationVector = CloneUtil.cloneBytes(ParamUtil.getBytes(op,
                                                   "rawIv", ivGenerator.generateIv()));
            else if (partialIv != null)
                initializationVector = ivGenerator.expandPartialIv(partialIv);
            else
                initializationVector = ivGenerator.generateIv();
        }
        // Allowed tag lengths in bytes are 4, 8, 12, 13, 14, 15 and 16.
        if (!(tagLength == 4 ||
              tagLength == 8 ||
              (tagLength >= 12 && tagLength <= TAG_LENGTH_MAX)))
            throw new InvalidAlgorithmParameterException(MSG_INVALID_IV + ": Allowable authentication tag length is 4, 8 or between 12 and " + TAG_LENGTH_MAX);

    }

    /**
     * Returns the "iv" form that setAlgorithmParams accepts back: a tag-length byte followed by
     * the IV. For example, a 12-byte IV with a 16-byte tag gives 13 bytes beginning 0x10.
     */
    public AlgorithmParams getAlgorithmParams()
    {
        super.checkInitialized();
        byte [] fullIv = new byte [initializationVector.length + 1];
        fullIv[0] = (byte) tagLength;
        System.arraycopy(initializationVector, 0, fullIv, 1, initializationVector.length);
        AlgInputParams result = new InputParamsImpl(engineParams);
        result.set("iv", fullIv);
        return result;
    }

    public int getOutputSize(int inputLen)
    {
        return aeadCipher.getOutputSize(inputLen);
    }

    String getModeName()
    {
        return "GCM";
    }

    /**
     * Copies each GCM buffer and GHash so the clone's hashing and counter state is independent of
     * this object's.
     */
    public Object clone()
    {
        // Shallow clone
        GcmCipher c = (GcmCipher) super.clone();
        // deep clone
        c.hashKey = (GHash)CloneUtil.cloneObject(hashKey);
        c.block = (GHash) CloneUtil.cloneObject(block);
        c.initialCounter = CloneUtil.cloneBytes(initialCounter);
        c.counter = CloneUtil.cloneBytes(counter);
        c.ghashState = (GHash) CloneUtil.cloneObject(ghashState);
        c.aadBuffer = CloneUtil.cloneBytes(aadBuffer);
        c.keystreamBlock = CloneUtil.cloneBytes(keystreamBlock);
        c.initializationVector = CloneUtil.cloneBytes(initializationVector);
        c.aeadCipher = (AeadCipher) aeadCipher.clone();
        // Points the cloned aeadCipher at the clone as its core, so its callbacks reach the clone
        // instead of this object.
        c.aeadCipher.setCore(c);
        return c;
    }

    public void reInit(AlgorithmParams params) throws IllegalStateException
    {
        // A null argument only marks the current IV as used; new parameters
        // are required before the next operation.
        if(params == null)
        {
            ivUsed = true;
            return;
        }
        // New parameters go through super.reInit, and then the tagLength they may have changed is
        // passed on to aeadCipher.
        ivUsed = false;
        super.reInit(params);
        aeadCipher.setTagLength(tagLength);
    }

    /**
     * Adds the IV-reuse check to the base check, so update, updateAAD, doFinal and
     * getAlgorithmParams are refused after doFinal until reInit receives parameters.
     */
    void checkInitialized() {
        super.checkInitialized();
        if(ivUsed)
            throw new IllegalStateException(MSG_IV_REUSE);
    }

    @Override
    public int processBytes(byte[] inData, int inOfs, int inLen, byte[] outData, int outOfs) {
        return ctrProcess(inData, inOfs, outData, outOfs, inLen);
    }

    @Override
    public void updateData(byte[] inData, int inOfs, int inLen) {
        processAad(inData, inOfs, inLen);
    }

    @Override
    public void finishTag(byte[] outData, int outOfs) {
        // Encrypts the GHASH value with the counter keystream and writes only the first tagLength
        // bytes as the tag.
        byte[] ghash = ghashState.toOctetString();
        ctrProcess(ghash, 0, outData, outOfs, tagLength);
    }

    @Override
    public void putLength(long inLen, byte[] putTo, int offset, int lengthSize) {
        // Converts a byte count to bits before writing it; for example, 20 bytes become 160.
        inLen *= 8;
        ByteConverter.writeLong(inLen, putTo, offset);
    }

    @Override
    public void startOperation() {
        // Pads a partial AAD block with zeros so that hashing of the data that follows starts on a
        // block boundary.
        if (aadBufferLen > 0)
            updateData(ZEROS, 0, BLOCK_SIZE - aadBufferLen);
    }

    @Override
    public void beginFinal() {
        // Applies the same zero padding as startOperation when final processing begins with a
        // partial AAD block still buffered.
        if (aadBufferLen > 0)
            updateData(ZEROS, 0, BLOCK_SIZE - aadBufferLen);
    }

    /**
     * ctrProcess writes each encrypted counter into out before XORing in the input, so an output
     * that overlaps the input would be overwritten before it is read.
     */
    @Override
    public boolean isInPlaceSafe() {
        return false;
    }

}
