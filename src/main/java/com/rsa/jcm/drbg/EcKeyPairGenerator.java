package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

/**
 * Generates EC key pairs on given domain parameters.
 */
public class EcKeyPairGenerator extends BaseCipher implements SensitiveData {
    private EcDomainParams params;
    private SecureRandom random;

    public EcKeyPairGenerator(EngineParams engineParams) {
        super(engineParams);
    }

    /**
     * @param params the EcDomainParams of the curve
     */
    public void initialize(AlgorithmParams params, SecureRandom random) {
        if (!(params instanceof EcDomainParams)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.invalidParamsMessage);
        }
        this.params = (EcDomainParams) params;
        this.random = random;
    }

    /**
     * Draws d from 1 to n - 1 and computes Q = d * G.
     *
     * @param pairwiseTest whether to run the pairwise consistency test on the pair
     */
    public KeyPair generate(boolean pairwiseTest) {
        BigNumber bound = (BigNumber) params.getOrder().clone();
        bound.subtract(1);
        BigNumber d = new BigNumber();
        d.randomize(random, bound);
        d.add(1);
        KeyPair pair = new EcKeyPair(new EcPublicKeyImpl(engineParams, params.getBasePoint().multiply(d), params),
                new EcPrivateKeyImpl(engineParams, d, params));
        if (pairwiseTest) {
            ArrayOps2.pairwiseTest(pair, random);
        }
        return pair;
    }

    @Override
    public void clearSensitiveData() {
        params = null;
        random = null;
    }
}
