/*
 * Implements counter-mode encryption: the block cipher enciphers a 16-byte counter block and each
 * keystream block is XORed with the data. setAlgorithmParams copies the IV, initCipher turns it
 * into the starting counter, and processBytes moves the counter and a keystream offset forward
 * between calls. Because of this, data split into pieces of any size gives the same result as one
 * call. CcmMode calls processBytes and reInit on it directly.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

public class CtrMode extends SymmetricCipherBase
{
	/**
	 * The starting counter, kept so that initCipher can restart from it.
	 */
	private byte[] initializationVector;
	private byte[] counterBlock;
	/**
	 * Number of bytes already used from the current counter block's keystream; 0 means the block
	 * has not been used yet.
	 */
	private int keystreamOffset;

	public CtrMode (EngineParams engineParams)
	{
		super (engineParams);
	}

	String getModeName()
	{
        return "CTR";
    }

	void setAlgorithmParams (AlgorithmParams params) throws InvalidAlgorithmParameterException
	{
		super.setAlgorithmParams (params);

		if (!(params instanceof AlgInputParams))
		{
			throw new InvalidAlgorithmParameterException
				("Parameters object invalid for algorithm.");
		}

		AlgInputParams iParams = (AlgInputParams) params;
		byte[] iv = ParamUtil.getBytes (iParams, "iv");

		// The IV is the whole first counter block, so it must be exactly one cipher block long.
		if (iv.length != getBlockSize())
		{
			throw new InvalidAlgorithmParameterException
				("Incorrect IV Length. Should be " + getBlockSize() + ".");
		}

		if (initializationVector == null)
			initializationVector = new byte [getBlockSize()];

		System.arraycopy (iv, 0, initializationVector, 0, getBlockSize());
	}

	void initCipher()
	{
		counterBlock = new byte[initializationVector.length];
		System.arraycopy (initializationVector, 0, counterBlock,
			0, getBlockSize());
		keystreamOffset = 0;
	}

	void clearBuffers()
	{
		SensitiveDataClearer.clearBytes (counterBlock);
	}

    private void incrementCounter (byte[] data)
    {
    	// Big-endian increment with carry across bytes 15 down to 0. For example, ...00 FF becomes
    	// ...01 00. It indexes 0 to 15 directly, so it relies on a 16-byte block.
    	data[15]++;
    	if (data[15] == 0)
    	{
    		data[14]++;
    		if (data[14] == 0)
    		{
    			data[13]++;
    			if (data[13] == 0)
    			{
    				data[12]++;
    				if (data[12] == 0)
    				{
    					data[11]++;
    					if (data[11] == 0)
    					{
    						data[10]++;
    						if (data[10] == 0)
    						{
    							data[9]++;
    							if (data[9] == 0)
    							{
    								data[8]++;
    								if (data[8] == 0)
    								{
    									data[7]++;
    									if (data[7] == 0)
    									{
    										data[6]++;
    										if (data[6] == 0)
    										{
    											data[5]++;
    											if (data[5] == 0)
    											{
    												data[4]++;
    												if (data[4] == 0)
    												{
    													data[3]++;
    													if (data[3] == 0)
    													{
    														data[2]++;
    														if (data[2] == 0)
    														{
    															data[1]++;
    															if (data[1] == 0)
    															{
    																data[0]++;
    															}
    														}
    													}
    												}
    											}
    										}
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    }

	public void init (int mode, Key key, AlgorithmParams params, SecureRandom random)
	throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		super.init (mode, key, params, random);
		this.initCipher();
	}

	protected void initEngine (int mode, Key key, AlgorithmParams params, SecureRandom random)
	{
		// Always mode 1 whatever the direction, because decryption XORs with the same keystream.
		engine.init (1, key, params);
	}

	public int update (byte[] input, int inputOffset, int inputLen, byte[] output,
		int outputOffset)
	{
		checkInitialized ();
		if (inputLen <= 0)
			return 0;

		return processBytes (input, inputOffset, output, outputOffset, inputLen);
	}
	
	protected int processBytes (
		byte[] input, 
		int inputOffset, 
		byte[] output, 
		int outputOffset, 
		int inputLength) 
	{
		int blockLength = engine.getBlockSize();
		byte[] buffer = output;
		int bufferOffset = outputOffset;
		// For in-place calls the output goes to a scratch buffer and is copied back at the end.
		// Otherwise the bulk loop would write keystream over input bytes before reading them.
		if (input == output)
		{
			buffer = new byte [inputLength];
			bufferOffset = 0;
		}
		int outputLength = 0;

		// finish a partially used keystream block
		if (keystreamOffset > 0 && inputLength + keystreamOffset >= blockLength)
		{
			// Runs only if enough input is left to use up the current block. Example: at offset 10
			// in a 16-byte block, 6 bytes are XORed with keystream bytes 10 to 15, and then the
			// counter advances.
			byte[] keystream = new byte [blockLength];
			int blockSize = engine.doFinal (counterBlock, 0, keystream, 0);
			int bytesToCopy = blockSize - keystreamOffset;
			for (int i = 0; i < bytesToCopy; ++i)
				buffer [i + bufferOffset] = (byte)(keystream [i + keystreamOffset] ^ input 
				[i + inputOffset]);
		
			keystreamOffset = 0;
			incrementCounter (counterBlock);
			outputLength += bytesToCopy;
			inputOffset += bytesToCopy;
			bufferOffset += bytesToCopy;
		}

		// bulk processing
		while (inputLength >= (outputLength + blockLength))
		{
			// Enciphers the counter straight into the output, then XORs the input over it.
			int blockSize = engine.doFinal (counterBlock, 0, buffer, bufferOffset);
			for (int i = 0; i < blockSize; ++i)
				buffer [i + bufferOffset] = (byte)(buffer [i + bufferOffset] ^ input 
					[i + inputOffset]);

			incrementCounter (counterBlock);
			outputLength += blockSize;
			inputOffset += blockSize;
			bufferOffset += blockSize;
		}

		// residue processing
		if (inputLength > outputLength)
		{
			// Leftover bytes use the current counter's keystream starting at keystreamOffset, and
			// the counter is not advanced. The next call therefore continues in the same block;
			// for example, 5 bytes at offset 0 leave keystreamOffset at 5.
			byte[] keystream = new byte [blockLength];
			int bytesToCopy = inputLength - outputLength;
			engine.doFinal (counterBlock, 0, keystream, 0);
			for (int i = 0; i < bytesToCopy; ++i)
				buffer [i + bufferOffset] = (byte)(keystream [i + keystreamOffset] ^ input [i + 
					inputOffset]);

			keystreamOffset += bytesToCopy;
		}

		if (input == output)
		{
			System.arraycopy
				(buffer, 0, output, outputOffset, inputLength);
			// When decrypting, the scratch copy holds plaintext, so it is wiped.
			if (mode == 2)
				SensitiveDataClearer.clearBytes (buffer);
		}

		// Always reports the full input length, since counter mode gives one output byte per input
		// byte.
		return inputLength;
	}

	public int getOutputSize (int length)
	{
		return length;
	}

	public int doFinal (byte[] output, int outputOffset)
	{
		checkInitialized ();
		// No bytes are written here, because nothing is held back between update calls.
		reInit (null);
		return 0;
	}

	public Object clone()
	{
		CtrMode c = (CtrMode)super.clone();
		c.initializationVector = CloneUtil.cloneBytes (initializationVector);
		c.counterBlock = CloneUtil.cloneBytes (counterBlock);
		return c;
	}

	public void clearSensitiveData()
	{
		super.clearSensitiveData();
		// With the IV cleared, setAlgorithmParams must run again before initCipher can build a
		// counter.
		SensitiveDataClearer.clearBytes (initializationVector);
		initializationVector = null;
		counterBlock = null;
		keystreamOffset = 0;
	}
}
