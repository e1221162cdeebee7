package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * A cipher which buffers all of its input and passes the buffered data
 * to the wrapped engine in a single call when the operation is finished.
 */
public class BufferingCipher 
	extends 
		BaseCipher
	implements 
		Cipher 
{
    /** Wrapped engine */
    protected BlockCipherEngine engine;
    
    /** Saved mode */
    protected int mode;
    
    /** Saved key */
    protected Key key;
    
    /** Buffered input */
    private byte [] data = new byte [0];
    
    /**
     * Construct with a given engine parameter description.
     * Passes on the information to the superclass.
     * @param engineParams is the engine parameter description.
     * @param engine is the engine that processes the buffered data.
     */
    public BufferingCipher(EngineParams engineParams, BlockCipherEngine engine) 
    {
        super(engineParams);
        this.engine = engine;
    }
    
    /**
     * Only opmodes 1 (encrypt) and 2 (decrypt) are accepted. Any previously buffered input is
     * discarded.
     */
    public void init(int op, Key key, AlgorithmParams params, SecureRandom rand)
    throws 
    	InvalidAlgorithmParameterException,
    	InvalidKeyException 
    {
    	if (op != 1 && op != 2)
            throw new IllegalArgumentException("Invalid opmode");
        resetBuffer();
        
        mode = op;
    	engine.init(op, key);
        this.key = key;
    }
    
    public void updateAAD(byte [] aad, int off, int len) 
    {
        throw new UnsupportedOperationException();
    }
    
    public int update(byte [] in, int inOff, int inLen, byte [] out, int outOff) 
    {
        // Mode 0 means not initialised, or cleared by clearSensitiveData.
        if( mode == 0 )
            throw new IllegalStateException("Object has not been initialized.");
        // Input is only accumulated here; no output is produced until doFinal.
        data = ByteArrays.appendRange(data, in, inOff, inLen, true);
        return 0;
    }
    
    protected int processBlock(byte [] in, int inOff, byte [] out, int outOff) 
    {    	
    	if (mode == 1)
    	{
            return engine.encrypt(in, inOff, out, outOff);
    	}
        else if (mode == 2)
        {
            return engine.decrypt(in, inOff, out, outOff);
        }
        else
            throw new IllegalStateException("Object has not been initialized.");
    }
    
    public int doFinal(byte [] in, int inOff, int inLen, byte [] out, int outOff)
    	throws 
    		BadPaddingException,
    	IllegalBlockSizeException 
    {
        data = ByteArrays.appendRange(data, in, inOff, inLen, true);
        return this.doFinal(out, outOff);
    }
    
    public int doFinal(byte [] out, int outOff)
    	throws 
    		BadPaddingException,
    	IllegalBlockSizeException 
    {
        try {
            return this.processBlock(data, 0, out, outOff);
        } finally {
            // Re-initialises with the same mode and key, so the object is ready for another
            // operation, also after a refused input.
            this.reInit(null);
        }
    }
    
    /**
     * After clearSensitiveData, mode is 0, so the call to init here throws
     * IllegalArgumentException.
     */
    public void reInit(AlgorithmParams params) 
    	throws IllegalStateException 
    {
        resetBuffer();
        this.init(mode, key, null, null);
    }
    
    public int getBlockSize() 
    {
        return engine.getBlockSize();
    }
    
    // Always returns null, as there are no algorithm parameters.
    public AlgorithmParams getAlgorithmParams() 
    {
        return null;
    }
    
    // This has no limit, so always returns -1.
    public int getMaxInputLen() 
    {
        return -1;
    }
    
    public int getOutputSize(int inputLen) 
    {
        int blockSize = engine.getBlockSize();
		// The buffered plus new input is rounded up to whole blocks. For a 16-byte block and 10
		// bytes, this gives 16; encryption adds a block to make 32.
		int outputSize = ((inputLen + data.length + blockSize - 1) / blockSize) * blockSize;
		if (mode == 1)
		{
			outputSize += blockSize;
		}
		else if (outputSize > blockSize)
		{
			// When decrypting, one block is subtracted unless the total is a single block or less.
			// For example, 32 gives 16, and 16 stays 16.
			outputSize -= blockSize; 
		}
		return outputSize;
    }
    
    // Implements SensitiveData.
    public void clearSensitiveData()
    {
        SensitiveDataClearer.clear(engine);
        resetBuffer();
        key = null;
        mode = 0;
    }
    
    /** Reset the input data buffer. */
    private void resetBuffer() 
    {
        SensitiveDataClearer.clearBytes(data);
        data = new byte [0];
    }
    
    public String getAlg() 
    {
        return engine.getAlg();
    }
    
    // Implements Cloneable.
    public Object clone() 
    {
    	// Shallow clone.
        BufferingCipher n = (BufferingCipher) super.clone();
        // Make a deep clone of engine, because the code above just creates a reference to engine.
        n.engine = (BlockCipherEngine) CloneUtil.cloneObject(engine);
        // Make a deep clone of key if key is not null.
        if(key != null)
        {
        	n.key = (Key)CloneUtil.cloneObject(key);
        }
        // engine, key and buffered input are all copied, so clones do not share state.
        n.data = CloneUtil.cloneBytes(data);
        return n;
    }

}
