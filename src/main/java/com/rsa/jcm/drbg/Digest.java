package com.rsa.jcm.drbg;

import com.rsa.crypto.MessageDigest;

/**
 * A message digest of the module, with the block size that HMAC needs.
 */
public interface Digest extends MessageDigest {
    /**
     * @return the input block size in bytes
     */
    int getBlockSize();
}
