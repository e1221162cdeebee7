package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;

/**
 * Known-answer states for the DRBG generate self test, and operational parameters that every
 * DRBG must reject.
 */
final class KatVectors {
    /**
     * Null, no strength, a strength above the DRBG's 128, and a strength of 0.
     */
    static final AlgorithmParams[] operationalParams = {
        null,
        new InputParamsImpl(null),
        DrbgUtils.buildParams(256, 0, null),
        DrbgUtils.buildParams(0, 0, null)
    };

    private KatVectors() {
    }

    static DrbgState[] stateVectors(DrbgType type) {
        throw new UnsupportedOperationException("pending");
    }
}
