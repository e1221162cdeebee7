/*
 * Common base of all keys, each cloneable and wipeable with clearSensitiveData.
 */
package com.rsa.crypto;

public interface Key extends JCMCloneable, SensitiveData {
}
