package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

/**
 * Derives a key, and optionally an IV, from a password.
 */
public interface KeyDerivation extends JCMCloneable, SensitiveData {
    void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException;

    /**
     * @return the key, followed by the IV when ivBits is not 0
     */
    byte[][] deriveKey(Digest digest, char[] password, int keyBits, int ivBits);

    AlgorithmParams createAlgorithmParams(EngineParams engineParams);

    String getAlg();
}
