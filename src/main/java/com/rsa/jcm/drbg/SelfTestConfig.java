package com.rsa.jcm.drbg;

/**
 * Settings of a self-test run.
 */
public class SelfTestConfig {
}
