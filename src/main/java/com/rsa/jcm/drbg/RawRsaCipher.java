package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;
import com.rsa.crypto.SignatureException;

/**
 * The Raw RSA cipher.
 */
public class RawRsaCipher extends BaseCipher
	implements CipherEngine2, SignatureEngine
{
	/**
	 * Used only when a Blinding is first created. A "blinding" parameter given to init or
	 * setAlgorithmParams overrides it.
	 */
	private static final BlindingLevel DEFAULT_BLINDING =
		BlindingLevel.PERSISTENT_BLINDING;

    private Blinding blinding;

    private boolean hasPublicExponent;

    private boolean initialized;

    private boolean privateMode;

    protected BigNumber modulus;

    private BigNumber modulusMinusOne;

    private BigNumber publicExponent;

    private BigNumber privateExponent;

    protected int modulusLength;

    /**
     * Slot order is n, p, q, [multi-prime 0], expP, expQ, [multi-prime 1], coeff, [multi-prime 2],
     * giving 6 or 9 slots. Bracketed slots exist only for multi-prime keys. Null when the key has
     * no CRT information.
     */
    private BigNumber[] crtComponents;

    protected SecureRandom random;

    protected int mode;

    protected int primeCount;

    /**
     * Constructs a RawRsaCipher cipher engine for use with the given settings.
     *
     * @param settings The settings to use.
     */
    public RawRsaCipher(EngineParams settings)
    {
        super(settings);
    }

	@Override
    public int getBlockSize()
    {
        return modulusLength;
    }

    @Override
    public void init(final int opmode, final Key key,
    		final AlgorithmParams params)
    	throws InvalidKeyException
    {
        // mode is stored, but update and doFinal choose the direction from the key type. A private
        // key runs the private operation and a public key the public one.
        this.mode = opmode;
        // Params are applied before the key, so a "blinding" code creates the Blinding with that
        // level. initBlinding in initPrivate then keeps it instead of restoring the default.
        this.setAlgorithmParams(params);
        if (key instanceof PrivateKey) {
            this.initPrivate((PrivateKey) key);
        } else if (key instanceof PublicKey) {
            this.initPublic((PublicKey) key);
        } else {
            throw new InvalidKeyException("Expected PublicKey or PrivateKey"
                    + " of type RSA.");
        }
    }

    @Override
    public void initPrivate(final PrivateKey key) throws InvalidKeyException
    {
        if (!(key instanceof RSAPrivateKey)) {
            throw new InvalidKeyException(
                    ErrorMessages.expectedRsaPrivateKeyMessage);
        }
        this.initBlinding();
        RSAPrivateKey privateKey = (RSAPrivateKey) key;
        this.modulus = privateKey.getN();
        this.modulusMinusOne = new BigNumber();
        this.modulus.subtract(BigNumber.ONE,
                this.modulusMinusOne);
        // Bytes needed for the modulus, rounded up. 2048 bits gives (2048 + 7) / 8 = 256; 2049
        // bits gives 257.
        this.modulusLength = (this.modulus.getBitLength() + 7) / 8;
        if (privateKey.getE() != null) {
            // Without e the blinding has no public key, and the non-CRT path in privateDecrypt
            // falls back to unblinded modExp.
            this.blinding.setPublicKey(this.modulus, privateKey.getE());
            this.hasPublicExponent = true;
        } else {
            this.blinding.clearPublicKey();
            this.hasPublicExponent = false;
        }
        // A key without CRT values must not reuse the previous key's.
        this.crtComponents = null;
        if (privateKey.hasCRTInfo()) {
            // The slot order and primeCount are both passed to blinding.modExpCrt, so they must
            // change together.
            this.crtComponents = new BigNumber[6
                    + (privateKey.isMultiprime() ? 3 : 0)];
            int idx = 0;
            this.crtComponents[idx++] = this.modulus;
            this.crtComponents[idx++] =
                    privateKey.getP();
            this.crtComponents[idx++] =
                    privateKey.getQ();
            if (privateKey.isMultiprime()) {
                // primeCount is set only here; keys without CRT information leave it unchanged.
                this.primeCount = 3;
                this.crtComponents[idx++] =
                        privateKey.getOtherMultiPrimeInfo()[0];
            } else {
                this.primeCount = 2;
            }
            this.crtComponents[idx++] =
                    privateKey.getExpP();
            this.crtComponents[idx++] =
                    privateKey.getExpQ();
            if (privateKey.isMultiprime()) {
                this.crtComponents[idx++] =
                        privateKey.getOtherMultiPrimeInfo()[1];
            }
            this.crtComponents[idx++] =
                    privateKey.getCoeff();
            if (privateKey.isMultiprime()) {
                this.crtComponents[idx] =
                        privateKey.getOtherMultiPrimeInfo()[2];
            }
        }
        this.privateExponent = privateKey.getD();
        this.initialized = true;
        this.privateMode = true;
    }

    @Override
    public void initPublic(final PublicKey key) throws InvalidKeyException
    {
        if (!(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException(
                    ErrorMessages.expectedRsaPublicKeyMessage);
        }
        RSAPublicKey publicKey = (RSAPublicKey) key;
        this.modulus = publicKey.getN();
        this.modulusMinusOne = new BigNumber();
        this.modulus.subtract(BigNumber.ONE,
                this.modulusMinusOne);
        this.modulusLength = (this.modulus.getBitLength() + 7) / 8;
        this.publicExponent =
                publicKey.getE();
        this.initialized = true;
        this.privateMode = false;
    }

    /**
     * @return {@code true} if this {@code CipherEngine} has been
     *         initialized.
     */
    @Override
    public boolean initialized()
    {
        return this.initialized;
    }

    private void validateInput(final BigNumber input)
    {
        // Accepted inputs are 2 to n - 2. 0, 1 and n - 1 come out of RSA exponentiation with an
        // odd exponent unchanged, so they are rejected.
        if (input.compare(this.modulusMinusOne) >= 0) {
            throw new BadPaddingException(
            		"Input value larger than modulus - 1.");
        }
        if (input.compare(BigNumber.ONE) <= 0) {
            throw new BadPaddingException("Input value smaller than 1.");
        }
    }

    /**
     * Applies the private key operation, clearing the intermediate numbers.
     *
     * @param input Encrypted input
     * @param inOffset Offset for encrypted input
     * @param output Return parameter for recovered plaintext
     * @param outOffset Offset for output buffer
     * @return Length of recovered plaintext
     */
    protected int privateDecrypt(final byte[] input, final int inOffset,
            final byte[] output, final int outOffset)
        throws CryptoException
    {
        BigNumber outBn = new BigNumber();
        BigNumber inBn = new BigNumber();
        try {
            // Always reads exactly modulusLength bytes from inOffset, whatever length the caller
            // holds.
            inBn.setFromBytes(input, inOffset, this.modulusLength);
            this.validateInput(inBn);
            // CRT keys always go through blinding.modExpCrt. Without CRT, blinding is used only
            // when e is known.
            if (this.crtComponents == null) {
                if (this.hasPublicExponent) {
                    this.blinding.modExp(inBn,
                            this.privateExponent, outBn);
                } else {
                    inBn.modExp(
                            this.privateExponent, this.modulus, outBn);
                }
            } else {
                this.blinding.modExpCrt(inBn,
                        this.primeCount, this.crtComponents, outBn);
            }
            BigNumber postProcessed = this.postProcess(outBn);
            postProcessed.toBytes(output, outOffset,
                    this.modulusLength);
        } finally {
            // Both numbers are cleared even when validation throws.
            SensitiveDataClearer.clear(outBn);
            SensitiveDataClearer.clear(inBn);
        }
        // Output is always a full modulusLength block.
        return this.modulusLength;
    }

    /**
     * Performs package specific post processing.
     * @param value The value to process.
     * @return The post-processed value. By default this returns value.
     */
    protected BigNumber postProcess(final BigNumber value)
    {
        return value;
    }

    /**
     * Encrypts.
     *
     * @param input Plaintext
     * @param inOffset Offset for plaintext
     * @param inLength Length of plaintext
     * @param output Return parameter for encrypted value
     * @param outOffset Offset for output buffer
     * @return Length of encrypted output
     */
    protected int publicEncrypt(final byte[] input, final int inOffset,
            final int inLength, final byte[] output, final int outOffset)
    {
        BigNumber inBn = new BigNumber();
        BigNumber outBn = new BigNumber();
        try {
            // inLength may be less than the modulus length; verify passes the raw signature length
            // here.
            inBn.setFromBytes(input, inOffset, inLength);
            this.validateInput(inBn);
            inBn.modExpPublic(this.publicExponent,
                    this.modulus, outBn);
            outBn.toBytes(output, outOffset,
                    this.modulusLength);
        } finally {
            SensitiveDataClearer.clear(inBn);
            SensitiveDataClearer.clear(outBn);
        }
        return this.modulusLength;
    }

    private void initBlinding()
    {
        // Created once and kept across re-initialization, so a blinding level set earlier survives
        // initPrivate. A random set before it was created is handed on.
        if (this.blinding == null) {
            this.blinding = new Blinding(this.engineParams);
            this.blinding.setBlindingLevel(DEFAULT_BLINDING);
            this.blinding.setRandom(this.random);
        }
    }

    @Override
    public void setAlgorithmParams(final AlgorithmParams params)
        throws InvalidAlgorithmParameterException
    {
        if (params instanceof AlgInputParams) {
            // Only an AlgInputParams with a "blinding" entry has any effect; any other params are
            // ignored.
            Integer blindingVal =
                	(Integer) ((AlgInputParams) params).get("blinding");
            if (blindingVal != null) {
                this.initBlinding();
                try {
                    this.blinding.setBlindingLevel(
                            BlindingLevel.fromCode(
                            		blindingVal.intValue()));
                } catch (CryptoException e) {
                    // A CryptoException from mapping the code is rethrown as
                    // InvalidAlgorithmParameterException, keeping only its message.
                    throw new InvalidAlgorithmParameterException(
                    		e.getMessage());
                }
            }
        }
    }

    @Override
    public void setRandom(final SecureRandom random)
    {
        this.random = random;
        if (this.blinding != null) {
            this.blinding.setRandom(this.random);
        }
    }

    /**
     * @return {@code true} if initialized with a private key.
     */
    @Override
    public boolean initializedPrivate()
    {
        // update and doFinal use it to choose the private operation.
        return this.initialized && this.privateMode;
    }

    /**
     * @return {@code true} if initialized with a public key.
     */
    @Override
    public boolean initializedPublic()
    {
        return this.initialized && !this.privateMode;
    }

    @Override
    public int update(byte[] in, int inOffset, byte[] out, int outOffset)
    {
        // Each call processes one whole block, and doFinal does the same. Calling before init
        // throws IllegalStateException.
        if (this.initializedPrivate()) {
            return this.privateDecrypt(in, inOffset, out, outOffset);
        }
        if (this.initializedPublic()) {
            return this.publicEncrypt(in, inOffset, this.modulusLength,
                    out, outOffset);
        }
        throw new IllegalStateException();
    }

    @Override
    public int doFinal(byte[] in, int inOffset, byte[] out, int outOffset)
    {
        if (this.initializedPrivate()) {
            return this.privateDecrypt(in, inOffset, out, outOffset);
        }
        if (this.initializedPublic()) {
            return this.publicEncrypt(in, inOffset, this.modulusLength,
                    out, outOffset);
        }
        throw new IllegalStateException();
    }

    /**
     * Clears the data in this cipher.
     */
    @Override
    public void clearSensitiveData()
    {
        SensitiveDataClearer.clear(this.blinding);
        // Dropping the Blinding means the next init creates a new one at DEFAULT_BLINDING.
        this.blinding = null;
        this.initialized = false;
        this.mode = 0;
        this.modulusLength = 0;
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.crtComponents = null;
        this.random = null;
        // clearAll skips modulusMinusOne when it is null, as it is before any init.
        SensitiveDataClearer.clearAll(new SensitiveData[]{this.modulusMinusOne});
        this.modulusMinusOne = null;
    }

    @Override
    public String getAlg()
    {
        return "RawRSA";
    }

    @Override
    public Object clone()
    {
    	// Each BigNumber field and the blinding are replaced with CloneUtil.cloneObject results.
    	// crtComponents gets its own array, so replacing a slot in one object leaves the other's
    	// array unchanged.
    	RawRsaCipher clone = (RawRsaCipher) super.clone();
        clone.publicExponent = (BigNumber)
        		CloneUtil.cloneObject(this.publicExponent);
        clone.privateExponent = (BigNumber)
        		CloneUtil.cloneObject(this.privateExponent);
        clone.modulus = (BigNumber)
        		CloneUtil.cloneObject(this.modulus);
        clone.modulusMinusOne = (BigNumber) CloneUtil.cloneObject(this.modulusMinusOne);
        clone.blinding = (Blinding) CloneUtil.cloneObject(this.blinding);
        if (this.crtComponents != null) {
            clone.crtComponents = new BigNumber[this.crtComponents.length];
            for (int i = 0; i < this.crtComponents.length; i++) {
                clone.crtComponents[i] = (BigNumber)
                		CloneUtil.cloneObject(this.crtComponents[i]);
            }
        }
        return clone;
    }

	@Override
	public void reInit(AlgorithmParams params) {
		// Do nothing.		
	}

	@Override
	public int sign(byte[] msg, int msgOff, int msgLen, byte[] sig,
			int sigOff)
			throws SignatureException {
		byte[] padded = new byte[this.modulusLength];
		// The message must already be exactly modulusLength bytes. This check is outside the try,
		// so its BadPaddingException is not wrapped in SignatureException.
		this.copyUnpadded(msg, msgOff, msgLen, padded);
		try {
			// Signing is the raw private operation on the full block.
			return this.privateDecrypt(padded, 0, sig, sigOff);
		} catch (CryptoException e) {
			throw new SignatureException("Signature generation failed: "
					+ e.getMessage());
		}
	}

	@Override
	public boolean verify(byte[] msg, int msgOff, int msgLen, byte[] sig,
			int sigOff, int sigLen)
			throws SignatureException {
		// Fail if signature size is larger than modulus size.
		if (sigLen > this.modulusLength) {
			// A longer signature cannot hold a value below the modulus, so it is rejected without
			// computing.
			return false;
		}
        byte[] decrypted = new byte[this.modulusLength];
        try {
	    	// A signature value outside 2 to n - 2 returns false instead of throwing.
	    	this.publicEncrypt(sig, sigOff, sigLen, decrypted, 0);
        } catch (BadPaddingException e) {
        	return false;
        }
		// msg is compared with all modulusLength recovered bytes. The constant-time comparison
		// keeps timing independent of where bytes differ.
		return ByteArrays.constantTimeEqualsRange(msg, msgOff, msgLen,
				decrypted, 0, this.getOutputLength(decrypted, 0));
	}

    /**
     * Copies the source to the output range. The input length of data must be
     * equal to the modulus length or an exception is thrown.
     *
     * @param source The input source array.
     * @param sourceOffset The offset to begin copying.
     * @param sourceLength The length of data in the source.
     * @param output The output destination array (usually of modulus length).
     */
	public void copyUnpadded(byte[] source, int sourceOffset,
			int sourceLength, byte[] output)
	{
		// Raw RSA adds no padding, so any other length is rejected.
		if (sourceLength == this.modulusLength) {
            System.arraycopy(source, sourceOffset, output, 0,
            		sourceLength);
        } else {
            throw new BadPaddingException(
                    "The input requires padding, but NoPad "
                          + "was instantiated.");
        }
	}

	/**
	 * @return The length of the output, which is always the modulus length.
	 */
	public int getOutputLength(byte[] signature, int signatureOffset) {
		return this.modulusLength;
	}
	
	@Override
	public int getSignatureSize()
	{
		// Signatures are one block, modulusLength bytes.
		return this.getBlockSize();
	}
}
