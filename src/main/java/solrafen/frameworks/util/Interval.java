package solrafen.frameworks.util;

/**
 * Represents an immutable closed interval [min, max] of 64-bit integers.
 * <p>
 * Single-value intervals from 0 to {@link #INTERVAL_POOL_MAX_VALUE} are cached and shared.
 */
public class Interval {
    /**
     * Single values from 0 to 50000 are cached; the array has one slot per value, filled on first
     * use.
     */
    static final int INTERVAL_POOL_MAX_VALUE = 50000;
    /**
     * Filled without locking, so concurrent first calls may each create an instance; compare with
     * equals, not ==.
     */
    static final Interval[] INTERVAL_CACHE = new Interval[INTERVAL_POOL_MAX_VALUE + 1];

    final long mA;
    final long mB;

    private Interval(long pA, long pB) {
        // swap the bounds if given in reverse order
        if (pB < pA) {
            final long temp = pA;
            pA = pB;
            pB = temp;
        }
        this.mA = pA;
        this.mB = pB;
    }

    /**
     * Obtains an interval with the given bounds, reusing a cached instance for small single values.
     *
     * @param pA one bound of the interval
     * @param pB the other bound of the interval
     * @return the interval
     */
    public static Interval of(final long pA, final long pB) {
        // The range check keeps the int cast and the array index valid.
        if ((pA == pB) && (pA >= 0) && (pA <= INTERVAL_POOL_MAX_VALUE)) {
            if (INTERVAL_CACHE[(int) pA] == null) {
                INTERVAL_CACHE[(int) pA] = new Interval(pA, pA);
            }
            return INTERVAL_CACHE[(int) pA];
        } else {
            // ranges and values outside the cache
            return new Interval(pA, pB);
        }
    }

    public long getMin() {
        return mA;
    }

    public long getMax() {
        return mB;
    }

    public long length() {
        // Both ends count: [3,7] has length 5.
        return mB - mA + 1;
    }

    @Override
    public boolean equals(final Object pO) {
        if ((pO != null) && (pO instanceof Interval)) {
            final Interval other = (Interval) pO;
            return (mA == other.mA) && (mB == other.mB);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = (hash * 31) + (int) (mA ^ (mA >>> 32));
        hash = (hash * 31) + (int) (mB ^ (mB >>> 32));
        return hash;
    }

    public boolean disjoint(final Interval pOther) {
        // True when no value is shared; [1,3] and [4,6] are disjoint yet adjacent.
        return (mB < pOther.mA) || (mA > pOther.mB);
    }

    public boolean adjacent(final Interval pOther) {
        return (mA == (pOther.mB + 1)) || (mB == (pOther.mA - 1));
    }

    public boolean contains(final Interval pOther) {
        return (pOther.mA >= mA) && (pOther.mB <= mB);
    }

    public Interval union(final Interval pOther) {
        // Spans both intervals and any gap between them: [1,2] and [5,6] give [1,6].
        return of(Math.min(this.mA, pOther.mA), Math.max(this.mB, pOther.mB));
    }

    public Interval intersection(final Interval pOther) {
        // No shared value: there is no interval to return.
        if (disjoint(pOther)) {
            return null;
        }
        return of(Math.max(this.mA, pOther.mA), Math.min(this.mB, pOther.mB));
    }

    @Override
    public String toString() {
        return ("[" + mA) + "," + mB + "]";
    }
}
