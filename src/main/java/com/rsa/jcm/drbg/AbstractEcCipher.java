/*
 * Implements the shared part of an elliptic-curve integrated encryption cipher: init chooses
 * encryption against a peer public key or decryption with an own private key, and subclasses
 * supply the data handling through the four abstract update/final hooks. When encrypting,
 * initPublic generates an ephemeral key pair, keeps its encoded public point in pointBuffer and
 * computes the shared secret at once. When decrypting, the sender's point must first be gathered
 * from the input by accumulatePoint before a secret exists. deriveKeyBytes stretches the secret
 * into key bytes by hashing it with a counter and sharedData1. init must precede update or
 * doFinal, and reInit and clearSensitiveData wipe the state they share.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

/**
 * Base class for elliptic curve integrated encryption ciphers.
 */
abstract class AbstractEcCipher extends BaseCipher implements Cipher, Drbg {

	private final static String MSG_NOT_INITIALIZED = "Object not initialized.";

	Key key;
	boolean initialized;
	boolean decrypting;
	SecureRandom random;
	/**
	 * When decrypting, this is sized to the curve's byte length and filled from input by
	 * accumulatePoint; when encrypting, it holds the encoded ephemeral public point.
	 */
	byte[] pointBuffer;
	int bufferPos;
	byte[] sharedSecret;
	int secretLen;
	KeyAgreement keyAgreement;
	/**
	 * sharedData1 is hashed into every block of deriveKeyBytes; sharedData2 is only stored,
	 * reported and copied in this class.
	 */
	byte[] sharedData1, sharedData2;
	EcDomainParams ecParams;
	HmacMac mac;
	byte[] tagBuffer;
	int tagBufferLength;
	/**
	 * Not read in this class; resetState restores 1 and 0.
	 */
	int state = 1;
	int stateAux;
	MessageDigest digest;
	/**
	 * Set only after accumulatePoint has turned a valid incoming point into the shared secret.
	 */
	boolean phaseDone;

	/**
	 * Subclasses must set digest, keyAgreement and mac; init and the key derivation use
	 * them without null checks.
	 */
	AbstractEcCipher(EngineParams params) {
		super(params);
	}

	/**
	 * Output from update comes first, and finalization writes right after it; a null input goes
	 * straight to finalization, and the return value is the total number of bytes written.
	 */
	public int doFinal(byte[] input, int inOff, int inLen, byte[] output,
			int outOff) throws BadPaddingException, IllegalBlockSizeException {
		int outLen = 0;
		if (input != null)
			outLen = update(input, inOff, inLen, output, outOff);
		return outLen + doFinal(output, outOff + outLen);
	}

	public int doFinal(byte[] output, int outOff) throws BadPaddingException,
			IllegalBlockSizeException {
		if (!initialized)
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		try {
			return decrypting ? decryptFinal(output, outOff) : encryptFinal(
					output, outOff);
		} catch (CryptoException e) {
			// The exception type follows the direction: decryption failures surface as
			// BadPaddingException, encryption failures as IllegalBlockSizeException.
			if (decrypting)
				throw new BadPaddingException(e.getMessage());
			else
				throw new IllegalBlockSizeException(e.getMessage());
		}
	}

	abstract int encryptUpdate(byte[] input, int inOff, int inLen,
			byte[] output, int outOff) throws CryptoException;

	abstract int decryptUpdate(byte[] input, int inOff, int inLen,
			byte[] output, int outOff) throws CryptoException;

	abstract int encryptFinal(byte[] output, int outOff)
			throws CryptoException;

	abstract int decryptFinal(byte[] output, int outOff)
			throws CryptoException;

	public int getBlockSize() {
		return 0;
	}

	// *****************Cipher methods *************************************

	public void init(int mode, Key key, AlgorithmParams aparams,
			SecureRandom prng) throws InvalidAlgorithmParameterException,
			InvalidKeyException {

		// mode 1 encrypts with a public key, mode 2 decrypts with a private key
		if (mode != 1 && mode != 2)
			throw new IllegalArgumentException("Invalid opmode");

		// clearSensitiveData nulls random and both shared-data arrays, so setRandom must come
		// after it and before initPublic uses random, and setAlgorithmParams must run last.
		clearSensitiveData();
		setRandom(prng);

		if (mode == 1) {
			if (!(key instanceof ECPublicKey))
				throw new InvalidKeyException(
						"Expected public key of type EC.");
			initPublic((ECPublicKey) key);
		} else {
			if (!(key instanceof ECPrivateKey))
				throw new InvalidKeyException(
						"Expected private key of type EC.");
			initPrivate((ECPrivateKey) key);
		}

		// A null aparams leaves both shared-data arrays null after the earlier clear.
		setAlgorithmParams(aparams);
	}

	public int update(byte[] input, int inOff, int inLen, byte[] output,
			int outOff) {
		if (!initialized)
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		try {
			return decrypting ? decryptUpdate(input, inOff, inLen, output,
					outOff) : encryptUpdate(input, inOff, inLen, output, outOff);
		} catch (CryptoException e) {
			// Reported as doFinal reports them, not as zero bytes written.
			if (decrypting)
				throw new BadPaddingException(e.getMessage());
			else
				throw new IllegalBlockSizeException(e.getMessage());
		}
	}

	public void updateAAD(byte[] input, int inOff, int inLen) {
		throw new UnsupportedOperationException();
	}

	// ************************ DRBG methods ********************************

	public void initPrivate(PrivateKey prvKey) throws InvalidKeyException {
		key = prvKey;
		// The incoming point must fill exactly this many bytes before accumulatePoint tries to use
		// it.
		ecParams = (EcDomainParams) ((ECPrivateKey) prvKey).getParams();
		keyAgreement.init(key);
		pointBuffer = new byte[ecParams.getCurve().getByteLength()];

		initialized = true;
		decrypting = true;
	}

	public void initPublic(PublicKey pubKey) throws InvalidKeyException {
		key = pubKey;
		ECPublicKey peerKey = (ECPublicKey) pubKey;
		// The ephemeral pair is drawn from the random set just before in init.
		EcKeyPairGenerator kpg = new EcKeyPairGenerator(engineParams);
		kpg.initialize(peerKey.getParams(), random);
		KeyPair keyPair = kpg.generate(false);
		ECPublicKey pubPoint = (ECPublicKey) keyPair.getPublic();
		PrivateKey secKey = keyPair.getPrivate();

		/*
		 * Encryption mode - an ephemeral key pair is generated; its encoded
		 * public point is kept and the shared secret with the peer key is
		 * derived.
		 */
		pointBuffer = pubPoint.getPublicPoint().getEncoded();
		try {
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(pubKey, true);
			sharedSecret = keyAgreement.getSecret();
			secretLen = sharedSecret.length;

			initialized = true;
			decrypting = false;
		} finally {
			SensitiveDataClearer.clear(pubPoint);
			SensitiveDataClearer.clear(secKey);
			SensitiveDataClearer.clear(keyPair);
			SensitiveDataClearer.clear(kpg);
		}
	}

	public boolean initialized() {
		return initialized;
	}

	public boolean initializedPrivate() {
		return initialized && decrypting;
	}

	public boolean initializedPublic() {
		return initialized && !decrypting;
	}

	public void setAlgorithmParams(AlgorithmParams params)
			throws InvalidAlgorithmParameterException {
		if (params == null)
			return;

		if (!(params instanceof AlgInputParams))
			throw new InvalidAlgorithmParameterException(
					"Parameters object invalid for algorithm.");

		AlgInputParams inParams = (AlgInputParams) params;
		sharedData1 = (byte[]) inParams.get("sharedData1");
		sharedData2 = (byte[]) inParams.get("sharedData2");
	}

	public void setRandom(SecureRandom prng) {
		random = prng;
	}

	/**
	 * Returns keyLen bytes of the stream H(sharedSecret || four counter bytes || sharedData1),
	 * with the counter starting at ctr and rising by one per block, skipping the first startPos
	 * bytes. With a 32-byte digest, keyLen 40 and startPos 8: totalLen is 48, remainder is 16 and
	 * two blocks are hashed.
	 */
	byte[] deriveKeyBytes(int keyLen, int ctr, int startPos) {

		int totalLen = keyLen + startPos;
		int remainder = totalLen % digest.getDigestSize();
		int numMsVals;
		if (remainder == 0)
			numMsVals = totalLen / digest.getDigestSize();
		else
			numMsVals = totalLen / digest.getDigestSize() + 1;

		byte[][] msb = new byte[numMsVals][];
		try {
			for (int i = 0; i < numMsVals; i++) {
				msb[i] = new byte[digest.getDigestSize()];

				digest.reset();
				digest.update(sharedSecret, 0, secretLen);
				digest.update(ByteConverter.intToBytes(ctr), 0, 4);
				if (sharedData1 != null)
					digest.update(sharedData1, 0, sharedData1.length);
				digest.digest(msb[i], 0);

				ctr++;
			}

			// A single block is trimmed to bytes startPos..startPos+keyLen-1, for example bytes
			// 5..14 for keyLen 10 and startPos 5; it is used whole only when startPos is 0 and
			// keyLen equals the digest size.
			if (numMsVals == 1) {
				if (startPos > 0 || remainder > 0) {
					byte[] newArray = new byte[keyLen];
					System.arraycopy(msb[0], startPos, newArray, 0, keyLen);
					msb[0] = newArray;
				}
			} else {
				// For the 40/8 example, block 0 keeps its last 24 bytes and block 1 keeps its
				// first 16, which adds up to exactly keyLen. This works because startPos is
				// counted in totalLen.
				if (startPos > 0) {
					byte[] newArray = new byte[msb[0].length - startPos];
					System.arraycopy(msb[0], startPos, newArray, 0,
							newArray.length);
					msb[0] = newArray;
				}

				if (remainder > 0) {
					byte[] newArray = new byte[remainder];
					System.arraycopy(msb[numMsVals - 1], 0, newArray, 0,
							newArray.length);
					msb[numMsVals - 1] = newArray;
				}
			}

			byte[] keyBytes = new byte[keyLen];
			int curPos = 0;
			for (int i = 0; i < numMsVals; i++) {
				System.arraycopy(msb[i], 0, keyBytes, curPos, msb[i].length);
				curPos += msb[i].length;
			}

			return keyBytes;
		} finally {
			// The intermediate blocks are wiped on every path; only the assembled keyBytes leaves
			// the method.
			SensitiveDataClearer.clearByteArrays(msb);
		}
	}

	/**
	 * While the point is still incomplete, input is stored and bufferPos advances, but the method
	 * returns 0. On completion it returns only the bytes that finished the point. For a 65-byte
	 * buffer with bufferPos 60 and inLen 10, it copies 5 and returns 5 if the point is valid. An
	 * invalid or rejected point returns 0 and leaves phaseDone false.
	 */
	int accumulatePoint(byte[] input, int inOff, int inLen) {
		int consumed = 0;
		// Strictly less: input that exactly fills the buffer takes the completing branch.
		if (inLen < pointBuffer.length - bufferPos) {
			System.arraycopy(input, inOff, pointBuffer, bufferPos, inLen);
			bufferPos += inLen;
		} else {
			System.arraycopy(input, inOff, pointBuffer, bufferPos,
					pointBuffer.length - bufferPos);
			ECPublicKey key = new EcPublicKeyImpl(engineParams, new CurvePoint(ecParams
					.getCurve(), pointBuffer, 0, pointBuffer.length), ecParams);
			try {
				if (((CurvePoint) key.getPublicPoint()).isValid()) {
					keyAgreement.doPhase(key, true);
					sharedSecret = keyAgreement.getSecret();
					secretLen = sharedSecret.length;
					phaseDone = true;
					consumed = pointBuffer.length - bufferPos;
				}
			} catch (InvalidKeyException e) {
				// an unusable point consumes nothing
			} finally {
				key.clearSensitiveData();
			}
		}

		return consumed;
	}

	// ********************** Maintenance methods
	// *********************************

	public int getMaxInputLen() {
		return -1; // no limit
	}

	/**
	 * Returns null when neither shared-data value is set, so reInit(null) then leaves both unset.
	 */
	public AlgorithmParams getAlgorithmParams() {
		if (sharedData1 == null && sharedData2 == null)
			return null;

		AlgInputParams params = new InputParamsImpl(engineParams);
		if (sharedData1 != null)
			params.set("sharedData1", sharedData1);
		if (sharedData2 != null)
			params.set("sharedData2", sharedData2);
		return params;
	}

	public void reInit(AlgorithmParams aparams) {
		if (!initialized)
			throw new IllegalStateException("Object has not been initialized.");

		// Mode, key, parameters and random are captured first, because init's clearSensitiveData
		// nulls the shared data and random. With a null aparams, the parameters are rebuilt from
		// the current shared data.
		int mode = decrypting ? 2 : 1;
		Key aKey = key;
		AlgorithmParams params = aparams;
		if (aparams == null)
			params = getAlgorithmParams();
		SecureRandom aRandom = random;

		resetState();
		init(mode, aKey, params, aRandom);
	}

	/**
	 * Wipes buffers and counters and marks the object uninitialized, but keeps key, ecParams,
	 * shared data and engines, so init can run again.
	 */
	void resetState() {
		SensitiveDataClearer.clearBytes(sharedSecret);
		SensitiveDataClearer.clearBytes(tagBuffer);
		SensitiveDataClearer.clearBytes(pointBuffer);
		state = 1;
		stateAux = 0;
		bufferPos = 0;
		secretLen = 0;
		tagBufferLength = 0;
		initialized = false;
		phaseDone = false;
	}

	/**
	 * Beyond resetState, this clears the three engines and drops shared data, curve parameters and
	 * random; key is kept.
	 */
	public void clearSensitiveData() {
		resetState();
		SensitiveDataClearer.clear(digest);
		SensitiveDataClearer.clear(keyAgreement);
		SensitiveDataClearer.clear(mac);
		sharedData1 = null;
		sharedData2 = null;
		ecParams = null;
		random = null;
	}

	/**
	 * The name is built from the digest name, the second field of the MAC name and the
	 * key-agreement name; digest, mac and keyAgreement must all be set.
	 */
	String getTransformation() {
		return digest.getAlg() + "/"
				+ StringUtil.split(mac.getAlg())[1] + "/"
				+ keyAgreement.getAlg();
	}

	/**
	 * Buffers, key and engines go through CloneUtil, while engineParams, random and ecParams are
	 * assigned by reference to the target.
	 */
	void copyTo(Object o) {
		AbstractEcCipher cipher = (AbstractEcCipher) o;
		cipher.engineParams = engineParams;
		cipher.key = (Key) CloneUtil.cloneObject(key);
		cipher.initialized = initialized;
		cipher.decrypting = decrypting;
		cipher.random = random;
		cipher.pointBuffer = CloneUtil.cloneBytes(pointBuffer);
		cipher.bufferPos = bufferPos;
		cipher.sharedSecret = CloneUtil.cloneBytes(sharedSecret);
		cipher.secretLen = secretLen;
		cipher.sharedData1 = CloneUtil.cloneBytes(sharedData1);
		cipher.sharedData2 = CloneUtil.cloneBytes(sharedData2);
		cipher.ecParams = ecParams;
		cipher.tagBuffer = CloneUtil.cloneBytes(tagBuffer);
		cipher.tagBufferLength = tagBufferLength;
		cipher.state = state;
		cipher.stateAux = stateAux;
		cipher.phaseDone = phaseDone;

		cipher.keyAgreement = (KeyAgreement) CloneUtil
				.cloneObject(keyAgreement);
		cipher.mac = (HmacMac) CloneUtil.cloneObject(mac);
		cipher.digest = (MessageDigest) CloneUtil.cloneObject(digest);
	}

	/**
	 * Fields holding buffers, the key or engines are replaced with CloneUtil copies; ecParams is
	 * reassigned by reference, and random is left as super.clone set it.
	 */
	public Object clone() {
		AbstractEcCipher cipher = (AbstractEcCipher) super.clone();

		cipher.key = (Key) CloneUtil.cloneObject(key);
		cipher.pointBuffer = CloneUtil.cloneBytes(pointBuffer);
		cipher.sharedSecret = CloneUtil.cloneBytes(sharedSecret);
		cipher.sharedData1 = CloneUtil.cloneBytes(sharedData1);
		cipher.sharedData2 = CloneUtil.cloneBytes(sharedData2);
		cipher.ecParams = ecParams;
		cipher.tagBuffer = CloneUtil.cloneBytes(tagBuffer);

		cipher.keyAgreement = (KeyAgreement) CloneUtil
				.cloneObject(keyAgreement);
		cipher.mac = (HmacMac) CloneUtil.cloneObject(mac);
		cipher.digest = (MessageDigest) CloneUtil.cloneObject(digest);
		return cipher;
	}
}
