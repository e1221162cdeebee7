/*
 * Hands out entropy from 20-byte blocks fetched from an EntropySource, serving later requests from
 * the rest of the current block before fetching another. nextBytes is synchronized, so concurrent
 * callers do not receive the same bytes.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.EntropySource;

final class EntropyBuffer {
  private static final int SEED_LENGTH = 20;
  private byte[] buffer = new byte[SEED_LENGTH];
  private byte[] previousBuffer;
  /**
   * Starts at the end of the buffer, so the first request triggers a refill.
   */
  private int position = SEED_LENGTH;
  
  public synchronized void nextBytes(EntropySource entropySource, byte[] output, int offset, int length)
  {
    while (length > 0) {
      // For a request of 30 from a fresh buffer: 0 bytes are copied, then a refill, 20 copied,
      // another refill, and 10 copied, leaving position at 10.
      int bytesCopied = copyFromBuffer(output, offset, length);
      offset += bytesCopied;
      length -= bytesCopied;
      if (length > 0) {
        refill(entropySource);
      }
    }
  }
  
  private int copyFromBuffer(byte[] output, int offset, int length) {
    int bytesToCopy = buffer.length - position;
    if (bytesToCopy > length) {
      bytesToCopy = length;
    }
    if (bytesToCopy > 0) {
      System.arraycopy(buffer, position, output, offset, bytesToCopy);
      position += bytesToCopy;
    } else {
      bytesToCopy = 0;
    }
    return bytesToCopy;
  }
  
  private void refill(EntropySource entropySource)
  {
    // On first use a previous block is fetched as well, so both buffers hold fresh seed data.
    if (previousBuffer == null) {
      prepareSeed(entropySource);
    }
    prepareSeed(entropySource);
  }
  
  private void prepareSeed(EntropySource entropySource) {
    rotateSeed(entropySource);
  }
  
  private void rotateSeed(EntropySource entropySource)
  {
    previousBuffer = buffer;
    buffer = entropySource.generateSeed(SEED_LENGTH);
    position = 0;
  }
}
