/*
 * HMAC-based DRBG whose state is the key K (key) and V (stateValue), each one MAC length long,
 * with stateAux null. Every change to K goes through rekey, which rebuilds macKey and
 * re-initialises hmac. updateState is the shared step for instantiation, additional input, the
 * post-generate refresh and reseed. generateBlock iterates V = HMAC(K, V) for output, then runs
 * updateState with the same additional input.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecretKey;

public class HmacDrbg extends DrbgBase {
   /**
    * Built from key by rekey; replaced and wiped on every rekey and wiped after each generate.
    */
   SecretKey macKey;
   HmacMac hmac;
   int macLength;

   public HmacDrbg(EngineParams engParams, int securityStrength, Digest digest) {
      super(engParams, securityStrength, digest);
      this.hmac = new HmacMac(null, digest);
      this.macLength = this.hmac.getMacLength();
   }

   @Override
   void initState() throws InvalidKeyException {
      if (this.fitDigest()) {
         // A replaced digest changes the MAC length, so hmac and macLength are rebuilt before K
         // and V are sized from it.
         this.hmac = new HmacMac(null, this.primitive);
         this.macLength = this.hmac.getMacLength();
      }
      this.resetKeyState();
      this.updateState(this.initialSeed, this.initialSeed.length);
   }

   private void resetKeyState() {
      // K is a new macLength-byte array and V is macLength bytes of 0x01, e.g. 32 bytes each for a
      // 32-byte MAC.
      byte[] newKey = new byte[this.macLength];
      byte[] newValue = new byte[this.macLength];

      for(int i = 0; i < newValue.length; ++i) {
         newValue[i] = 1;
      }

      this.key = newKey;
      this.stateValue = newValue;
      this.stateAux = null;
      this.reseedCounter = 1L;
   }

   @Override
   void generateBlock(byte[] dstData, int dstOffset, int requestedBytes) throws InvalidAlgorithmParameterException, InvalidKeyException {
      int totalOutputLen = this.macLength;
      int dstIdx = 0;

      try {
         this.checkReseedNeeded(requestedBytes);
         if (this.inputLength > 0) {
            this.updateState(this.inputBuffer, this.inputLength);
         }

         // Keys hmac with the current K; with no additional input, the key last used may have been
         // wiped at the end of the previous generate.
         this.rekey();

         // When pendingReseed is false and self-test is enabled, the first block is held in
         // previousBlock instead of being emitted. Every later block is checked against the block
         // before it (the continuous test, FIPS mode only), which is then wiped.
         byte[] previous = this.previousBlock;
         while (dstIdx < requestedBytes) {
            byte[] block = macBlock(this.stateValue);
            // V takes each block's bytes, but block stays a separate array, so wiping it later as
            // previous does not touch V.
            System.arraycopy(block, 0, this.stateValue, 0, totalOutputLen);
            if (this.pendingReseed) {
               ArrayOps2.compareBlocks(previous, 0, block, 0, totalOutputLen);
               SensitiveDataClearer.clearBytes(previous);
            }

            if (this.pendingReseed || !this.selfTestEnabled) {
               int numResults = Math.min(totalOutputLen, requestedBytes - dstIdx);
               System.arraycopy(block, 0, dstData, dstOffset + dstIdx, numResults);
               dstIdx += numResults;
            }

            this.pendingReseed = true;
            previous = block;
         }

         this.previousBlock = previous;
         // The post-generate update uses the same additional input; with inputLength 0 updateState
         // skips its second round.
         this.updateState(this.inputBuffer, this.inputLength);
         this.clearInputBuffer();
         ++this.reseedCounter;
      } finally {
         SensitiveDataClearer.clear(this.macKey);
      }
   }

   /**
    * K = HMAC(K, V || 0x00 || in), then V = HMAC(K, V); non-empty input repeats this with 0x01.
    * Only len bytes of in are used, and key and V must be at least macLength long for the copies.
    */
   void updateState(byte[] in, int len) throws InvalidKeyException {
      byte[][] components = new byte[][]{this.stateValue, new byte[1], in};
      int[] sizes = new int[]{this.stateValue.length, 1, len};
      byte[] data = ByteArrays.concatParts(components, sizes);
      this.rekey();
      byte[] h = macBlock(data);
      System.arraycopy(h, 0, this.key, 0, h.length);
      // rekey follows each write to key so the next MAC uses the new K.
      this.rekey();
      h = macBlock(this.stateValue);
      System.arraycopy(h, 0, this.stateValue, 0, h.length);
      if (len != 0) {
         data = ByteArrays.concatParts(new byte[][]{this.stateValue, {1}, in}, new int[]{this.stateValue.length, 1, len});
         h = macBlock(data);
         System.arraycopy(h, 0, this.key, 0, h.length);
         this.rekey();
         h = macBlock(this.stateValue);
         System.arraycopy(h, 0, this.stateValue, 0, h.length);
      }
   }

   private void rekey() throws InvalidKeyException {
      SensitiveDataClearer.clear(this.macKey);
      this.macKey = new SecretKeyImpl(this.engineParams, this.key, 0, this.key.length);
      this.hmac.init(this.macKey);
   }

   private byte[] macBlock(byte[] in) {
      byte[] out = new byte[this.macLength];
      this.hmac.update(in, 0, in.length);
      this.hmac.mac(out, 0);
      return out;
   }

   @Override
   void zeroize() {
      super.zeroize();
      SensitiveDataClearer.clear(this.hmac);
      SensitiveDataClearer.clear(this.macKey);
   }

   @Override
   void runSelfTest() {
      SelfTest.runSelfTests(this, DrbgType.HMACDRBG);
   }

   @Override
   void reseedInternal() {
      byte[] entropy = this.getEntropy(this.securityStrength, (this.securityStrength + 7) / 8);
      // Seed material is entropy followed by inputLength bytes of additional input.
      byte[] seedMaterial = ByteArrays.concatParts(new byte[][]{entropy, this.inputBuffer}, new int[]{entropy.length, this.inputLength});
      this.checkSeedNotRepeated(seedMaterial);
      this.updateState(seedMaterial, seedMaterial.length);
      this.reseedCounter = 1L;
      this.clearInputBuffer();
   }

   @Override
   BaseDrbg newDrbg(EngineParams engineParams, int strength, Digest digest) {
      return new HmacDrbg(engineParams, strength, digest);
   }

   @Override
   int getOutputLength() {
      return this.hmac.getMacLength();
   }
}
