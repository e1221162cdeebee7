/*
 * Blinds elliptic-curve scalar multiplication by keeping a random factor r and the point r times
 * the public point together. multiply builds the product from the scalar minus r plus that stored
 * point. setKeyParams resets the state when the order or point changes, updateBlinding draws a
 * fresh pair, and blind doubles both. Copies get their own random source and draw their own
 * blinding.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECPoint;

public final class EcBlindingEngine extends AbstractBlindingEngine {
   private static final int MAX_ATTEMPTS = 10;
   private ECPoint publicPoint;
   private BigNumber modulus;
   private BigNumber modulusMinusOne;

   public EcBlindingEngine(EngineParams engineParams) {
      super(engineParams);
   }

   @Override
   public void setKeyParams(BigNumber newModulus, Object point) {
      // An unchanged order and point keep the current blinding; anything else resets the state and
      // derives modulusMinusOne again.
      if (!this.isInitialized() || !this.modulus.equals(newModulus) || !this.publicPoint.equals(point)) {
         this.reset();
         this.modulus = newModulus;
         SensitiveDataClearer.clear(this.modulusMinusOne);
         this.modulusMinusOne = new BigNumber();
         // modulusMinusOne is modulus minus 1. It is an exclusive bound, so accepted values
         // lie in 1 to modulus minus 2.
         this.modulus.subtract(BigNumber.ONE, this.modulusMinusOne);
         this.publicPoint = (ECPoint)point;
      }

   }

   @Override
   public void blind() throws CryptoException {
      BigNumber nextFactor = new BigNumber();
      // The blinding factor is doubled modulo modulus and the blinding point is doubled, so both
      // advance by the same factor.
      this.getBlindingFactor().modMultiply(BigNumber.TWO, this.modulus, nextFactor);
      this.setBlinding(nextFactor, ((CurvePoint)this.getBlindingValue()).doublePoint());
   }

   /**
    * Returns scalar * point as (scalar - r mod order) * point + r * point, r drawn or advanced by
    * isReady.
    */
   CurvePoint multiply(BigNumber order, CurvePoint point, BigNumber scalar) {
      // A copy, as clearSensitiveData wipes the modulus it holds.
      this.setKeyParams((BigNumber)order.clone(), point);
      if (!this.isReady()) {
         throw new CryptoException("Blinding value generation failed.");
      }
      BigNumber blinded = new BigNumber();
      // The scalar minus the factor is reduced modulo order by multiplying it by one.
      scalar.subtract(this.getBlindingFactor(), blinded);
      blinded.modMultiply(BigNumber.ONE, order, blinded);
      CurvePoint part = point.multiply(blinded);
      try {
         return part.add((CurvePoint)this.getBlindingValue());
      } finally {
         SensitiveDataClearer.clearAll(blinded, part);
      }
   }

   boolean isInitialized() {
      return this.modulus != null && this.publicPoint != null;
   }

   @Override
   public boolean updateBlinding() throws CryptoException {
      // The random bytes cover the modulus bit length, and the top byte is masked to drop surplus
      // bits. Example: 255 bits give 32 bytes, 1 unused bit and mask 127, while a multiple of 8
      // bits leaves the mask at 255.
      byte[] randomBytes = new byte[(this.modulus.getBitLength() + 7) / 8];
      BigNumber candidate = new BigNumber();
      int topMask = 255;
      int unusedBits = 8 - (this.modulus.getBitLength() & 7);
      if (unusedBits < 8) {
         topMask >>>= unusedBits;
      }

      // The old factor and point are wiped before drawing, so a failed draw leaves no usable
      // blinding behind.
      SensitiveDataClearer.clear(this.blindingFactor);
      this.clearBlinding();
      if (this.getRandom() == null) {
         this.generateRandom();
      }

      int attempts = 0;

      // Draw a nonzero random value below modulusMinusOne, giving up after a few tries.
      do {
         // The counter is checked before each draw, so at most 11 values are drawn before false is
         // returned.
         if (attempts > MAX_ATTEMPTS) {
            return false;
         }

         this.getRandom().nextBytes(randomBytes);
         randomBytes[0] = (byte)(randomBytes[0] & topMask);
         candidate.setFromBytes(randomBytes, 0, randomBytes.length);
         ++attempts;
      } while(candidate.isZero() || candidate.compare(this.modulusMinusOne) >= 0);

      this.blindingFactor = candidate;
      CurvePoint product = null;

      try {
         // The stored point is the public point times the new factor, normalized.
         product = ((CurvePoint)this.publicPoint).multiply(this.blindingFactor);
         this.blindingValue = product.normalize();
      } finally {
         SensitiveDataClearer.clear(product);
      }

      return true;
   }

   @Override
   public Object clone() {
      EcBlindingEngine copy = (EcBlindingEngine)super.clone();
      if (this.publicPoint != null) {
         copy.publicPoint = (ECPoint)((CurvePoint)this.publicPoint).clone();
      }

      copy.modulus = (BigNumber)CloneUtil.cloneObject(this.modulus);
      copy.modulusMinusOne = (BigNumber)CloneUtil.cloneObject(this.modulusMinusOne);
      // The copy starts without the original's factor. When blinding is on and the key params are
      // set, it draws its own pair from its own random instance.
      copy.blindingFactor = new BigNumber();
      if (this.blindingValue != null) {
         copy.blindingValue = ((CurvePoint)this.getBlindingValue()).clone();
      }

      if (this.getRandom() != null) {
         copy.setRandomOwned(this.getRandom().newInstance(), true);
      }

      if (this.getBlindingLevel() != BlindingLevel.NO_BLINDING && this.isInitialized()) {
         copy.updateBlinding();
      }

      return copy;
   }

   @Override
   public void clearBlinding() {
      SensitiveDataClearer.clear((CurvePoint)this.getBlindingValue());
   }

   @Override
   public void clearSensitiveData() {
      super.clearSensitiveData();
      SensitiveDataClearer.clear(this.modulus);
      SensitiveDataClearer.clear(this.modulusMinusOne);
      // Nulling the modulus and point makes isInitialized false, so the next setKeyParams takes
      // the reset path.
      this.modulus = null;
      this.modulusMinusOne = null;
      this.publicPoint = null;
   }
}
