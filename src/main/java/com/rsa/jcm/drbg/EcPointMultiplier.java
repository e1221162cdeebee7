package com.rsa.jcm.drbg;

/**
 * Computes k*P by double-and-add, or, once precomputed, by adding the table entries 2^i * P for
 * the bits i set in k.
 */
final class EcPointMultiplier extends AbstractEcPointOp {
    private static final long serialVersionUID = 1L;

    /**
     * @param precompute whether to build the table of 2^i * P up to the bit length of the order
     */
    EcPointMultiplier(CurvePoint point, boolean precompute) {
        super(point);
        if (precompute) {
            size = field.getOrder().getBitLength() + 1;
            table = new CurvePoint[size];
            table[0] = value;
            for (index = 1; index < size; index++) {
                table[index] = table[index - 1].doublePoint();
            }
        }
    }

    /**
     * Takes the base value from its encoded form and drops any table.
     */
    @Override
    public void setBytes(byte[] keyBytes) {
        value = new CurvePoint(value.getCurve(), keyBytes, 0, keyBytes.length);
        clearState();
    }

    @Override
    public CurvePoint withScalar(BigNumber k) {
        CurvePoint result = ((CurveFactory) value.getCurve()).getInfinity();
        int[] words = k.getWords();
        int bits = k.getBitLength();
        for (int i = bits - 1; i >= 0; i--) {
            CurvePoint next;
            if (table != null && bits <= size) {
                if (!testBit(words, i)) {
                    continue;
                }
                next = result.add(table[i]);
            } else {
                next = result.doublePoint();
                if (testBit(words, i)) {
                    CurvePoint sum = next.add(value);
                    SensitiveDataClearer.clear(next);
                    next = sum;
                }
            }
            SensitiveDataClearer.clear(result);
            result = next;
        }
        return result;
    }

    private static boolean testBit(int[] words, int bit) {
        return (words[bit >>> 5] >>> (bit & 31) & 1) != 0;
    }

    @Override
    public void clearState() {
        table = null;
        size = 0;
    }
}
