/*
 * Turns a password key into a secret key of the requested size through the key derivation, which
 * must be a KdfKeyDerivation or the constructor's cast fails. generate requires an AlgInputParams
 * carrying "keyBits", and encodes the password with "passwordCharset", US-ASCII by default.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

/**
 * Specifies a &lt;Algorithm&gt;-PBKDF key derivation algorithm.
 */
public class PbeKdf extends BaseCipher implements KDF {
	private KdfKeyDerivation keyDerivation;

	public PbeKdf( EngineParams engineParams, KeyDerivation keyDerivation ) {
		super( engineParams );
		this.keyDerivation = (KdfKeyDerivation)keyDerivation;
	}

	public SecretKey generate( Key key, AlgorithmParams params )
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ( ! (key instanceof PasswordKey) )
			throw new InvalidKeyException( "Key invalid for algorithm. Expected PasswordKey." );
		// The derivation receives the parameters before their type is checked, so it sees them
		// even when generate then throws.
		keyDerivation.setAlgorithmParams( params );
		if ( ! (params instanceof AlgInputParams) )
			throw new InvalidAlgorithmParameterException( "Parameters object invalid for algorithm." );
		int keyLen = ParamUtil.getRequiredInt( (AlgInputParams)params, "keyBits" );
		String charset = ParamUtil.getString( (AlgInputParams)params, "passwordCharset", "US-ASCII" );
		// No digest and zero IV bits are passed, and only the first derived entry, the key, is
		// used.
		byte[][] derivedParams = keyDerivation.deriveKeyWithCharset( null, ((PasswordKey)key).getPassword(), keyLen, 0, charset );
		return new SecretKeyImpl( engineParams, derivedParams[0], 0, derivedParams[0].length );
	}

	public void clearSensitiveData() { SensitiveDataClearer.clear( keyDerivation ); }

	public Object clone() {
		PbeKdf clone = (PbeKdf)super.clone();
		clone.keyDerivation = (KdfKeyDerivation)CloneUtil.cloneObject( keyDerivation );
		return clone;
	}

}
