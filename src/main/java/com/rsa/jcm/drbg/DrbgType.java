package com.rsa.jcm.drbg;

/**
 * The deterministic random bit generator mechanisms of SP 800-90A.
 */
public enum DrbgType {
    HMACDRBG,
    HASHDRBG,
    CTRDRBG
}
