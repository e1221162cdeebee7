package com.rsa.crypto;

/**
 * Makes key objects from key data.
 */
public interface KeyBuilder {
    SecretKey newSecretKey(byte[] data, int offset, int length);

    PasswordKey newPasswordKey(char[] password);
}
