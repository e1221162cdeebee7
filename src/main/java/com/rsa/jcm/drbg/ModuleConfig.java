package com.rsa.jcm.drbg;

import java.util.List;

/**
 * Module-wide settings read by the self tests and the health checks.
 */
final class ModuleConfig {

    private ModuleConfig() {
    }

    static boolean isBlocked() {
        throw new UnsupportedOperationException("pending");
    }

    static List<String> getAdditionalAlgorithms() {
        throw new UnsupportedOperationException("pending");
    }
}
