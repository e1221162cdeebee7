package com.rsa.crypto;

public interface KeyAgreement extends JCMCloneable, SensitiveData {
    void init(Key key) throws InvalidKeyException;

    /**
     * Adds the peer's public key; lastPhase ends the agreement.
     */
    void doPhase(PublicKey peerKey, boolean lastPhase) throws InvalidKeyException;

    byte[] getSecret();

    String getAlg();
}
