package com.rsa.crypto;

/**
 * An object holding key material or other secrets that can be wiped.
 */
public interface SensitiveData {
    void clearSensitiveData();
}
