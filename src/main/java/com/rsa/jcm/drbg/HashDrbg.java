/*
 * Hash-based DRBG whose working state is V (stateValue) and C (stateAux), both seedLen bits long,
 * with no key. initState and reseedInternal derive V from seed material through
 * DrbgUtils.hashDerivation, and C from a zero byte followed by V. generateBlock optionally mixes
 * additional input into V, draws output with hashGenerate, then advances V by a further hash, C
 * and the reseed counter. The seed length is fixed from the digest name at construction.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;

public class HashDrbg extends DrbgBase {
   private static final int SEED_LEN_LONG = 888;
   private static final int SEED_LEN_SHORT = 440;
   private int seedLen;

   public HashDrbg(EngineParams engParams, int securityStrength, Digest digest) {
      super(engParams, securityStrength, digest);
      this.setSeedLength(digest.getAlg());
   }

   @Override
   void initState() throws InvalidKeyException {
      // Every digest DrbgFactory gives keeps seedLen 440.
      this.fitDigest();
      byte[] seed = DrbgUtils.hashDerivation(this.primitive, this.initialSeed, this.seedLen);
      byte[] consVector = new byte[]{0};
      byte[] c = DrbgUtils.hashDerivation(this.primitive, ByteArrays.appendRange(consVector, seed, 0, seed.length, true), this.seedLen);
      // Hash DRBG keeps no key, so key is null after instantiation.
      this.key = null;
      this.stateValue = seed;
      this.stateAux = c;
      this.reseedCounter = 1L;
   }

   @Override
   void zeroize() {
      super.zeroize();
   }

   @Override
   void runSelfTest() {
      SelfTest.runSelfTests(this, DrbgType.HASHDRBG);
   }

   @Override
   void generateBlock(byte[] dstData, int dstOffset, int requestedBytes) throws InvalidAlgorithmParameterException, InvalidKeyException {
      int numOutputBytes = this.primitive.getDigestSize();
      byte[] h = new byte[numOutputBytes];
      byte[] hw = new byte[numOutputBytes];
      byte[] sum = new byte[this.stateValue.length];
      byte[] result = null;

      try {
         this.checkReseedNeeded(requestedBytes);
         // Additional input: V becomes V + hash(0x02 || V || input), added big-endian.
         if (this.inputLength > 0) {
            this.primitive.update(new byte[]{2}, 0, 1);
            this.primitive.update(this.stateValue, 0, this.stateValue.length);
            this.primitive.update(this.inputBuffer, 0, this.inputLength);
            this.primitive.digest(h, 0);
            this.stateValue = ByteArrays.addBigEndian(this.stateValue, this.stateValue.length, h, h.length);
         }

         // Output is drawn from V before the update below, so the update must come after it.
         result = this.hashGenerate(this.primitive, this.stateValue, this.seedLen, requestedBytes);
         this.primitive.update(new byte[]{3}, 0, 1);
         this.primitive.update(this.stateValue, 0, this.stateValue.length);
         this.primitive.digest(hw, 0);
         // V becomes V + hash(0x03 || V) + C + reseedCounter; the copy back into V needs sum to be
         // no longer than V.
         sum = ByteArrays.addBigEndian(this.stateValue, this.stateValue.length, hw, hw.length);
         sum = ByteArrays.addBigEndian(sum, sum.length, this.stateAux, this.stateAux.length);
         byte[] reseedCountBytes = ByteConverter.longToBytes(this.reseedCounter);
         sum = ByteArrays.addBigEndian(sum, sum.length, reseedCountBytes, reseedCountBytes.length);
         System.arraycopy(sum, 0, this.stateValue, 0, sum.length);
         ++this.reseedCounter;
         System.arraycopy(result, 0, dstData, dstOffset, requestedBytes);
         this.clearInputBuffer();
      } finally {
         // sum and result hold the new V and the output; they are wiped even when generation
         // throws.
         SensitiveDataClearer.clearBytes(h);
         SensitiveDataClearer.clearBytes(hw);
         SensitiveDataClearer.clearBytes(sum);
         SensitiveDataClearer.clearBytes(result);
      }
   }

   @Override
   void reseedInternal() {
      // The byte count is the strength rounded up to whole bytes: 128 gives 16, 112 gives 14.
      byte[] entropy = this.getEntropy(this.securityStrength, (this.securityStrength + 7) / 8);
      byte[] consVector = new byte[]{1};
      // Seed material is 0x01 || V || entropy || additional input; only inputLength bytes of
      // inputBuffer are used.
      byte[] seedMaterial = ByteArrays.concatParts(new byte[][]{consVector, this.stateValue, entropy, this.inputBuffer}, new int[]{consVector.length, this.stateValue.length, entropy.length, this.inputLength});
      this.checkSeedNotRepeated(seedMaterial);
      byte[] seed = DrbgUtils.hashDerivation(this.primitive, seedMaterial, this.seedLen);
      this.stateValue = seed;
      consVector = new byte[]{0};
      this.stateAux = DrbgUtils.hashDerivation(this.primitive, ByteArrays.appendRange(consVector, seed, 0, seed.length, true), this.seedLen);
      this.reseedCounter = 1L;
      this.clearInputBuffer();
   }

   @Override
   BaseDrbg newDrbg(EngineParams engParams, int securityStrength, Digest digest) {
      return new HashDrbg(engParams, securityStrength, digest);
   }

   @Override
   int getOutputLength() {
      return this.primitive.getDigestSize();
   }

   int getSeedLength() {
      return this.seedLen;
   }

   private void setSeedLength(String digest) throws InvalidAlgorithmParameterException {
      // 888 bits for SHA384 and SHA512, 440 bits for the five shorter names; any other name leaves
      // seedLen 0 and is rejected.
      if (digest.equals("SHA384") || digest.equals("SHA512")) {
         this.seedLen = SEED_LEN_LONG;
      } else if (digest.equals("SHA1") || digest.equals("SHA224") || digest.equals("SHA512-224") || digest.equals("SHA256") || digest.equals("SHA512-256")) {
         this.seedLen = SEED_LEN_SHORT;
      }

      if (this.seedLen == 0) {
         throw new InvalidAlgorithmParameterException("Seedlen not supported.");
      }
   }

   /**
    * Hashes V, V+1, V+2 and so on, taking each digest in turn until numBytes are produced; the
    * last block is cut short. previousBlock carries the final digest into the next call for the
    * continuous comparison.
    */
   byte[] hashGenerate(Digest digest, byte[] value, int seedLen, int numBytes) {
      byte[] dataGenerated = new byte[numBytes];
      int hashLen = digest.getDigestSize();
      int bytesSoFar = 0;
      byte[] data = value;
      byte[] previous = this.previousBlock;

      while(bytesSoFar < numBytes) {
         digest.update(data, 0, data.length);
         byte[] dig = new byte[hashLen];
         digest.digest(dig, 0);
         // Example with 32-byte digests, 40 bytes requested, pendingReseed false and self-test on:
         // the first digest is only kept as previous, the second is compared and emitted whole,
         // the third is compared and gives its first 8 bytes.
         if (this.pendingReseed) {
            ArrayOps2.compareBlocks(previous, 0, dig, 0, hashLen);
            SensitiveDataClearer.clearBytes(previous);
         }

         if (this.pendingReseed || !this.selfTestEnabled) {
            int length = Math.min(hashLen, numBytes - bytesSoFar);
            System.arraycopy(dig, 0, dataGenerated, bytesSoFar, length);
            bytesSoFar += length;
         }

         this.pendingReseed = true;
         data = ByteArrays.increment(data);
         previous = dig;
      }

      this.previousBlock = previous;
      return dataGenerated;
   }
}
