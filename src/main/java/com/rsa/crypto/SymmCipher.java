package com.rsa.crypto;

public interface SymmCipher extends Cipher {
    /**
     * Restarts the operation with new parameters, or the previous ones when params is null.
     */
    void reInit(AlgorithmParams params);

    boolean isIVRequired();

    int getFeedbackSize();

    CryptoModule getCryptoModule();
}
