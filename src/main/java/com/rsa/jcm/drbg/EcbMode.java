/*
 * Names the ECB mode and reports that no IV is needed; all processing comes from CipherEngine.
 */
package com.rsa.jcm.drbg;

public class EcbMode extends CipherEngine
{
    public EcbMode (EngineParams engineParams)
    {
    	super (engineParams);
    }
    
    public boolean isIVRequired()
	{
		return false;
	}
	
    String getModeName()
    {
        return "ECB";
    }
}
