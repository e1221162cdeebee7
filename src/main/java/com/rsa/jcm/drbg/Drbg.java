package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Contract for a key engine, such as raw RSA and the EC ciphers. It takes keys, algorithm
 * parameters and a random source through setters and reports whether it was initialised with a
 * private or a public key.
 */
public interface Drbg extends JCMCloneable,
        SensitiveData,
        Serializable {
    void initPrivate(PrivateKey privateKey) throws InvalidKeyException;

    void initPublic(PublicKey publicKey) throws InvalidKeyException;

    void setAlgorithmParams(AlgorithmParams alg) throws InvalidAlgorithmParameterException;

    void setRandom(SecureRandom random);

    boolean initialized();

    boolean initializedPrivate();

    boolean initializedPublic();
}
