/*
 * True when the argument array is null or any element is null; an empty array yields false.
 */
package com.rsa.jcm.drbg;

public class NullChecks {
   public static <T> boolean hasNull(T... values) {
      if (values == null) {
         return true;
      } else {
         for(int index = 0; index < values.length; ++index) {
            if (values[index] == null) {
               return true;
            }
         }

         return false;
      }
   }
}
