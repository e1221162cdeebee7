/*
 * Implements the ChaCha20 stream cipher over a 16-word state made of four constants, a 32-byte
 * key, a block counter and a 12-byte nonce. Each 64-byte keystream block comes from copying that
 * state, running ten double rounds on the copy, adding the original back and serializing the
 * words. init checks the key and hands off to initState, which reads the nonce and starting
 * counter from the parameters. update XORs input with buffered keystream and makes a new block
 * whenever the buffer runs out, so the mode passed to init is never used. doFinal and reInit
 * rebuild the state from the stored key and parameters, which restarts the counter.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public final class ChaCha20Cipher extends BaseCipher implements SymmCipher {
   /**
    * The four SIGMA values fill state words 0 to 3 on every initState and never change while
    * blocks are generated.
    */
   private static final int SIGMA_0 = 1634760805;
   private static final int SIGMA_1 = 857760878;
   private static final int SIGMA_2 = 2036477234;
   private static final int SIGMA_3 = 1797285236;
   private static final int WORD_SIZE = 4;
   /**
    * State layout: words 0-3 constants, 4-11 key (KEY_OFFSET plus KEY_WORDS), 12 counter, 13-15
    * nonce (NONCE_INDEX plus NONCE_WORDS), which ends exactly at STATE_SIZE 16.
    */
   private static final int COUNTER_INDEX = 12;
   private static final int NONCE_INDEX = 13;
   private static final int STATE_SIZE = 16;
   private static final int KEY_OFFSET = 4;
   private static final int BLOCK_SIZE = 64;
   private static final int KEY_WORDS = 8;
   private static final int NONCE_WORDS = 3;
   /**
    * Counts double rounds, and each double round is eight quarter rounds.
    */
   private static final int ROUNDS = 10;
   /**
    * state keeps the key, nonce and counter input between blocks, while workingState is the
    * scratch copy the rounds scramble.
    */
   private int[] state;
   private int[] workingState;
   /**
    * Next counter value to use, copied into word 12 and then incremented by loadCounter.
    */
   private int counter;
   private boolean initialized;
   /**
    * Number of unused bytes left in keystream; 0 means update must generate a new block before
    * XORing.
    */
   private int keystreamOffset;
   private byte[] keystream;
   /**
    * Kept so reInit can rebuild the state; clearSensitiveData zeros it.
    */
   private byte[] key;
   private AlgInputParams params;

   public ChaCha20Cipher(EngineParams engineParams) {
      super(engineParams);
      this.state = new int[STATE_SIZE];
      this.workingState = new int[STATE_SIZE];
      this.keystream = new byte[BLOCK_SIZE];
   }

   @Override
   public void init(int mode, Key key, AlgorithmParams params, SecureRandom rng) throws InvalidAlgorithmParameterException, InvalidKeyException {
      // Only a SecretKey is accepted. Old state is cleared first, so if initState throws,
      // initialized stays false and later calls fail.
      if (key != null && key instanceof SecretKey) {
         byte[] keyData = ((SecretKey)key).getKeyData();
         this.clearSensitiveData();
         this.initState(keyData, params);
      } else {
         throw new InvalidKeyException("Key invalid for algorithm.");
      }
   }

   /**
    * The key length is checked before the parameters. The counter is only stored here and does not
    * reach state word 12 until the first generateBlock.
    */
   void initState(byte[] key, AlgorithmParams params) throws InvalidAlgorithmParameterException, InvalidKeyException {
      checkKeyLength(key);
      if (params != null && params instanceof AlgInputParams) {
         AlgInputParams inputParams = (AlgInputParams)params;
         byte[] nonce = (byte[])inputParams.get("nonce");
         checkNonceLength(nonce);

         try {
            // A missing "counter" gives 1; a value of the wrong type surfaces as
            // ClassCastException and is reported as a parameter error.
            this.counter = ParamUtil.getInt(inputParams, "counter", 1);
         } catch (ClassCastException e) {
            throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
         }

         this.setConstants();
         this.setKey(key);
         this.setNonce(nonce);
         this.initialized = true;
         this.key = key;
         this.params = inputParams;
         // Discards any partly used block, so the next update starts with a freshly generated one.
         this.keystreamOffset = 0;
         SensitiveDataClearer.clearBytes(this.keystream);
      } else {
         throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
      }
   }

   private void setConstants() {
      this.state[0] = SIGMA_0;
      this.state[1] = SIGMA_1;
      this.state[2] = SIGMA_2;
      this.state[3] = SIGMA_3;
   }

   private void loadCounter() {
      // Stopping at MAX_VALUE keeps the increment from wrapping negative. Example: counter 1 puts
      // 1 in word 12 and leaves counter at 2.
      if (this.counter == Integer.MAX_VALUE) {
         throw new IllegalStateException("Maximum counter value exceeded.");
      } else {
         this.state[COUNTER_INDEX] = this.counter;
         ++this.counter;
      }
   }

   private void setKey(byte[] key) {
      for(int i = 0; i < KEY_WORDS; ++i) {
         // Reads eight words from bytes 0 to 31; checkKeyLength has already ensured exactly 32
         // bytes.
         this.state[KEY_OFFSET + i] = ByteConverter.readInt(key, i * WORD_SIZE);
      }

   }

   /**
    * Overwrites words 13-15 from 12 nonce bytes without touching the counter or the buffered
    * keystream.
    */
   public void setNonce(byte[] nonce) {
      for(int i = 0; i < NONCE_WORDS; ++i) {
         this.state[NONCE_INDEX + i] = ByteConverter.readInt(nonce, i * WORD_SIZE);
      }

   }

   /**
    * Add, XOR and rotate-left by 16, 12, 8 and 7 bits, with each rotate written as (x << n) | (x
    * >>> (32 - n)); int addition wraps modulo 2^32.
    */
   void quarterRound(int[] state, int a, int b, int c, int d) {
      int wa = state[a];
      int wb = state[b];
      int wc = state[c];
      int wd = state[d];
      wa += wb;
      wd ^= wa;
      wd = wd << 16 | wd >>> 16;
      wc += wd;
      wb ^= wc;
      wb = wb << 12 | wb >>> 20;
      wa += wb;
      wd ^= wa;
      wd = wd << 8 | wd >>> 24;
      wc += wd;
      wb ^= wc;
      wb = wb << 7 | wb >>> 25;
      state[a] = wa;
      state[b] = wb;
      state[c] = wc;
      state[d] = wd;
   }

   /**
    * The first four quarter rounds mix the columns of the 4x4 word grid (0,4,8,12 and so on), the
    * last four its diagonals (0,5,10,15 and so on).
    */
   private void doubleRound(int[] state) {
      this.quarterRound(state, 0, 4, 8, 12);
      this.quarterRound(state, 1, 5, 9, 13);
      this.quarterRound(state, 2, 6, 10, 14);
      this.quarterRound(state, 3, 7, 11, 15);
      this.quarterRound(state, 0, 5, 10, 15);
      this.quarterRound(state, 1, 6, 11, 12);
      this.quarterRound(state, 2, 7, 8, 13);
      this.quarterRound(state, 3, 4, 9, 14);
   }

   /**
    * Loading the counter first gives each block a distinct counter. The rounds run on the copy so
    * state stays intact for the add-back and for later blocks. Callers must set keystreamOffset
    * afterwards.
    */
   void generateBlock() {
      this.loadCounter();
      System.arraycopy(this.state, 0, this.workingState, 0, STATE_SIZE);

      for(int i = 0; i < ROUNDS; ++i) {
         this.doubleRound(this.workingState);
      }

      this.addState(this.workingState, this.state);
      this.serializeState(this.workingState);
   }

   /**
    * Returns the live array, so changes made through it alter the cipher.
    */
   int[] getState() {
      return this.state;
   }

   byte[] getKeystream() {
      return this.keystream;
   }

   private void addState(int[] state, int[] previousState) {
      for(int i = 0; i < STATE_SIZE; ++i) {
         state[i] += previousState[i];
      }

   }

   private void serializeState(int[] state) {
      for(int i = 0; i < STATE_SIZE; ++i) {
         ByteConverter.writeIntLE(state[i], this.keystream, i * WORD_SIZE);
      }

   }

   @Override
   public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
      this.checkInitialized();
      if (inputLen <= 0) {
         return 0;
      } else if (input != null && output != null && inputOffset >= 0 && inputLen <= input.length - inputOffset && outputOffset >= 0 && inputLen <= output.length - outputOffset) {
         int i = 0;

         do {
            if (this.keystreamOffset <= 0) {
               this.generateBlock();
               this.keystreamOffset = BLOCK_SIZE;
            }

            do {
               // Index 64 - keystreamOffset walks the block forward: offset 64 reads byte 0 and
               // offset 1 reads byte 63.
               output[outputOffset + i] = (byte)(this.keystream[this.keystream.length - this.keystreamOffset] ^ input[inputOffset + i]);
               ++i;
               --this.keystreamOffset;
            } while(this.keystreamOffset > 0 && i < inputLen);
         } while(i < inputLen);

         return inputLen;
      } else {
         throw new IllegalStateException("Parameters are not valid.");
      }
   }

   @Override
   public void updateAAD(byte[] aad, int offset, int len) {
      throw new UnsupportedOperationException();
   }

   @Override
   public int doFinal(byte[] output, int outputOffset) {
      this.checkInitialized();
      this.reInit(null);
      return 0;
   }

   @Override
   public int doFinal(byte[] input, int inputOffset, int len, byte[] output, int outputOffset) {
      this.checkInitialized();

      try {
         return this.update(input, inputOffset, len, output, outputOffset);
      } finally {
         this.reInit(null);
      }
   }

   @Override
   public int getBlockSize() {
      return 0;
   }

   @Override
   public int getFeedbackSize() {
      return 0;
   }

   @Override
   public int getOutputSize(int inputLength) {
      return inputLength;
   }

   @Override
   public void clearSensitiveData() {
      SensitiveDataClearer.clearInts(this.state);
      SensitiveDataClearer.clearInts(this.workingState);
      this.counter = 0;
      this.initialized = false;
      this.keystreamOffset = 0;
      SensitiveDataClearer.clearBytes(this.keystream);
      SensitiveDataClearer.clearBytes(this.key);
   }

   public AlgorithmParams getAlgorithmParams() {
      return this.params;
   }

   @Override
   public String getAlg() {
      return "ChaCha20";
   }

   @Override
   public boolean isIVRequired() {
      return false;
   }

   @Override
   public Object clone() {
      // Arrays and params are copied, so generating keystream in the clone does not alter the
      // original.
      ChaCha20Cipher clone = (ChaCha20Cipher)super.clone();
      clone.state = CloneUtil.cloneInts(this.state);
      clone.workingState = CloneUtil.cloneInts(this.workingState);
      clone.keystream = CloneUtil.cloneBytes(this.keystream);
      clone.key = CloneUtil.cloneBytes(this.key);
      clone.params = (AlgInputParams)CloneUtil.cloneObject(this.params);
      return clone;
   }

   public int getMaxInputLen() {
      return -1;
   }

   @Override
   public void reInit(AlgorithmParams params) {
      this.checkInitialized();
      this.initState(this.key, params == null ? this.params : params);
   }

   /**
    * Accepts exactly 32 bytes and nothing else.
    */
   public static void checkKeyLength(byte[] key) {
      if (key != null && key.length == 32) {
         return;
      }
      throw new InvalidKeyException("Invalid key length.");
   }

   /**
    * Accepts exactly 12 bytes and nothing else.
    */
   public static void checkNonceLength(byte[] nonce) {
      if (nonce != null && nonce.length == 12) {
         return;
      }
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
   }

   int getCounter() {
      return this.counter;
   }

   private void checkInitialized() {
      if (!this.initialized) {
         throw new IllegalStateException("Object has not been initialized.");
      }
   }
}
