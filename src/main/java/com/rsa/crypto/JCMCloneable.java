package com.rsa.crypto;

/**
 * An object that can be copied with a public clone.
 */
public interface JCMCloneable extends Cloneable {
    Object clone();
}
