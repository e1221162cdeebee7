package com.rsa.crypto;

/**
 * A secret key made of a password, from which keys are derived.
 */
public interface PasswordKey extends SecretKey {
    char[] getPassword();
}
