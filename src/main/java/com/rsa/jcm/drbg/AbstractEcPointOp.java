/*
 * Base for operations that multiply a curve point by a scalar. The constructor keeps a normalized
 * clone of the point and its field. multiplyByOrder forms (N-1)*P through the subclass's
 * withScalar, then adds P and clears both intermediates.
 */
package com.rsa.jcm.drbg;

public abstract class AbstractEcPointOp implements EcPointOp {
	CurvePoint value;
	CurvePoint[] table;
	CurveField field;
	
	int index;
	int size;

	public AbstractEcPointOp(CurvePoint point) {
		value = (CurvePoint)point.clone();
		value.normalize();
		field = value.getField();
	}
	
	@Override
	public abstract void setBytes(byte[] keyBytes);

	@Override
	public CurvePoint multiplyByOrder() {
		// Works on a clone so that subtracting 1 leaves the field's own order unchanged.
		BigNumber nMinus1 = (BigNumber)field.getOrder().clone();
		nMinus1.subtract(1);
		CurvePoint nMinus1P = withScalar(nMinus1);
		try {
			return nMinus1P.add(value);
		}
		finally {
			SensitiveDataClearer.clear(nMinus1);
			SensitiveDataClearer.clear(nMinus1P);
		}
	}
	
	@Override
	public abstract CurvePoint withScalar(BigNumber k);
}
