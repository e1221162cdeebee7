/*
 * Implements group operations on a binary elliptic curve y^2 + xy = x^3 + ax^2 + b in affine
 * coordinates, where addition is characteristic-2 and so also serves as subtraction. add hands
 * equal points to doublePoint and returns the curve's infinity point for mutual negatives; each
 * result point is built through the held CurveFactory for the operand's curve. Intermediate
 * FieldElements are wiped in finally blocks, while the result coordinates go into the returned
 * point and are not cleared.
 */
package com.rsa.jcm.drbg;

class AffinePointArithmetic implements PointArithmetic {
    /**
     * Used per operation via forCurve(point.getCurve()) to obtain the infinity point or build a
     * result point on the same curve as the inputs.
     */
    final CurveFactory curveFactory;

    AffinePointArithmetic(final CurveFactory curveFactory) {
        this.curveFactory = curveFactory;
    }

    /**
     * Determines if a point satisfies the affine curve equation
     * y^2 + xy = x^3 + ax^2 + b. It does not check whether the point
     * is in the prime order subgroup.
     *
     * @param point the EC point to be evaluated
     * @return true if the point is on the curve
     */
    @Override
    public boolean isOnCurve(final CurvePoint point) {
        // Infinity has no affine coordinates, so it is reported as off the curve here, while
        // isValid accepts it.
        if (point.isInfinite()) {
            return false;
        }

        FieldElement a = point.getCurve().getEquation().getA();
        FieldElement b = point.getCurve().getEquation().getB();

        FieldElement x = point.getX();
        FieldElement y = point.getY();

        if (!x.isValid() || !y.isValid()) {
            return false;
        }

        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        FieldElement t5 = null;
        FieldElement t6 = null;
        FieldElement t7 = null;
        FieldElement t8 = null;

        try {
            // Left side t3 = y^2 + xy; right side t8 = x^3 + a*x^2 + b, with x^2 in t4 reused for
            // both the cube and the a term.
            t1 = y.square();
            t2 = x.multiply(y);
            t3 = t1.add(t2);
            t4 = x.square();
            t5 = t4.multiply(x);
            t6 = a.multiply(t4);
            t7 = t5.add(t6);
            t8 = t7.add(b);

            return t3.equals(t8);
        } finally {
            SensitiveDataClearer.clear(t1);
            SensitiveDataClearer.clear(t2);
            SensitiveDataClearer.clear(t3);
            SensitiveDataClearer.clear(t4);
            SensitiveDataClearer.clear(t5);
            SensitiveDataClearer.clear(t6);
            SensitiveDataClearer.clear(t7);
            SensitiveDataClearer.clear(t8);
        }
    }

    /**
     * @param point the EC point to be evaluated
     * @param validOnCurve true if the point is already known to be on the
     *  curve; with a cofactor of 1 the order check is then skipped
     * @return true if the point is infinity or its multiple by the order is
     *  infinity
     */
    @Override
    public boolean isValid(final CurvePoint point, final boolean validOnCurve) {
        if (point.isInfinite()) {
            return true;
        }

        if (!point.hasValidCoordinates()) {
            return false;
        }

        // With cofactor 1 the whole group has prime order n, so a point already known to be on the
        // curve lies in the subgroup and the scalar multiplication is skipped.
        if (validOnCurve && point.getCurve().getCofactor() == 1) {
            return true;
        }

        // n*P is infinity only when the order of P divides n; the temporary product is wiped once
        // its flag has been read.
        CurvePoint p2 = point.multiplyByOrder();

        boolean isValid = p2.isInfinite();

        SensitiveDataClearer.clear(p2);

        return isValid;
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
        FieldElement y2 = aPoint2.getY();
        FieldElement a = aPoint1.getCurve().getEquation().getA();

        // With equal x, P2 is either P1 or its negation, since -(x, y) is (x, x + y); the chord
        // formula would divide by x1 + x2 = 0, so both cases are settled here.
        if (x1.equals(x2)) {
            if (y1.equals(y2)) {
                return doublePoint(aPoint1);
            }

            return curveFactory.forCurve(aPoint1.getCurve()).getInfinity();
        }

        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        FieldElement t5 = null;
        FieldElement t6 = null;
        FieldElement t7 = null;
        FieldElement t8 = null;
        FieldElement t9 = null;

        try {
            // lambda = (y1 + y2)/(x1 + x2) in t3, x3 = lambda^2 + lambda + x1 + x2 + a, y3 =
            // lambda*(x1 + x3) + x3 + y1.
            t1 = x1.add(x2);
            t2 = y1.add(y2);
            t3 = t2.divide(t1);
            t7 = t3.square();
            t4 = t7.add(t3);
            t5 = t4.add(x1);
            t6 = t5.add(x2);
            FieldElement x3 = t6.add(a);
            t8 = x1.add(x3);
            t9 = t3.multiply(t8);

            FieldElement y3 = t9.add(x3).add(y1);

            return curveFactory.forCurve(aPoint1.getCurve()).createPoint(x3, y3);
        } finally {
            SensitiveDataClearer.clear(t1);
            SensitiveDataClearer.clear(t2);
            SensitiveDataClearer.clear(t3);
            SensitiveDataClearer.clear(t4);
            SensitiveDataClearer.clear(t5);
            SensitiveDataClearer.clear(t6);
            SensitiveDataClearer.clear(t7);
            SensitiveDataClearer.clear(t8);
            SensitiveDataClearer.clear(t9);
        }
    }

    @Override
    public CurvePoint doublePoint(final CurvePoint aPoint) {
        if (aPoint.isInfinite()) {
            return (CurvePoint) aPoint.clone();
        }

        // a point with this value zero doubles to the point at infinity
        if (aPoint.getAuxiliary().isZero()) {
            return curveFactory.forCurve(aPoint.getCurve()).getInfinity();
        }

        FieldElement x1 = aPoint.getX();
        FieldElement y1 = aPoint.getY();
        FieldElement a = aPoint.getCurve().getEquation().getA();

        FieldElement t1 = null;
        FieldElement t2 = null;
        FieldElement t3 = null;
        FieldElement t4 = null;
        FieldElement t5 = null;
        FieldElement t6 = null;
        FieldElement t7 = null;

        try {
            // lambda = x1 + y1/x1 in t2, x3 = lambda^2 + lambda + a, y3 = x1^2 + lambda*x3 + x3.
            t1 = y1.divide(x1);
            t2 = t1.add(x1);
            t3 = t2.square();
            t4 = t3.add(t2);
            FieldElement x3 = t4.add(a);
            t5 = x1.square();
            t6 = t2.multiply(x3);
            t7 = t5.add(t6);
            FieldElement y3 = t7.add(x3);

            return curveFactory.forCurve(aPoint.getCurve()).createPoint(x3, y3);
        } finally {
            SensitiveDataClearer.clear(t1);
            SensitiveDataClearer.clear(t2);
            SensitiveDataClearer.clear(t3);
            SensitiveDataClearer.clear(t4);
            SensitiveDataClearer.clear(t5);
            SensitiveDataClearer.clear(t6);
            SensitiveDataClearer.clear(t7);
        }
    }

    @Override
    public CurvePoint negate(final CurvePoint aPoint1) {
        // The second coordinate x + y follows the binary-curve negation -(x, y) = (x, x + y); the
        // first is taken from getAuxiliary().
        return curveFactory.forCurve(aPoint1.getCurve())
                           .createPoint(aPoint1.getAuxiliary(),
                              aPoint1.getX().add(aPoint1.getY()));
    }
}
