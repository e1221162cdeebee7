package com.rsa.crypto;

public interface ECPublicKey extends PublicKey {
    /**
     * @return the curve domain parameters of the key
     */
    AlgorithmParams getParams();

    ECPoint getPublicPoint();
}
