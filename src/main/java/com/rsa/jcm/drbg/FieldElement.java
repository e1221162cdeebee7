package com.rsa.jcm.drbg;

import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

/**
 * An element of a curve's field. Operations return a new element.
 */
public interface FieldElement extends SensitiveData, JCMCloneable {
    FieldElement add(FieldElement other);

    /**
     * In a binary field this is the same as add.
     */
    FieldElement subtract(FieldElement other);

    FieldElement multiply(FieldElement other);

    FieldElement divide(FieldElement other);

    FieldElement square();

    boolean isZero();

    /**
     * @return true if the element lies in the field
     */
    boolean isValid();

    /**
     * @return the element as an unsigned number (the bits of the polynomial in a binary field)
     */
    BigNumber toBigNumber();
}
