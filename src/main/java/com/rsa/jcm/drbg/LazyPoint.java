package com.rsa.jcm.drbg;

/**
 * A point whose base point is only precomputed and ready for use when
 * getInitializedPoint() is first called.
 */
public class LazyPoint extends AbstractPoint {
    final CurvePoint point;
    /**
     * Volatile so a thread that reads true also sees the precomputed base point, which is written
     * before the flag is set.
     */
    volatile boolean initialized;

    LazyPoint(final String name, final CurveParams curve, final FieldElement a,
              final FieldElement b, final byte[] seed, final FieldElement x,
              final FieldElement y, final BigNumber order, final int cofactor,
              final FieldElement pointX, final FieldElement pointY) {
        super(name, curve, a, b, seed, x, y, order, cofactor);
        this.point = getCurveFactory().createPoint(pointX, pointY);
    }

    /**
     * Returns the point built from the coordinates given at construction.
     * @return the point
     */
    public CurvePoint getPoint() {
        return point;
    }

    /**
     * Returns the base point, precomputing it on first use.
     * @return the precomputed base point
     */
    @Override
    public CurvePoint getInitializedPoint() {
        // Unsynchronized fast path: only the first callers take the lock in initialize().
        if (!initialized) {
            initialize();
        }
        return basePoint;
    }

    synchronized void initialize() {
        // Checked again under the lock so that concurrent first callers precompute only once.
        if (initialized) {
            return;
        }

        basePoint.precompute();
        // Set last, because other threads skip the lock as soon as they see true.
        initialized = true;
    }

    /**
     * Lazy point whose base point is decoded from an encoded value on first use.
     */
    static class EncodedLazyPoint extends LazyPoint {
        private static final long serialVersionUID = 5383361711949318801L;

        private final String tableName;
        private String cachedValue;
        private boolean cachedFlag;

        EncodedLazyPoint(final String name, final CurveParams curve, final FieldElement a,
                         final FieldElement b, final byte[] seed, final FieldElement x,
                         final FieldElement y, final BigNumber order, final int cofactor,
                         final FieldElement pointX, final FieldElement pointY, String tableName) {

            super(name, curve, a, b, seed, x, y, order, cofactor, pointX, pointY);
            this.tableName = tableName;
        }

        @Override
        public CurvePoint getInitializedPoint() {
            if (!initialized) {
                initialize();
            }
            return basePoint;
        }

        @Override
        synchronized void initialize() {
            if (initialized) {
                return;
            }

            // This takes the place of precompute(): the base point takes its data from the first
            // entry of the loaded table.
            byte[][] table = ResourceTableLoader.loadByteTable(tableName);

            basePoint.decodeFrom(table[0]);

            initialized = true;
        }
    }
}
