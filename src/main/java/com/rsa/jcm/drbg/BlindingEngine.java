package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Blinding state for a key operation: a blinding factor paired with a blinding value, advanced by
 * blind() and redrawn by updateBlinding().
 */
public interface BlindingEngine extends JCMCloneable, SensitiveData, Serializable {
   BlindingLevel getBlindingLevel();

   void setBlindingLevel(BlindingLevel level);

   boolean isBlinded();

   BigNumber getBlindingFactor();

   Object getBlindingValue();

   boolean isReady();

   void setRandom(SecureRandom random);

   void setRandomOwned(SecureRandom random, boolean owned);

   void generateRandom();

   SecureRandom getRandom();

   void setKeyParams(BigNumber modulus, Object keyParam);

   void blind() throws CryptoException;

   /**
    * Returns false when no usable random blinding value was found.
    */
   boolean updateBlinding() throws CryptoException;

   void setBlinding(BigNumber factor, Object value);

   void clearBlinding();

   void reset();
}
