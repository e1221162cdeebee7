/*
 * Combines ChaCha20 encryption with a Poly1305 tag as an AEAD cipher. setupCipher feeds the secret
 * key and nonce to a key generator to get the Poly1305 key, starts ChaCha20 at counter 1 with the
 * same nonce, and keys the MAC; init must run it before anything else. Data and AAD go to an
 * AeadCipher that holds this object as its core and drives the callback methods to encrypt bytes,
 * feed the MAC, add padding and lengths, and produce the tag. Every doFinal ends by setting the
 * object up again from the stored key and parameters.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public class ChaCha20Poly1305Cipher extends BaseCipher implements SymmCipher, AeadCore  {
  
  private static final int KEY_BITS = 256;
  private static final int TAG_BYTES = 16;
  /**
   * Limits handed to the AeadCipher for AAD and input length.
   */
  private static final long MAX_AAD_LENGTH = (1L << 61) - 1L;
  private static final long MAX_INPUT_LENGTH = 247877906880L;

  private AlgInputParams params;
  boolean initialized;
  /**
   * Records whether AAD padding has already gone to the MAC in the current operation; setupCipher
   * resets it.
   */
  private boolean finished;
  Key key;
  private int opMode;
  /**
   * Tag length in bytes passed to polyEngine.configure.
   */
  int tagLength = TAG_BYTES;

  SymmCipher cipher;
  KeyGenerator keyGenerator;
  MAC mac;
  SecureRandom random;
  /**
   * Never written, so it holds zeros; slices of it serve as padding.
   */
  private byte[] padBuffer = new byte[TAG_BYTES];

  AeadCipher polyEngine;

  public ChaCha20Poly1305Cipher(EngineParams engineParams) {
    super(engineParams);
    this.keyGenerator = AlgorithmFactory.newKeyGenerator("Poly1305");
    this.cipher = AlgorithmFactory.newSymmetricCipher("ChaCha20");
    this.mac = AlgorithmFactory.newMAC("Poly1305");

    // The engine gets this object as its core, and markTagOnly is applied once here, not on each
    // setup.
    this.polyEngine = new AeadCipher(engineParams, MAX_AAD_LENGTH, MAX_INPUT_LENGTH, this);

    polyEngine.markTagOnly();
  }

  @Override
  public String getAlg() {
    return "ChaCha20-Poly1305";
  }
  
  public int getMaxInputLen() {
    return -1;
  }
  
  private void initPolyKeyGen(byte[] key, AlgInputParams params) {
    AlgInputParams genParams = AlgorithmFactory.newAlgInputParams();
    genParams.set("secret", key);
    genParams.set("nonce", params.get("nonce"));
    keyGenerator.initialize(genParams);
  }
  
  private void initChaCha(Key key, AlgInputParams params) {
    AlgInputParams chachaParams = AlgorithmFactory.newAlgInputParams();
    chachaParams.set("nonce", params.get("nonce"));
    chachaParams.set("counter", 1);
    cipher.init(opMode, key, chachaParams, random);
  }
  
  private void initMac(Key macKey) {
    mac.init((SecretKey)macKey);
  }

  @Override
  public void init(int opmode, Key key, AlgorithmParams params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
    this.clearSensitiveData();
    this.random = random;
    this.opMode = opmode;
    setupCipher(key, params);
  }

  /**
   * Checks run in this order: params present, params type, key type, nonce present. The key is
   * cloned so the caller can clear or change theirs without affecting this cipher.
   */
  void setupCipher(Key key, AlgorithmParams params) throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Algorithm parameters required.");
    }
    else if (!(params instanceof AlgInputParams)) {
      throw new InvalidAlgorithmParameterException(params.getClass().getName());
    }
    else if (key == null || !(key instanceof SecretKey)) {
      throw new InvalidKeyException("Key invalid for algorithm.");
    }

    AlgInputParams inputParams = (AlgInputParams) params;
    SecretKey secretKey = (SecretKey) key.clone();

    if (inputParams.get("nonce") == null) {
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    }

    // Reconfigured on every setup, including reInit, using the mode saved by init.
    polyEngine.configure(opMode, tagLength);
    
    this.initPolyKeyGen(secretKey.getKeyData(), inputParams);
    
    this.initChaCha(secretKey, inputParams);
    
    // A new MAC key is generated from the key generator just initialized with this secret and
    // nonce, so it must follow initPolyKeyGen.
    SecretKey sk = this.keyGenerator.generate(KEY_BITS, random);
    this.initMac(sk);
    
    this.params = inputParams;

    // The old key is cleared only after the clone exists, which matters in reInit, where this.key
    // is the source.
    SensitiveDataClearer.clear(this.key);
    this.key = secretKey;

    SensitiveDataClearer.clear(sk);
    // Lets startOperation pad the AAD again in the next operation.
    this.finished = false;

    this.initialized = true;
  }

  @Override
  public int update(byte[] inBuffer, int start, int len, byte[] outBuffer, int outOffset) {
    this.checkInitialized();
    return polyEngine.update(inBuffer, start, len, outBuffer, outOffset);
  }

  @Override
  public void updateAAD(byte[] aad, int offset, int len) {
    this.checkInitialized();
    polyEngine.updateAAD(aad, offset, len);
  }

  @Override
  public int doFinal(byte[] inBuffer, int startIn, int inLen, byte[] outBuffer, int outOffset) throws BadPaddingException, IllegalBlockSizeException {
    this.checkInitialized();
    int len = 0;
    if (inBuffer != null) {
      len = update(inBuffer, startIn, inLen, outBuffer, outOffset);
    }

    len += doFinal(outBuffer, outOffset + len);
    return len;
  }

  @Override
  public int doFinal(byte[] outBuffer, int outOffset) throws BadPaddingException, IllegalBlockSizeException {
    this.checkInitialized();
    
    // The reset in finally runs even if the engine's doFinal throws, such as BadPaddingException.
    try {
      return polyEngine.doFinal(outBuffer, outOffset);
    }
    finally {
      this.reInit(null);
    }
  }

  @Override
  public void reInit(AlgorithmParams params) {
    this.checkInitialized();
    setupCipher(this.key, params == null ? this.params : params);
  }

  @Override
  public int getOutputSize(int length) {
    return polyEngine.getOutputSize(length);
  }

  @Override
  public int getBlockSize() {
    return 0;
  }

  public AlgorithmParams getAlgorithmParams() {
    return this.params;
  }

  @Override
  public void clearSensitiveData() {
    SensitiveDataClearer.clear(this.cipher);
    SensitiveDataClearer.clear(this.keyGenerator);
    SensitiveDataClearer.clear(this.mac);
    SensitiveDataClearer.clear(this.key);
    polyEngine.clearSensitiveData();
    initialized = false;
  }

  @Override
  public boolean isIVRequired() {
    return false;
  }

  @Override
  public int getFeedbackSize() {
    return 0;
  }

  @Override
  public Object clone() {
    // The engine is cloned and pointed at the clone, so its callbacks reach the clone's cipher and
    // MAC, not the original's.
    ChaCha20Poly1305Cipher clone = (ChaCha20Poly1305Cipher) super.clone();
    clone.key = (Key) CloneUtil.cloneObject(key);
    clone.params = (AlgInputParams) CloneUtil.cloneObject(params);
    // The running keystream and tag state are copied, so clone and original go on independently.
    clone.cipher = (SymmCipher) CloneUtil.cloneObject(cipher);
    clone.mac = (MAC) CloneUtil.cloneObject((Poly1305Mac) mac);
    clone.polyEngine = (AeadCipher) polyEngine.clone();
    clone.polyEngine.setCore(clone);
    return clone;
  }


  // Callbacks implementation
  @Override
  public void updateData(byte[] indata, int offset, int len) {
    this.mac.update(indata, offset, len);
  }

  @Override
  public int processBytes(byte[] inData, int offset, int length, byte[] outData, int outOffset) {
    return cipher.update(inData, offset, length, outData, outOffset);
  }

  @Override
  public void finishTag(byte[] tag, int tagOffset) {
    mac.mac(tag, tagOffset);
  }

  @Override
  public void putLength(long length, byte[] bytes, int offset, int len) {
    ByteConverter.writeLongLEN(length, bytes, offset, len);
  }

  @Override
  public void startOperation() {
    // The AAD padding is fed to the MAC only once
    if (finished == true) {
      return;
    }

    // Pads the AAD to a multiple of 16: 13 AAD bytes add 3 zero bytes, and 32 add none.
    int n = (int)polyEngine.getAadLength() % TAG_BYTES;
    if (n != 0) {
      this.updateData(padBuffer, 0, TAG_BYTES - n);
    }
    finished = true;
  }

  @Override
  public void beginFinal() {
    // Pads the processed data the same way: 20 bytes add 12 zero bytes.
    int n = (int)polyEngine.getProcessedLength() % TAG_BYTES;
    if (n != 0) {
      this.updateData(padBuffer, 0, TAG_BYTES - n);
    }
  }
  
  @Override
  public boolean isInPlaceSafe(){
    return true;
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("Object has not been initialized.");
    }
  }
}
