/*
 * Holds fixed exception message strings shared across the package. As interface fields they are
 * implicitly public, static and final. RawRsaCipher passes the RSA key messages to
 * InvalidKeyException when a key has the wrong type.
 */
package com.rsa.jcm.drbg;

/**
 * Common error messages.
 */
public interface ErrorMessages {
    static final String unexpectedParamsMessage =
        "Algorithm does not accept parameters.";

    static final String paramsRequiredMessage =
        "Algorithm parameters required.";

    static final String notInitializedMessage =
        "Object has not been initialized.";

    static final String invalidParamsMessage =
        "Parameters object invalid for algorithm.";
    
    static final String invalidKeyMessage =
    	"Key invalid for algorithm.";

    /**
     * Ends in a space and has no period, unlike the full messages, so that a key type name can be
     * appended to it.
     */
    static final String expectedPublicKeyPrefix =
        "Expected public key of type ";

    static final String expectedPrivateKeyPrefix =
        "Expected private key of type ";

    static final String expectedEcPublicKeyMessage =
        "Expected public key of type EC.";

    static final String expectedEcPrivateKeyMessage =
        "Expected private key of type EC.";

    static final String expectedRsaPublicKeyMessage =
        "Expected public key of type RSA.";

    static final String expectedRsaPrivateKeyMessage =
        "Expected private key of type RSA.";

    static final String invalidKeyLengthMessage =
        "Invalid key length.";

    static final String invalidAlgorithmMessage =
        "Invalid algorithm specified.";
}
