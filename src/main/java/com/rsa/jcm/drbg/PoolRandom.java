/*
 * Generates random bytes from a seed pool: seed bytes fill a big-endian pool of up to 64 bytes,
 * and each 20-byte block is the hash of that pool zero-padded to 64 bytes, after which the pool is
 * advanced by the hash plus one. A refill writes two blocks into nextOutput, which is swapped into
 * output and served front to back by nextBytes. Seed bytes beyond what the pool takes wait in
 * pending and are added into the hashed input of the next refill.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

public class PoolRandom extends BaseCipher implements SecureRandom {
   private static final int BLOCK_SIZE = 64;
   protected static final int SEED_LENGTH = 20;
   private final byte[] pool = new byte[BLOCK_SIZE];
   private final byte[] pending = new byte[BLOCK_SIZE];
   private int poolLen = 0;
   private int pendingLen = 0;
   /**
    * Two 20-byte blocks per refill; outputRemaining counts the unread bytes at the end of output.
    */
   private byte[] output = new byte[40];
   private byte[] nextOutput = new byte[40];
   private boolean primed;
   private int outputRemaining = 0;
   private final Hasher hasher;
   private final byte[] digestBuf = new byte[SEED_LENGTH];
   protected boolean fipsMode = ArrayOps2.isFipsMode();

   public PoolRandom(EngineParams engineParams) {
      super(engineParams);
      this.hasher = new Hasher(engineParams);
   }

   @Override
   public synchronized void nextBytes(byte[] array, int offset, int length) {
      this.autoseed();

      while(length > 0) {
         if (this.outputRemaining == 0) {
            this.refillOutput();
         }

         int chunkSize = Math.min(length, this.outputRemaining);
         // Bytes are served from the front: with 40 left, a 15-byte read takes bytes 0 to 14,
         // leaving 25, and the next read starts at 15.
         int chunkStart = this.output.length - this.outputRemaining;
         System.arraycopy(this.output, chunkStart, array, offset, chunkSize);
         offset += chunkSize;
         length -= chunkSize;
         this.outputRemaining -= chunkSize;
      }

   }

   public void forceSelfTestFailure(HealthTestFailureReason reason) {
   }

   @Override
   public void nextBytes(byte[] array) {
      this.nextBytes(array, 0, array.length);
   }

   private void refillOutput() {
      this.generateBlock(this.nextOutput, 0);
      this.generateBlock(this.nextOutput, SEED_LENGTH);
      // Both blocks were built with pending added in, so it is wiped and emptied only after the
      // second.
      if (this.pendingLen > 0) {
         SensitiveDataClearer.clearBytes(this.pending);
         this.pendingLen = 0;
      }

      // After the first refill, the new set is checked against the previous one (the continuous
      // test, FIPS mode only; it changes neither). In FIPS mode the very first output set is never
      // served, so the next read refills again.
      if (this.primed) {
         this.outputRemaining = 0;
         ArrayOps2.compareBlocks(this.output, 0, this.nextOutput, 0, this.output.length);
         this.outputRemaining = this.output.length;
      } else {
         if (this.fipsMode) {
            this.outputRemaining = 0;
         } else {
            this.outputRemaining = this.output.length;
         }

         this.primed = true;
      }

      byte[] tmp = this.output;
      this.output = this.nextOutput;
      this.nextOutput = tmp;
      SensitiveDataClearer.clearBytes(this.nextOutput);
   }

   private void generateBlock(byte[] outBuf, int outOffset) {
      byte[] input = new byte[this.poolLen];
      // Without pending the pool is hashed as is; otherwise pool + pending, with pending aligned
      // at the low end, is hashed while the pool itself stays unchanged.
      if (this.pendingLen == 0) {
         System.arraycopy(this.pool, 0, input, 0, this.poolLen);
      } else {
         this.addSeeded(this.pool, this.poolLen, this.pending, this.pendingLen, input);
      }

      byte[] hash = this.hashSeed(input);
      System.arraycopy(hash, 0, outBuf, outOffset, hash.length);
      // hash is digestBuf, which addCarry zeroes as it adds, so the block is wiped right after
      // use.
      this.addCarry(this.pool, hash);
   }

   // Adds carry plus one into the big-endian pool value and wipes carry.
   private void addCarry(byte[] acc, byte[] carry) {
      int carryBit = 1;
      // The pool must hold at least 20 bytes for i to stay in range; nextBytes autoseeds first,
      // and mixPending only runs on a pool of 20 or more. A carry past the top byte is dropped.
      int i = this.poolLen - 1;

      for(int j = carry.length - 1; j >= 0; --j) {
         int sum = carryBit + ((acc[i] & 255) + (carry[j] & 255));
         carry[j] = 0;
         acc[i] = (byte)sum;
         carryBit = sum >>> 8;
         --i;
      }

      while(carryBit > 0 && i >= 0) {
         int sum = carryBit + (acc[i] & 255);
         acc[i] = (byte)sum;
         carryBit = sum >>> 8;
         --i;
      }

   }

   /**
    * Writes a + b into out as aLen-byte big-endian numbers, b aligned at the low end, with no +1
    * and the top carry dropped. Bytes above the last one touched are copied from a unchanged.
    */
   private void addSeeded(byte[] a, int aLen, byte[] b, int bLen, byte[] out) {
      int carryBit = 0;
      int i = aLen - 1;

      for(int j = bLen - 1; j >= 0 && i >= 0; --i) {
         int sum = carryBit + ((a[i] & 255) + (b[j] & 255));
         out[i] = (byte)sum;
         carryBit = sum >>> 8;
         --j;
      }

      while(carryBit > 0 && i >= 0) {
         int sum = carryBit + (a[i] & 255);
         out[i] = (byte)sum;
         carryBit = sum >>> 8;
         --i;
      }

      System.arraycopy(a, 0, out, 0, i + 1);
   }

   private byte[] hashSeed(byte[] input) {
      this.hasher.reset();
      this.hasher.update(input, 0, input.length);
      // Input is at most 64 bytes because appendSeed caps the pool there, so remainingLen is never
      // negative.
      int remainingLen = BLOCK_SIZE - input.length;
      byte[] zeros = new byte[remainingLen];
      this.hasher.update(zeros, 0, zeros.length);
      this.hasher.digest(this.digestBuf, 0);
      return this.digestBuf;
   }

   public synchronized void autoseed() {
      if (this.poolLen < SEED_LENGTH) {
         byte[] seed = EntropyManager.getSeed(SEED_LENGTH - this.poolLen);
         this.appendSeed(seed);
         SensitiveDataClearer.clearBytes(seed);
      }
   }

   public synchronized void setSeed(byte[] seed) {
      // Null and empty seeds are ignored. Bytes go into the pool while it holds under 20 and has
      // room; the rest goes to pending.
      if (seed != null && seed.length != 0) {
         int appended = this.appendSeed(seed);
         this.mixPending(seed, appended);
      }
   }

   private int appendSeed(byte[] seed) {
      if (this.poolLen >= SEED_LENGTH) {
         return 0;
      } else {
         // Once filling starts, one seed may take the pool up to 64 bytes: 70 bytes into an empty
         // pool put 64 in the pool and 6 in pending.
         int seedLen = Math.min(seed.length, BLOCK_SIZE - this.poolLen);
         System.arraycopy(seed, 0, this.pool, this.poolLen, seedLen);
         this.poolLen += seedLen;
         return seedLen;
      }
   }

   private void mixPending(byte[] seed, int offset) {
      if (offset >= seed.length) {
         return;
      }

      int batchLen;
      this.outputRemaining = 0;

      while(offset < seed.length) {
         // pending never grows past poolLen; when full, it is folded in by a refill whose output
         // is discarded. Example with poolLen 20 and 50 new bytes: 20 queued, refill, 20 queued,
         // refill, 10 left pending.
         if (this.pendingLen == this.poolLen) {
            this.refillOutput();
            this.outputRemaining = 0;
         }

         batchLen = Math.min(this.poolLen - this.pendingLen, seed.length - offset);
         System.arraycopy(seed, offset, this.pending, this.pendingLen, batchLen);
         this.pendingLen += batchLen;
         offset += batchLen;
      }

   }

   @Override
   public void clearSensitiveData() {
      SensitiveDataClearer.clear(this.hasher);
      SensitiveDataClearer.clearBytes(this.pool);
      SensitiveDataClearer.clearBytes(this.pending);
      SensitiveDataClearer.clearBytes(this.output);
      SensitiveDataClearer.clearBytes(this.nextOutput);
      SensitiveDataClearer.clearBytes(this.digestBuf);
      this.poolLen = 0;
      this.pendingLen = 0;
      this.outputRemaining = 0;
   }

   public void selfTest() {
   }

   public void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException {
   }

   @Override
   public void setOperationalParameters(AlgorithmParams operationalParams) throws InvalidAlgorithmParameterException {
   }

   @Override
   public SecureRandom newInstance() {
      PoolRandom copy = new PoolRandom(this.engineParams);
      byte[] seedBytes = new byte[SEED_LENGTH];
      this.nextBytes(seedBytes);
      copy.setSeed(seedBytes);
      SensitiveDataClearer.clearBytes(seedBytes);
      return copy;
   }

   public Object writeReplace() {
      return this.newInstance();
   }

   public Object readResolve() {
      PoolRandom copy = new PoolRandom(this.engineParams);
      copy.autoseed();
      return copy;
   }
}
