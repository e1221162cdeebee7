package com.rsa.crypto;

/**
 * Supplies seed bytes to the module's random bit generators.
 */
public interface EntropySource {
    byte[] generateSeed(int length);
}
