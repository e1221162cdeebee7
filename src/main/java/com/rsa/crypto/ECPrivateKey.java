package com.rsa.crypto;

public interface ECPrivateKey extends PrivateKey {
    /**
     * @return the curve domain parameters of the key
     */
    AlgorithmParams getParams();
}
