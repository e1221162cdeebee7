/*
 * Operations AeadCipher drives: byte processing, tag accumulation and finishing, length encoding,
 * start and final hooks, and in-place capability.
 */
package com.rsa.jcm.drbg;

public interface AeadCore {
   int processBytes(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

   void updateData(byte[] input, int offset, int length);

   void finishTag(byte[] output, int offset);

   void putLength(long length, byte[] output, int offset, int size);

   void startOperation();

   void beginFinal();

   boolean isInPlaceSafe();
}
