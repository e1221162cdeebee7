/*
 * Declares a cipher engine that is set up with init or reInit and run through update and doFinal
 * on caller arrays; implementations must also be cloneable, serializable and hold clearable
 * sensitive data.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.Key;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public interface CipherEngine2 extends JCMCloneable, SensitiveData, Serializable {
	
	void init(int mode, Key key, AlgorithmParams params) throws InvalidKeyException;
	
	void reInit(AlgorithmParams params);
	
	int update(byte[] in, int inOffStart, byte[] out, int outOffset);
	
	int doFinal(byte[] in, int inOff, byte[] out, int outOff);
	
	int getBlockSize();
	
	String getAlg();
	
}
