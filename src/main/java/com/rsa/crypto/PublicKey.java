/*
 * Marker for the public half of a key pair, such as RSA or EC.
 */
package com.rsa.crypto;

public interface PublicKey extends Key {
}
