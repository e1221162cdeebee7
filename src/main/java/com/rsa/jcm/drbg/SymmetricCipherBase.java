/*
 * Shared base for block-cipher modes that use no padding by default and delegate the block
 * transform to a CipherEngine2. init accepts mode 1 or 2, initializes the engine, and stores the
 * parameters and random. Subclasses supply the mode name, initCipher and clearBuffers. reInit
 * keeps the key and optionally takes new parameters, and doFinal runs update followed by the
 * subclass's final step. A mode of 0 marks the object as uninitialized.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public abstract class SymmetricCipherBase extends BaseCipher implements SymmCipher {
   protected static final String INVALID_IV_LENGTH_MSG = "Invalid IV length.";
   protected CipherEngine2 engine;
   protected SecureRandom random;
   protected int mode;
   protected AlgorithmParams params;

   public SymmetricCipherBase(EngineParams engineParams) {
      super(engineParams);
   }

   public void setEngine(CipherEngine2 engine) {
      this.engine = engine;
   }

   /**
    * Any non-null padding throws here, so only a null padding passes.
    */
   public void checkPadding(PaddingScheme padding) {
      if (padding != null) {
         throw new NoSuchAlgorithmException("Invalid padding algorithm for cipher.");
      }
   }

   abstract String getModeName();

   protected String getPaddingName() {
      return "NoPad";
   }

   void checkInitialized() {
      if (this.mode == 0) {
         throw new IllegalStateException("Object has not been initialized.");
      }
   }

   @Override
   public String getAlg() {
      // Example: engine AES with mode CBC gives AES/CBC/NoPad, and an empty mode name gives
      // AES/NoPad.
      String modeName = this.getModeName();
      if (!modeName.isEmpty()) {
         modeName = modeName + "/";
      }

      return this.engine.getAlg() + "/" + modeName + this.getPaddingName();
   }

   @Override
   public int getBlockSize() {
      return this.engine.getBlockSize();
   }

   @Override
   public int getFeedbackSize() {
      return 0;
   }

   @Override
   public boolean isIVRequired() {
      return true;
   }

   @Override
   public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
      // Buffers are cleared first. Mode and random are stored only after the engine and parameters
      // accept the call, so an init that throws leaves them as they were.
      this.clearBuffers();
      if (mode != 1 && mode != 2) {
         throw new IllegalArgumentException("Invalid opmode");
      } else {
         this.initEngine(mode, key, params, random);
         this.setAlgorithmParams(params);
         this.mode = mode;
         this.random = random;
      }
   }

   protected void initEngine(int opMode, Key key, AlgorithmParams params, SecureRandom random) {
      this.engine.init(opMode, key, params);
   }

   protected void reInitEngine(AlgorithmParams params) {
      this.engine.reInit(params);
   }

   void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException {
      this.params = params;
   }

   @Override
   public void clearSensitiveData() {
      // Resetting mode to 0 makes checkInitialized fail until init runs again.
      this.clearBuffers();
      SensitiveDataClearer.clear(this.engine);
      this.params = null;
      this.mode = 0;
      this.random = null;
   }

   @Override
   public void reInit(AlgorithmParams params) throws IllegalStateException {
      this.checkInitialized();
      this.clearBuffers();
      // Null params keep the current engine parameters, and initCipher runs either way.
      if (params != null) {
         this.reInitEngine(params);
         this.setAlgorithmParams(params);
      }

      this.initCipher();
   }

   @Override
   public void updateAAD(byte[] input, int offset, int length) {
      // Modes built on this class take no associated data unless a subclass overrides this method.
      throw new UnsupportedOperationException();
   }

   @Override
   public final int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException {
      int written = 0;
      // A null input skips update. The final output lands right after whatever update wrote, and
      // the return value is the sum of both.
      if (input != null) {
         written = this.update(input, inputOffset, inputLength, output, outputOffset);
      }

      return written + this.doFinal(output, outputOffset + written);
   }

   public AlgorithmParams getAlgorithmParams() {
      this.checkInitialized();
      return this.params;
   }

   abstract void initCipher();

   abstract void clearBuffers();

   public int getMaxInputLen() {
      return -1;
   }

   @Override
   public Object clone() {
      SymmetricCipherBase copy = (SymmetricCipherBase)super.clone();
      copy.engine = (CipherEngine2)CloneUtil.cloneObject(this.engine);
      return copy;
   }
}
