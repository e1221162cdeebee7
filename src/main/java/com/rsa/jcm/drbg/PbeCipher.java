/*
 * Provides password-based encryption by deriving a key, plus an IV when the wrapped cipher needs
 * one, from a password key through the key derivation and digest. It then initializes the wrapped
 * symmetric cipher with that derived key. After init, update, doFinal and the size queries pass
 * straight to the wrapped cipher. The wrapped cipher, key derivation and digest are this object's
 * working state: clone copies each of them and clearSensitiveData clears each of them.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

/**
 * Specifies methods for encrypting or decrypting given data using password-based encryption.
 */
public class PbeCipher extends BaseCipher implements SymmCipher {

	private SymmCipher cipher;
	private KeyDerivation keyDerivation;
	private Digest digest;

	private final int keyBits;

	public PbeCipher( EngineParams engineParams, SymmCipher cipher, KeyDerivation keyDerivation,
			Digest digest, int keyBits ) {
		super( engineParams );
		this.cipher = cipher;
		this.keyDerivation = keyDerivation;
		this.digest = digest;
		this.keyBits = keyBits;
	}

	public void updateAAD( byte[] aad, int offset, int length ) {
		throw new UnsupportedOperationException();
	}

	public int doFinal( byte[] input, int inOff, int inLen, byte[] output, int outOff )
			throws BadPaddingException, IllegalBlockSizeException {
		return cipher.doFinal( input, inOff, inLen, output, outOff );
	}

	public int doFinal( byte[] output, int outOff ) 
			throws BadPaddingException, IllegalBlockSizeException {
		return cipher.doFinal( output, outOff );
	}

	public AlgorithmParams getAlgorithmParams() {
		return keyDerivation.createAlgorithmParams( engineParams );
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	public int getOutputSize( int inLen ) {
		return cipher.getOutputSize( inLen );
	}

	public void init( int mode, Key key, AlgorithmParams params, SecureRandom secRand )
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if ( ! (key instanceof PasswordKey) )
			throw new InvalidKeyException( "Expected PasswordKey" );
		keyDerivation.setAlgorithmParams( params );
		// The configured key size applies unless the parameters carry their own "keyBits" value.
		int keyBits = this.keyBits;
		if ( params instanceof AlgInputParams ) {
			keyBits = ParamUtil.getInt( (AlgInputParams)params, "keyBits",
					this.keyBits );
		}
		int ivBits = 0;
		// IV length is the block size in bits, doubled for a 64-bit word size: an 8-byte block
		// gives 64 bits, or 128 with wordSize 64.
		if ( cipher.isIVRequired() ) {
			ivBits = cipher.getBlockSize() * 8;
			if ( ParamUtil.getInt( (AlgInputParams)params, "wordSize", 0 ) == 64 ) {
				ivBits *= 2;
			}
		}
		// Entry 0 of the result is the derived key; a second entry, when present, is the derived
		// IV.
		byte[][] derivedParams = keyDerivation.deriveKey( digest, ((PasswordKey)key).getPassword(),
				keyBits, ivBits );
		SecretKeyImpl derivedKey = new SecretKeyImpl( engineParams, derivedParams[0], 0, derivedParams[0].length );
		// A caller-supplied "kdfKey" buffer receives a copy of the derived key bytes, so it must
		// be at least as long as the key.
		byte[] kdfKey = (byte[])( (AlgInputParams)params ).get( "kdfKey" );
		if ( kdfKey != null ) {
			System.arraycopy( derivedParams[0], 0, kdfKey, 0, derivedParams[0].length );
		}
		AlgInputParams derivedAlgParams = new InputParamsImpl( engineParams );
		// Two entries mean an IV was derived; it is also written into the caller's "iv" entry,
		// created if absent, so the caller can read it back.
		if ( derivedParams.length == 2 ) {
			// Include EKB and IV parameter
			derivedAlgParams.set( "iv", derivedParams[1] );
			derivedAlgParams.set( "effectiveKeyBits", keyBits );
			// copy the derived IV back into the caller's parameters
			byte[] iv = (byte[])( (AlgInputParams)params ).get( "iv" );
			if ( iv == null ) {
				iv = new byte[derivedParams[1].length];
				( (AlgInputParams)params ).set( "iv", iv );
			}
			System.arraycopy( derivedParams[1], 0, iv, 0, derivedParams[1].length );
		} else if( cipher.getAlg().startsWith( "RC4" ) ) {
			derivedAlgParams = null;
		} else
			derivedAlgParams.set( "iv", ( (AlgInputParams)params ).get( "iv" ) );
		// Rounds and word size are forwarded only when set to a positive value.
		int rounds = ParamUtil.getInt( (AlgInputParams)params, "rounds", 0 );
		if ( rounds > 0 ) {
			derivedAlgParams.set( "rounds", rounds );
		}
		int wordSize = ParamUtil.getInt( (AlgInputParams)params, "wordSize", 0 );
		if ( wordSize > 0 ) {
			derivedAlgParams.set( "wordSize", wordSize );
		}
		cipher.init( mode, derivedKey, derivedAlgParams, null );
	}

	public int update( byte[] input, int inOff, int inLen, byte[] output, int outOff ) {
		return cipher.update( input, inOff, inLen, output, outOff );
	}

	public void clearSensitiveData() {
		SensitiveDataClearer.clear( cipher );
		SensitiveDataClearer.clear( keyDerivation );
		SensitiveDataClearer.clear( digest );
	}

	public String getAlg() {
		// Each part of the wrapped cipher's name is followed by a slash: parts AES and CBC with
		// 128 key bits give PBE/<derivation>/<digest>/AES/CBC/128.
		String[] parts = StringUtil.split( cipher.getAlg() );
		String mode = parts[0] + "/";
		for ( int i = 1; i < parts.length; i++ ) {
			mode += parts[i];
			mode += "/";
		}
		// PBE/<derivation>/<digest>/<cipher>/<key bits>
		return "PBE" + "/" + keyDerivation.getAlg()
				+ "/" + digest.getAlg() + "/" + mode + keyBits;
	}

	public Object clone() {
		PbeCipher clone = (PbeCipher)super.clone();
		clone.cipher = (SymmCipher)CloneUtil.cloneObject( cipher );
		clone.keyDerivation = (KeyDerivation)CloneUtil.cloneObject( keyDerivation );
		clone.digest = (Digest)CloneUtil.cloneObject( digest );
		return clone;
	}

	public int getMaxInputLen() {
		return -1;
	}

	/**
	 * The given parameters are ignored and no new key is derived; only the digest is reset and the
	 * wrapped cipher reinitialized with null parameters.
	 */
	public void reInit(AlgorithmParams params ) {
		digest.reset();
		cipher.reInit( null );
	}

	public boolean isIVRequired() {
		return cipher.isIVRequired();
	}
	
	public int getFeedbackSize() {
		return cipher.getFeedbackSize();
	}
}
