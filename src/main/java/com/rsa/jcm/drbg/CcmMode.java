/*
 * Implements CCM authenticated encryption over a 16-byte block cipher using two inner engines that
 * share one key: macEngine takes 16-byte blocks and its output is kept in macState, and ctrEngine
 * produces the counter keystream. The tag length, associated-data length, payload length and nonce
 * must be set through setAlgorithmParams before initEngines runs, because initEngines builds the
 * first MAC block and the counter block from them. update sends the first authDataLength bytes to
 * the MAC only, then sends the payload through both engines, and in decrypt mode also collects the
 * trailing tag bytes. doFinal then writes or checks the tag and resets the state.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;

public final class CcmMode extends SymmetricCipherBase
{
    private static final int BLOCK_SIZE = 16;
    /**
     * Tag length in bytes. It is 16 until setAlgorithmParams reads iv[0] or macLen, and
     * clearSensitiveData sets it back to 16.
     */
    private int macLength = 16;
    /**
     * Totals declared before init. initMac encodes both into the first MAC block, so all data
     * passed later must match them exactly.
     */
    private long authDataLength;
    private long payloadLength;
    private long authDataProcessed;
    /**
     * Holds bytes waiting to fill a 16-byte MAC block. These are first the encoded AAD length from
     * initMac, then trailing AAD bytes, and later trailing payload plaintext.
     */
    private byte[] aadBuffer = new byte[BLOCK_SIZE];
    private int aadBufferLength;
    private long payloadProcessed;
    /**
     * Output of the latest macEngine block. Once the last padded block is processed, this is the
     * full 16-byte MAC before truncation to macLength.
     */
    private byte[] macState = new byte[BLOCK_SIZE];
    /**
     * Used only in decrypt mode: holds the received tag bytes after XOR with the first counter
     * block's keystream, for comparison with macState.
     */
    private byte[] tagBuffer = new byte[BLOCK_SIZE];
    private int tagBufferLength;
    private CipherModeEngine macEngine;
    private CtrMode ctrEngine;
    private byte[] nonce;

    public CcmMode (EngineParams engineParams)
    {
        super (engineParams);
        macEngine = new CipherModeEngine (engineParams);
        ctrEngine = new CtrMode (engineParams);
    }

    String getModeName()
    {
        return "CCM";
    }

    public int getOutputSize (int inputLen)
    {
        return inputLen + macLength;
    }

    public void setEngine (BlockCipherEngine engine)
    {
        macEngine.setEngine (engine);
        ctrEngine.setEngine (engine);
    }

    public String getAlg()
    {
        String modeName = getModeName();
        if (modeName.length() > 0)
            modeName += "/";
        return macEngine.engine.getAlg() +
            "/" + modeName + getPaddingName();
    }

    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    void initCipher()
    {
        // Rebuilds both engines with a null key, so they keep the key they already hold and
        // restart with the same nonce and lengths.
        initEngines (null);
    }

    void clearBuffers()
    {
        SensitiveDataClearer.clearBytes (macState);
        SensitiveDataClearer.clearBytes (tagBuffer);
        SensitiveDataClearer.clearBytes (aadBuffer);
    }

    private void resetCounters()
    {
        authDataProcessed = 0;
        payloadProcessed = 0;
        tagBufferLength = 0;
        aadBufferLength = 0;
    }

    public void init (int opMode, Key key, AlgorithmParams params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        super.init (opMode, key, params, random);
        // initEngines reads nonce, macLength and both declared lengths, so the parameters must
        // already be applied before it runs.
        initEngines (key);
    }

    /**
     * Left empty: the two inner engines are keyed and reset in initEngines instead.
     */
    protected void initEngine (int mode, Key key, AlgorithmParams params, SecureRandom random)
    {
    }

    protected void reInitEngine (AlgorithmParams params)
    {
    }

    public int doFinal (byte[] output, int offset) throws BadPaddingException, IllegalBlockSizeException
    {
        checkInitialized();

        // In decrypt mode nothing is written and 0 is returned; the tag collected by update is
        // compared with macState over macLength bytes in constant time.
        int retVal = 0;

        /* During decrypt mode we compare the generated mac with the mac
         * accumulated from the ciphertext */
        if (mode == 1)
        {
            // Encrypt mode needs every declared AAD and payload byte before the tag can be made,
            // because both lengths are already bound into the first MAC block.
            if (authDataProcessed < authDataLength)
                throw new IllegalBlockSizeException ("Insufficient associated data.");
            // At this point, if less than payloadLength has been provided, throw exception.
            if (payloadProcessed < payloadLength)
                throw new IllegalBlockSizeException ("Insufficient data.");

            // Zero-pads the last partial block of plaintext and processes it, so macState becomes
            // the final MAC.
            if (aadBufferLength > 0)
                processAad (null, 0, 0, true);

            // Now we need to reset ctr engine for S0 generation.
            // if we re-init, we get S0.
            ctrEngine.reInit (null);

            // Encrypt the MAC with S0 from the ctr engine
            byte[] s0 = new byte[BLOCK_SIZE];
            // All 16 MAC bytes are XORed with S0, but only macLength bytes are written. For
            // example, macLength 8 outputs the first 8 bytes.
            ctrEngine.processBytes (macState, 0, s0, 0, macState.length);
            System.arraycopy (s0, 0, output, offset, macLength);

            retVal = macLength;
        }

        // If we are in decrypt mode and our MAC byte array does not match,
        // throw an exception.
        if (mode == 2 &&
            !ByteArrays.constantTimeEqualsRange (tagBuffer, 0, macLength, macState, 0, macLength))
            throw new IllegalBlockSizeException ("CCM MAC validation failed.");

        // reInit to reset the state.
        reInit (null);
        return retVal;
    }

    void setAlgorithmParams (AlgorithmParams params) throws InvalidAlgorithmParameterException
    {
        this.params = params;
        if (!(params instanceof AlgInputParams))
            throw new InvalidAlgorithmParameterException ("Parameters object invalid for algorithm.");

        AlgInputParams iParams = (AlgInputParams)params;

        // First we check for the packed IV field.
        byte[] iv = (byte[])iParams.get ("iv");
        if (iv != null)
        {
            // Packed layout: byte 0 is the tag length, bytes 1-8 the AAD length, bytes 9-16 the
            // payload length, and the rest the nonce. A 24 to 30 byte IV therefore gives a 7 to 13
            // byte nonce, the same range the other branch checks.
            if ((iv.length < 24) || (iv.length > 30))
                throw new InvalidAlgorithmParameterException ("Invalid IV: Expected "
                    + "between 24 and 30 bytes of IV.");

            macLength = iv[0];
            authDataLength = ByteConverter.bytesToLong (iv, 1, 8);
            payloadLength = ByteConverter.bytesToLong (iv, 9, 8);

            nonce = new byte[iv.length - 17];
            System.arraycopy (iv, 17, nonce, 0, nonce.length);
        }
        else
        {
            // Without a packed IV, the tag length defaults to the cipher's block size and the AAD
            // length to 0, while payloadLen must be supplied.
            macLength = ParamUtil.getInt (iParams, "macLen", macEngine.engine.getBlockSize());
            authDataLength = ParamUtil.getLong (iParams, "authDataLen", 0);
            payloadLength = ParamUtil.getRequiredLong (iParams, "payloadLen");

            // Get the nonce, check its length. A copy: clearSensitiveData wipes it, and the
            // caller's parameters may serve again (RsaKemKwsCipher re-inits with them).
            nonce = CloneUtil.cloneBytes (ParamUtil.getBytes (iParams, "nonce"));
            // The length field takes 15 minus the nonce length in bytes, so 7 to 13 nonce bytes
            // leave 8 down to 2 bytes for the payload length.
            if ((nonce.length < 7) || (nonce.length > 13))
                throw new InvalidAlgorithmParameterException ("Expected between 7 and 13 bytes of nonce.");
        }
    }

    public int update (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        checkInitialized();

        if (inputLen <= 0)
            return 0;

        // Marks where the payload starts in this input. In decrypt mode it is later moved past the
        // payload to where the tag bytes start.
        int bytesNeededForAad = 0;
        if (authDataLength > authDataProcessed)
        {
            long aadLeft = authDataLength - authDataProcessed;
            // When all input is still AAD, it counts as the final AAD batch only if it exactly
            // reaches authDataLength. That batch is zero-padded, which keeps AAD blocks separate
            // from payload blocks.
            if (inputLen <= aadLeft)
            {
                processAad (input, inputOffset, inputLen, inputLen == aadLeft);
                authDataProcessed += inputLen;
                return 0;
            }
            else
            {
                // Example: with 5 AAD bytes left and 20 input bytes, 5 bytes finish the AAD and
                // the other 15 continue as payload.
                bytesNeededForAad = (int)aadLeft;
                processAad (input, inputOffset, bytesNeededForAad, true);
                authDataProcessed += aadLeft;
            }
        }

        // Encrypt mode: the plaintext goes to the MAC before it is encrypted. A partial block
        // stays in aadBuffer until doFinal pads it.
        if (mode == 1)
        {
            int length = inputLen - bytesNeededForAad;
            if (length > payloadLength - payloadProcessed)
                throw new IllegalBlockSizeException ("Payload data larger than expected.");
            processAad (input, inputOffset + bytesNeededForAad, length, false);
            ctrEngine.processBytes (input, inputOffset + bytesNeededForAad, output, outputOffset, length);
            payloadProcessed += length;
            return length;
        }

        int bytesUsed = 0;

        // Decrypt mode: at most the remaining payload is decrypted, and any input after it is
        // treated as tag bytes.
        if (payloadProcessed < payloadLength)
        {
            bytesUsed = (inputLen - bytesNeededForAad);
            if (payloadLength - payloadProcessed < bytesUsed)
                bytesUsed = (int)(payloadLength - payloadProcessed);
            // processBytes returns the number of bytes it handled, so this moves the offset past
            // the ciphertext to the first tag byte.
            bytesNeededForAad += ctrEngine.processBytes (input, inputOffset + bytesNeededForAad, output, outputOffset, bytesUsed);
            // The MAC covers plaintext, so it reads the decrypted output rather than the
            // ciphertext input.
            processAad (output, outputOffset, bytesUsed, false);
            payloadProcessed += bytesUsed;
        }

        // Once the payload is complete and tag bytes follow, the padded final plaintext block is
        // processed before any tag byte is handled.
        if ((payloadLength == payloadProcessed) &&
            (bytesNeededForAad < inputLen))
        {
            if (aadBufferLength > 0)
                processAad (null, 0, 0, true);
            if ((tagBufferLength + inputLen - bytesNeededForAad) > macLength)
            {
                // Overflow on our tag. We only accumulate the max tag length. Once
                // we exceed the max, we clear the tag and set the tag len equal
                // to max.
                Arrays.fill (tagBuffer, 0, tagBuffer.length, (byte)0);
                tagBufferLength = macLength;
                return bytesUsed;
            }
            else
            {
                int lengthToProcess = macLength;
                if ((inputLen - bytesNeededForAad) < macLength)
                    lengthToProcess = (inputLen - bytesNeededForAad);
                // On the first tag bytes the counter engine restarts at the initial counter block.
                // The tag is therefore decrypted with S0, the block that initCounterBlock skipped
                // for the payload.
                if (tagBufferLength == 0)
                    ctrEngine.reInit (null);
                // Tag bytes may arrive over several calls; tagBufferLength is where the next
                // decrypted tag bytes are written.
                ctrEngine.processBytes (input, inputOffset + bytesNeededForAad, tagBuffer, tagBufferLength, lengthToProcess);
                tagBufferLength += lengthToProcess;
            }
        }

        // Returns only the number of decrypted payload bytes; tag bytes produce no output.
        // Example: payload 10, tag 8 and 18 input bytes after the AAD returns 10 and fills
        // tagBuffer.
        return bytesUsed;
    }

    public void updateAAD (byte[] input, int inputOffset, int inputLen)
    {
        checkInitialized();
        if (inputLen <= 0)
            return;
        // Unlike update, which treats any surplus as payload, this rejects AAD beyond the declared
        // length.
        long authLeft = authDataLength - authDataProcessed;
        if (inputLen > authLeft)
            throw new IllegalStateException ("Associated data is too long: expected " + authDataLength + " bytes.");

        // This is the final AAD batch when the call exactly completes the declared length, which
        // triggers the zero padding.
        processAad (input, inputOffset, inputLen, authLeft == inputLen);
        authDataProcessed += inputLen;
    }

    private void initEngines (Key key)
    {
        // resetCounters must run before initMac, because initMac sets aadBufferLength to the size
        // of the encoded AAD length; in the reverse order that prefix would be dropped.
        resetCounters();
        initMac (key);
        initCounterBlock (key);
    }

    private void initCounterBlock (Key key)
    {
        byte[] counter = new byte[BLOCK_SIZE];

        // The flags byte holds L-1, where L is 15 minus the nonce length; for example, a 13-byte
        // nonce gives 1. The bytes after the nonce stay zero and form the counter.
        counter[0] = (byte)((15 - nonce.length - 1) & 0x07);
        System.arraycopy (nonce, 0, counter, 1, nonce.length);

        // With a key the CTR engine is fully initialised; with null only its counter block is
        // replaced.
        if (key != null)
            ctrEngine.init (mode, key, buildIvParams (counter), random);
        else
            ctrEngine.reInit (buildIvParams (counter));

        // Consume S0, which is only used for the MAC in doFinal()
        byte[] s0 = new byte[BLOCK_SIZE];
        // Encrypting one zero block moves the counter on, so the payload keystream starts at
        // counter value 1.
        ctrEngine.processBytes (s0, 0, s0, 0, s0.length);
    }

    private void initMac (Key key)
    {
        // Always mode 1 with a zero IV, so the MAC engine enciphers in both encrypt and decrypt.
        if (key != null)
            macEngine.init (1, key, buildIvParams (new byte[BLOCK_SIZE]), random);
        else
            macEngine.reInit (null);

        long length = payloadLength;
        byte[] mac = new byte[BLOCK_SIZE];
        int idx = 1;

        // Flags byte: bit 6 marks AAD present, bits 3-5 hold (macLength-2)/2 and bits 0-2 hold
        // L-1. Example: AAD present, a 16-byte tag and a 13-byte nonce give 0x40 | 0x38 | 0x01 =
        // 0x79.
        if (authDataLength > 0)
            mac[0] |= (1 << 6);

        mac[0] |= (((macLength - 2) / 2) & 0x07) << 3;
        mac[0] |= (15 - nonce.length - 1) & 0x07;
        System.arraycopy (nonce, 0, mac, 1, nonce.length);

        // Writes the payload length big-endian, from byte 15 backwards. For example, 300 becomes
        // 0x01 in byte 14 and 0x2C in byte 15.
        while (length > 0)
        {
            mac[mac.length - idx] = (byte)(length & 0xFF);
            length = length >>> 8;
            idx++;
        }

        macEngine.processBlock (mac, 0, macState, 0);

        // Initialize the aadBuffer with the length of the aad as set above
        if (authDataLength >= 1)
        {
            // The encoded AAD length goes into aadBuffer so that processAad puts it before the
            // first AAD bytes. For example, 300 becomes 0x01 0x2C; lengths from 0xFF00 use 0xFF
            // 0xFE plus 4 bytes, and lengths from 2^32 use 0xFF 0xFF plus 8 bytes.
            if (authDataLength < 0xFF00)
            {
                aadBufferLength = 2;
                aadBuffer[0] = (byte)(authDataLength >>> 8);
                aadBuffer[1] = (byte)(authDataLength);
            }
            else if (authDataLength < 0x100000000L)
            {
                aadBufferLength = 6;
                aadBuffer[0] = (byte)0xFF;
                aadBuffer[1] = (byte)0xFE;
                ByteConverter.writeInt ((int)authDataLength, aadBuffer, 2);
            }
            else
            {
                aadBufferLength = 10;
                aadBuffer[0] = (byte)0xFF;
                aadBuffer[1] = (byte)0xFF;
                ByteConverter.writeLong (authDataLength, aadBuffer, 2);
            }
        }
    }

    private void processAad (byte[] input, int offset, int length, boolean isFinalBatch)
    {
        int processed = 0;
        // Buffered bytes come first in the work buffer. Example: 2 buffered bytes plus 20 new
        // bytes make 22, so one block is processed and 6 bytes remain.
        byte[] buffer = new byte[length + aadBufferLength];
        // Buffered bytes go first, followed by the new input
        if (length > 0)
            System.arraycopy (input, offset, buffer, aadBufferLength, length);
        if (aadBufferLength > 0)
        {
            System.arraycopy (aadBuffer, 0, buffer, 0, aadBufferLength);
            aadBufferLength = 0;
        }
        while (processed + BLOCK_SIZE <= buffer.length)
        {
            macEngine.processBlock (buffer, processed, macState, 0);
            processed += BLOCK_SIZE;
        }

        if (buffer.length > processed)
        {
            // A final batch zero-pads the remainder to a full block and processes it; otherwise
            // the remainder is kept for the next call. An empty final call with nothing buffered
            // processes nothing.
            if (isFinalBatch)
            {
                byte[] finalBlock = new byte[BLOCK_SIZE];
                System.arraycopy (buffer, processed, finalBlock, 0, buffer.length - processed);
                macEngine.processBlock (finalBlock, 0, macState, 0);
            }
            else
            {
                System.arraycopy (buffer, processed, aadBuffer, 0, buffer.length - processed);
                aadBufferLength = buffer.length - processed;
            }
        }
    }

    public Object clone()
    {
        // Copies the arrays and both inner engines, so the clone continues from the same MAC and
        // counter position without sharing state.
        CcmMode c = (CcmMode)super.clone();
        c.nonce = CloneUtil.cloneBytes (nonce);
        c.macState = CloneUtil.cloneBytes (macState);
        c.tagBuffer = CloneUtil.cloneBytes (tagBuffer);
        c.aadBuffer = CloneUtil.cloneBytes (aadBuffer);
        c.macEngine = (CipherModeEngine)CloneUtil.cloneObject (macEngine);
        c.ctrEngine = (CtrMode)CloneUtil.cloneObject (ctrEngine);
        return c;
    }

    public void clearSensitiveData()
    {
        super.clearSensitiveData();

        // After wiping the nonce and both inner engines, the lengths and tag length return to
        // their defaults, so setAlgorithmParams and init are needed again.
        SensitiveDataClearer.clearBytes (nonce);
        SensitiveDataClearer.clear (macEngine);
        SensitiveDataClearer.clear (ctrEngine);

        resetCounters();

        authDataLength = 0;
        payloadLength = 0;
        macLength = 16;
        nonce = null;
    }

    private AlgInputParams buildIvParams (byte[] counter)
    {
        // Wraps a block as the "iv" parameter, which CtrMode.setAlgorithmParams reads and requires
        // to be one cipher block long.
        InputParamsImpl retVal = new InputParamsImpl (engineParams);
        retVal.set ("iv", counter);
        return retVal;
    }
}
