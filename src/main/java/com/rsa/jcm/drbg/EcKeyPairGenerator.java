package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

/**
 * Generates EC key pairs on given domain parameters.
 */
public class EcKeyPairGenerator extends BaseCipher implements SensitiveData {

    public EcKeyPairGenerator(EngineParams engineParams) {
        super(engineParams);
    }

    public void initialize(AlgorithmParams params, SecureRandom random) {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * @param pairwiseTest whether to run the pairwise consistency test on the pair
     */
    public KeyPair generate(boolean pairwiseTest) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void clearSensitiveData() {
        throw new UnsupportedOperationException("pending");
    }
}
