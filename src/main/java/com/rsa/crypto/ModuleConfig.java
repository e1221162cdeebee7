package com.rsa.crypto;

/**
 * The module's configuration: mode, security level, role PINs, entropy source and versions.
 */
public interface ModuleConfig {
}
