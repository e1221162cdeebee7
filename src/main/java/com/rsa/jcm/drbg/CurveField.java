package com.rsa.jcm.drbg;

/**
 * The group a curve point belongs to.
 */
public interface CurveField {
    /**
     * @return the order of the group
     */
    BigNumber getOrder();
}
