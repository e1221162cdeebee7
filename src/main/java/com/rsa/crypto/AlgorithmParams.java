package com.rsa.crypto;

/**
 * Parameters handed to an algorithm object.
 */
public interface AlgorithmParams {
}
