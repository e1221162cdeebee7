package com.rsa.jcm.drbg;

/**
 * A digest of the SHA-512 family.
 */
public interface Digest2 extends Digest {
}
