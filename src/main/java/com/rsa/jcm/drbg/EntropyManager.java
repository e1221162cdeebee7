/*
 * Keeps one process-wide entropy source, wrapping any source that is not already a
 * PooledEntropySource in one backed by a new EntropyBuffer. The getters throw until a source is
 * set, and reset returns the class to that unset state.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.EntropySource;

public final class EntropyManager
{
  private static EntropySource entropySource;
  
  public static synchronized void setEntropySource(EntropySource source)
  {
    if (source == null)
    {
      throw new IllegalArgumentException("entropy source null");
    }
    if ((source instanceof PooledEntropySource)) {
      entropySource = source;
    } else {
      entropySource = wrapSource(source);
    }
  }
  
  public static boolean hasEntropySource()
  {
    return entropySource != null;
  }
  
  public static synchronized EntropySource getEntropySource()
  {
    if (entropySource == null) {
      throw new IllegalStateException("JCM does not have an entropy source");
    }
    return entropySource;
  }
  
  public static synchronized void reset() {
    entropySource = null;
  }
  
  public static synchronized byte[] getSeed(int length) {
    // Throws IllegalStateException when no source has been set.
    return getEntropySource().generateSeed(length);
  }
  
  private static synchronized EntropySource wrapSource(EntropySource source) {
    return new PooledEntropySource(source, new EntropyBuffer());
  }
}
