/*
 * Pairs a public key with a private key, wiped together as one object.
 */
package com.rsa.crypto;

public interface KeyPair extends SensitiveData {
    PublicKey getPublic();

    PrivateKey getPrivate();
}
