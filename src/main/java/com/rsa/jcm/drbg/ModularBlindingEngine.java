package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

public class ModularBlindingEngine extends AbstractBlindingEngine {
   private static final int MAX_ITERATIONS = 5;
   private BigNumber blindingBase;
   private BigNumber modulusValue;

   public ModularBlindingEngine(EngineParams engineParams) {
      super(engineParams);
   }

   @Override
   public void setKeyParams(BigNumber newModulus, Object base) {
      // Same rule as the elliptic-curve engine: reset only when uninitialised or when the modulus
      // or base changes.
      if (!this.isInitialized() || !this.modulusValue.equals(newModulus) || !this.blindingBase.equals(base)) {
         this.reset();
         this.modulusValue = newModulus;
         this.blindingBase = (BigNumber)base;
      }

   }

   protected BigNumber getBlindingBase() {
      return this.blindingBase;
   }

   boolean isInitialized() {
      return this.modulusValue != null && this.blindingBase != null;
   }

   @Override
   public void blind() throws CryptoException {
      BigNumber nextFactor = new BigNumber();
      BigNumber nextValue = new BigNumber();
      // Both the current value and the blinding value are advanced by multiplication modulo
      // modulusValue.
      this.getBlindingFactor().modMultiply(this.getBlindingFactor(), this.modulusValue, nextFactor);
      ((BigNumber)this.blindingValue).modMultiply((BigNumber)this.getBlindingValue(), this.modulusValue, nextValue);
      this.setBlinding(nextFactor, nextValue);
   }

   @Override
   public boolean updateBlinding() throws CryptoException {
      if (this.getRandom() == null) {
         this.generateRandom();
      }

      this.blindingValue = new BigNumber();
      BigNumber candidate = new BigNumber();

      try {
         // Retry until a random value with an inverse modulo modulusValue is found.
         for(int attempt = 0; attempt < MAX_ITERATIONS; ++attempt) {
            // Each attempt draws a value below modulusValue, and blindingValue receives its inverse
            // when one exists. There are up to five attempts.
            candidate.randomize(this.getRandom(), this.modulusValue);
            if (candidate.modInverse(this.modulusValue, (BigNumber)this.blindingValue)) {
               // This is a reference comparison. Only the shared ONE instance skips modPow and
               // keeps a copy of the candidate itself.
               if (this.blindingBase != BigNumber.ONE) {
                  this.blindingFactor = new BigNumber();
                  // blindingFactor becomes candidate raised to blindingBase modulo modulusValue,
                  // while blindingValue holds the candidate's inverse.
                  candidate.modExp(this.blindingBase, this.modulusValue, this.blindingFactor);
                  return true;
               }

               this.blindingFactor = (BigNumber)candidate.clone();
               return true;
            }
         }

         // If no invertible value was found in five tries, all state is reset and false is
         // returned.
         this.reset();
         return false;
      } finally {
         // The candidate is wiped on every exit. blindingFactor holds a separate clone or modPow
         // result, so it survives.
         candidate.clearSensitiveData();
      }
   }

   @Override
   public Object clone() {
      ModularBlindingEngine copy = (ModularBlindingEngine)super.clone();
      copy.blindingBase = (BigNumber)CloneUtil.cloneObject(this.blindingBase);
      copy.modulusValue = (BigNumber)CloneUtil.cloneObject(this.modulusValue);
      copy.blindingFactor = new BigNumber();
      if (this.blindingValue != null) {
         copy.blindingValue = ((BigNumber)this.getBlindingValue()).clone();
      }

      // The copy draws from its own random, so clearing it leaves the original's source alone.
      if (this.getRandom() != null) {
         copy.setRandomOwned(this.getRandom().newInstance(), true);
      }

      // The copy redraws its own blinding when blinding is enabled and keys are set.
      if (this.getBlindingLevel() != BlindingLevel.NO_BLINDING && this.isInitialized()) {
         copy.updateBlinding();
      }

      return copy;
   }

   @Override
   public void clearBlinding() {
      SensitiveDataClearer.clear((BigNumber)this.getBlindingValue());
   }

   @Override
   public void clearSensitiveData() {
      super.clearSensitiveData();
      this.modulusValue = null;
      this.blindingBase = null;
   }
}
