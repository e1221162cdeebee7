/*
 * Overwrites arrays with zeros by copying from shared all-zero arrays in chunks no longer than
 * those arrays, so an array of any size is cleared without allocating. Null arrays, and null rows
 * in the two-dimensional forms, are skipped.
 */
package com.rsa.jcm.drbg;

public final class ArrayClearUtil {
   /**
    * Zero sources of 1024 bytes, 256 ints, 128 longs and 1024 chars per copy. They are only ever
    * read, so they stay zero.
    */
   private static final byte[] zeroBytes = new byte[1024];
   private static final int[] zeroInts = new int[256];
   private static final long[] zeroLongs = new long[128];
   private static final char[] zeroChars = new char[1024];

   private ArrayClearUtil() {
   }

   public static void clearBytes(byte[] array) {
      if (array != null) {
         int offset = 0;

         while(true) {
            // Example: a 2500-byte array is cleared in copies of 1024, 1024 and 452 bytes, after
            // which the remaining count of 0 ends the loop.
            int chunk = array.length - offset;
            if (chunk <= 0) {
               return;
            }

            if (chunk > zeroBytes.length) {
               chunk = zeroBytes.length;
            }

            System.arraycopy(zeroBytes, 0, array, offset, chunk);
            offset += chunk;
         }
      }
   }

   /**
    * Zeros length bytes starting at start. A length of zero or less does nothing, and a range past
    * the end makes System.arraycopy throw.
    */
   public static void clearByteRange(byte[] array, int start, int length) {
      if (array != null) {
         int done = 0;

         while(true) {
            int chunk = length - done;
            if (chunk <= 0) {
               return;
            }

            if (chunk > zeroBytes.length) {
               chunk = zeroBytes.length;
            }

            System.arraycopy(zeroBytes, 0, array, start + done, chunk);
            done += chunk;
         }
      }
   }

   public static void clearByteArrays(byte[][] arrays) {
      if (arrays != null) {
         // Each row is cleared in place, and the outer array keeps its references.
         for(int index = 0; index < arrays.length; ++index) {
            clearBytes(arrays[index]);
         }
      }

   }

   public static void clearInts(int[] array) {
      if (array != null) {
         int offset = 0;

         while(true) {
            int chunk = array.length - offset;
            if (chunk <= 0) {
               return;
            }

            if (chunk > zeroInts.length) {
               chunk = zeroInts.length;
            }

            System.arraycopy(zeroInts, 0, array, offset, chunk);
            offset += chunk;
         }
      }
   }

   public static void clearLongs(long[] array) {
      if (array != null) {
         int offset = 0;

         while(true) {
            int chunk = array.length - offset;
            if (chunk <= 0) {
               return;
            }

            if (chunk > zeroLongs.length) {
               chunk = zeroLongs.length;
            }

            System.arraycopy(zeroLongs, 0, array, offset, chunk);
            offset += chunk;
         }
      }
   }

   public static void clearLongArrays(long[][] arrays) {
      if (arrays != null) {
         for(int index = 0; index < arrays.length; ++index) {
            clearLongs(arrays[index]);
         }
      }

   }

   public static void clearChars(char[] array) {
      if (array != null) {
         int offset = 0;

         while(true) {
            int chunk = array.length - offset;
            if (chunk <= 0) {
               return;
            }

            if (chunk > zeroChars.length) {
               chunk = zeroChars.length;
            }

            System.arraycopy(zeroChars, 0, array, offset, chunk);
            offset += chunk;
         }
      }
   }
}
