package com.rsa.jcm.drbg;

import com.rsa.crypto.SensitiveData;

/**
 * An element of a curve's field. Operations return a new element.
 */
public interface FieldElement extends SensitiveData {
    FieldElement add(FieldElement other);

    FieldElement multiply(FieldElement other);

    FieldElement divide(FieldElement other);

    FieldElement square();

    boolean isZero();

    /**
     * @return true if the element lies in the field
     */
    boolean isValid();
}
