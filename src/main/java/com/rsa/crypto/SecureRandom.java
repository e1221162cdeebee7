package com.rsa.crypto;

/**
 * A random bit generator of the module.
 */
public interface SecureRandom extends SensitiveData {
    /**
     * Why a generator's health test failed; once recorded it blocks output.
     */
    enum HealthTestFailureReason {
        INSTANTIATION_FAILURE,
        GENERATE_FAILURE,
        UNINSTATIATE_FAILURE
    }

    void nextBytes(byte[] out);

    void nextBytes(byte[] out, int offset, int length);

    void setOperationalParameters(AlgorithmParams params) throws InvalidAlgorithmParameterException;

    /**
     * @return a new generator seeded from this one
     */
    SecureRandom newInstance();
}
