/*
 * Three blinding levels with integer codes 0, 1 and 2, decoded by fromCode.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.CryptoException;

public enum BlindingLevel {
   NO_BLINDING,
   BLINDING,
   PERSISTENT_BLINDING;

   /**
    * Codes follow declaration order; any other code throws CryptoException.
    */
   public static BlindingLevel fromCode(int code) throws CryptoException {
      if (code == 0) {
         return NO_BLINDING;
      } else if (code == 1) {
         return BLINDING;
      } else if (code == 2) {
         return PERSISTENT_BLINDING;
      } else {
         throw new CryptoException("Blinding level not supported");
      }
   }
}
