package com.rsa.jcm.drbg;

/**
 * Cipher Feedback (CFB) mode of operation for a block cipher.
 */
public class CfbMode extends FeedbackModeBase
{
    /**
     * Constructs a new instance of CfbMode for the given cipher,
     * with the specified feedback size.
     *
     * @param engineParams the module's engine parameters
     * @param size the feedback size
     */
    public CfbMode(EngineParams engineParams, int size)
    {
        super(engineParams);
        setFeedbackSize (size);
    }

    String getModeName()
    {
        return "CFB";
    }
    
    /**
     * In mode 1 the feedback source is the produced output. Otherwise the feedback source is the
     * incoming ciphertext.
     */
    public int update (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        checkInitialized();
        if (mode == 1)
            return processFeedback 
            	(input, inputOffset, output, outputOffset, output, outputOffset, inputLen);
        else
        {
        	// Keep a copy of the ciphertext when decrypting in place
        	byte[] save = input;
        	int saveOffset = inputOffset;
        	// The copy is made only when the very same array is passed for input and output.
        	if (input == output)
        	{
        		save = new byte[inputLen];
        		System.arraycopy (input, inputOffset, save, 0, inputLen);
        		saveOffset = 0;
        	}
        	
        	return processFeedback 
            	(input, inputOffset, output, outputOffset, save, saveOffset, inputLen);
        }
    }
}
