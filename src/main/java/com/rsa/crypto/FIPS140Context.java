/*
 * Exposes the role the module is operating under, as an int code.
 */
package com.rsa.crypto;

public interface FIPS140Context {
    int getRole();
}
