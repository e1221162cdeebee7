/*
 * Base for digest-backed DRBGs: it owns the Digest primitive and builds copies through the
 * subclass factory newDrbg. copyInstance makes a generator with the same parameters and
 * prediction-resistance setting, seeded with 20 bytes drawn from this one. resolveInstance copies
 * the full working state (key, V, auxiliary value, reseed counter) onto a cloned digest and then
 * calls autoseed. zeroize wipes the base state before the digest.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.SecureRandom;

public abstract class DrbgBase extends BaseDrbg {
   Digest primitive;

   DrbgBase(EngineParams engineParams, int securityStrength, Digest digest) {
      super(engineParams, securityStrength);
      this.primitive = digest;
   }

   /**
    * A strength raised by setAlgorithmParams may need a longer digest: DrbgFactory's for it replaces
    * a shorter one. Returns whether it did.
    */
   boolean fitDigest() {
      Digest fit = DrbgFactory.createDigest(this.engineParams, this.securityStrength);
      // Only a strictly longer digest replaces the current one; an equal or shorter result is
      // dropped and false is returned.
      if (fit.getDigestSize() <= this.primitive.getDigestSize()) {
         return false;
      }
      this.primitive = fit;
      return true;
   }

   abstract BaseDrbg newDrbg(EngineParams engineParams, int securityStrength, Digest digest);

   @Override
   SecureRandom copyInstance() {
      BaseDrbg clone = this.newDrbg(this.engineParams, this.securityStrength, this.primitive);
      clone.predictionResistance = this.predictionResistance;
      byte[] seed = new byte[20];
      this.nextBytes(seed, 0, seed.length);
      clone.setSeed(seed);
      return clone;
   }

   @Override
   Object resolveInstance() {
      try {
         BaseDrbg clone = this.newDrbg(this.engineParams, this.securityStrength, (Digest)this.primitive.clone());
         clone.predictionResistance = this.predictionResistance;
         clone.key = CloneUtil.cloneBytes(this.key);
         clone.stateValue = CloneUtil.cloneBytes(this.stateValue);
         clone.stateAux = CloneUtil.cloneBytes(this.stateAux);
         clone.reseedCounter = this.reseedCounter;
         clone.autoseed();
         return clone;
      } catch (Throwable thrown) {
         // Any failure from cloning or construction, checked or not, reaches the caller unwrapped.
         throw rethrow(thrown);
      }
   }

   @Override
   void zeroize() {
      super.zeroize();
      SensitiveDataClearer.clear(this.primitive);
   }

   // Rethrows any throwable unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
