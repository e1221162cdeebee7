/*
 * Pairs an EC public and private key by reference, without copying either. clearSensitiveData
 * clears only the private key and leaves the public key as it is.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

/**
 * A public key with its private key.
 */
public class EcKeyPair implements KeyPair {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public EcKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public PublicKey getPublic() {
        return publicKey;
    }

    @Override
    public PrivateKey getPrivate() {
        return privateKey;
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clear(privateKey);
    }
}
