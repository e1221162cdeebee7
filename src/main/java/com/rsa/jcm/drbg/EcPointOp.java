package com.rsa.jcm.drbg;

import java.io.Serializable;

/**
 * Interface used for utility functions that multiply a point by a scalar.
 * <p>
 */
public interface EcPointOp extends Serializable {

	/**
	 * Sets the bytes to be used by this operation.
	 */
	public void setBytes(byte[] keyData);

	/**
	 * Calculates k*P for the base value P.
	 */
	public CurvePoint withScalar(BigNumber k);

	/**
	 * Computes (N-1)*P + P, where P is the base value and N is the order of its field.
	 */
	public CurvePoint multiplyByOrder();

	/**
	 * Clear out any precomputed state that might exist.
	 */
	void clearState();
}
