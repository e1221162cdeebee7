/*
 * Wraps a JDK java.security.Signature for Ed25519. initSign and initVerify each create a fresh
 * engine and initialize it with the key that toJdkKey converts; update, sign and verify pass on to
 * that engine. JDK checked exceptions come back as the module's InvalidKeyException or
 * SignatureException, carrying the JDK message.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import java.security.GeneralSecurityException;

/**
 * Ed25519 (RFC 8032) over Ed25519Key's raw keys. The module holds no curve code for it: signing
 * and verifying hand on to the JDK's Ed25519. Ed25519 is deterministic, so the parameters and the
 * random source given to initSign are not used.
 */
public class Ed25519Signature implements Signature {
    private java.security.Signature engine;

    @Override
    public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) {
        if (!(key instanceof Ed25519Key.Private)) {
            throw new InvalidKeyException(ErrorMessages.expectedPrivateKeyPrefix + "Ed25519.");
        }
        try {
            // getInstance throws NoSuchAlgorithmException, a GeneralSecurityException, when no
            // provider offers Ed25519, so that case also surfaces as InvalidKeyException.
            engine = java.security.Signature.getInstance("Ed25519");
            engine.initSign((java.security.PrivateKey) ((Ed25519Key) key).toJdkKey());
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    public void initVerify(PublicKey key) {
        if (!(key instanceof Ed25519Key.Public)) {
            throw new InvalidKeyException(ErrorMessages.expectedPublicKeyPrefix + "Ed25519.");
        }
        try {
            engine = java.security.Signature.getInstance("Ed25519");
            engine.initVerify((java.security.PublicKey) ((Ed25519Key) key).toJdkKey());
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        try {
            initialized().update(input, offset, length);
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    public byte[] sign() {
        try {
            // As with any JDK Signature, sign returns the engine to its state after initSign, so a
            // new message can follow without initializing again.
            return initialized().sign();
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    public boolean verify(byte[] signature, int offset, int length) {
        try {
            // verify likewise resets the engine, ready for the next message under the same key.
            return initialized().verify(signature, offset, length);
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    private java.security.Signature initialized() {
        // Any use before an init, or after clearSensitiveData, ends here.
        if (engine == null) {
            throw new IllegalStateException(ErrorMessages.notInitializedMessage);
        }
        return engine;
    }

    @Override
    public void clearSensitiveData() {
        // Only the reference is dropped; a new initSign or initVerify is needed before the next
        // use.
        engine = null;
    }
}
