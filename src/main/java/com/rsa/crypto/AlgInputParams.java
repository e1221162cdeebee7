package com.rsa.crypto;

/**
 * Named algorithm parameters: byte arrays, ints and longs stored by name.
 */
public interface AlgInputParams extends AlgorithmParams, JCMCloneable {
    /**
     * @return the value stored under name, or null
     */
    Object get(String name);

    void set(String name, Object value);
}
