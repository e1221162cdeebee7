package com.rsa.crypto;

public interface SecretKey extends Key {
    /**
     * @return a copy of the key bytes
     */
    byte[] getKeyData();
}
