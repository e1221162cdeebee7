package com.rsa.crypto;

/**
 * A point on an elliptic curve.
 */
public interface ECPoint {
    /**
     * @return the point in its encoded form
     */
    byte[] getEncoded();
}
