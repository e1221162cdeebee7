package com.rsa.jcm.drbg;

/**
 * The authenticated encryption known answer test: ChaCha20-Poly1305, RFC 8439 2.8.2, as
 * ChaCha20Poly1305Test runs it.
 */
public class AuthTest extends ChaCha20Poly1305Test {
}
