package com.rsa.jcm.drbg;

/**
 * Affine arithmetic on curves y^2 = x^3 + ax + b over a prime field, the counterpart of
 * AffinePointArithmetic, whose order check (isValid) holds for both forms.
 */
class PrimePointArithmetic extends AffinePointArithmetic {

    PrimePointArithmetic(final CurveFactory curveFactory) {
        super(curveFactory);
    }

    /**
     * @return true if the point satisfies y^2 = x^3 + ax + b; infinity is reported as not on the
     *  curve, and the order is not checked
     */
    @Override
    public boolean isOnCurve(final CurvePoint point) {
        if (point.isInfinite() || !point.getX().isValid() || !point.getY().isValid()) {
            return false;
        }
        CurveParams curve = point.getCurve().getEquation();
        FieldElement x = point.getX();
        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        try {
            t1 = point.getY().square();
            t2 = x.square().add(curve.getA());
            t3 = t2.multiply(x);
            t4 = t3.add(curve.getB());
            return t1.equals(t4);
        } finally {
            SensitiveDataClearer.clearAll(t1, t2, t3, t4);
        }
    }

    @Override
    public CurvePoint add(final CurvePoint aPoint1, final CurvePoint aPoint2) {
        if (aPoint1.isInfinite()) {
            return (CurvePoint) aPoint2.clone();
        }
        if (aPoint2.isInfinite()) {
            return (CurvePoint) aPoint1.clone();
        }
        FieldElement x1 = aPoint1.getX();
        FieldElement y1 = aPoint1.getY();
        FieldElement x2 = aPoint2.getX();
        // Equal x values: the same point, which is doubled, or its negative, giving infinity.
        if (x1.equals(x2)) {
            if (y1.equals(aPoint2.getY())) {
                return doublePoint(aPoint1);
            }
            return curveFactory.forCurve(aPoint1.getCurve()).getInfinity();
        }
        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        try {
            // lambda = (y2 - y1) / (x2 - x1); x3 = lambda^2 - x1 - x2; y3 = lambda(x1 - x3) - y1.
            t1 = aPoint2.getY().subtract(y1).divide(x2.subtract(x1));
            t2 = t1.square();
            FieldElement x3 = t2.subtract(x1).subtract(x2);
            t3 = x1.subtract(x3);
            t4 = t1.multiply(t3);
            FieldElement y3 = t4.subtract(y1);
            return curveFactory.forCurve(aPoint1.getCurve()).createPoint(x3, y3);
        } finally {
            SensitiveDataClearer.clearAll(t1, t2, t3, t4);
        }
    }

    @Override
    public CurvePoint doublePoint(final CurvePoint aPoint) {
        if (aPoint.isInfinite()) {
            return (CurvePoint) aPoint.clone();
        }
        // a point with y zero has order two and doubles to infinity
        if (aPoint.getAuxiliary().isZero()) {
            return curveFactory.forCurve(aPoint.getCurve()).getInfinity();
        }
        FieldElement x1 = aPoint.getX();
        FieldElement y1 = aPoint.getY();
        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        try {
            // lambda = (3x1^2 + a) / 2y1; x3 = lambda^2 - 2x1; y3 = lambda(x1 - x3) - y1.
            t1 = x1.square();
            t2 = t1.add(t1).add(t1).add(aPoint.getCurve().getEquation().getA()).divide(y1.add(y1));
            FieldElement x3 = t2.square().subtract(x1).subtract(x1);
            t3 = x1.subtract(x3);
            t4 = t2.multiply(t3);
            FieldElement y3 = t4.subtract(y1);
            return curveFactory.forCurve(aPoint.getCurve()).createPoint(x3, y3);
        } finally {
            SensitiveDataClearer.clearAll(t1, t2, t3, t4);
        }
    }

    @Override
    public CurvePoint negate(final CurvePoint aPoint1) {
        // The negative of (x, y) is (x, -y).
        FieldElement y = aPoint1.getY();
        return curveFactory.forCurve(aPoint1.getCurve())
                           .createPoint((FieldElement) aPoint1.getX().clone(), y.subtract(y).subtract(y));
    }
}
