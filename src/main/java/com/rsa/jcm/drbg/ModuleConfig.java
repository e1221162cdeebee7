package com.rsa.jcm.drbg;

import java.util.Collections;
import java.util.List;

/**
 * Module-wide settings read by the self tests and the health checks.
 */
final class ModuleConfig {

    private ModuleConfig() {
    }

    /**
     * Nothing in the module blocks it, so this is always false.
     */
    static boolean isBlocked() {
        return false;
    }

    /**
     * The module self-tests no algorithms beyond SelfTestSuite's own, so the list is empty.
     */
    static List<String> getAdditionalAlgorithms() {
        return Collections.emptyList();
    }
}
