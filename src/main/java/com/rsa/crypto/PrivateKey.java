/*
 * Marker for the private half of a key pair, such as RSA or EC.
 */
package com.rsa.crypto;

public interface PrivateKey extends Key {
}
