package solrafen.frameworks.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements an ordered set of disjoint, non-adjacent value intervals. Adjacent or overlapping
 * intervals are merged when added. All operations are guarded by a reentrant {@link Lock}.
 */
public class OrderedIntervalSet {
    /**
     * Reentrant because locked methods call other locked ones: getMax and getMin call empty, and
     * updateProgress calls getSize.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * Kept sorted ascending, with no two intervals overlapping or adjacent. contains, getMin,
     * getMax and updateProgress depend on this order.
     */
    private final List<Interval> mIntervals;

    /**
     * A snapshot of progress; -1 in a field means that value is absent.
     */
    public static class ProgressState {
        private long mTotal;
        private long mLowestContig;
        private long mLower;
        private long mUpper;

        public ProgressState() {
            this(-1, -1, -1, -1);
        }

        public ProgressState(
            final long pTotal,
            final long pLowestContiguous,
            final long pLower,
            final long pUpper) {
            super();
            set(pTotal, pLowestContiguous, pLower, pUpper);
        }

        void set(
            final long pTotal,
            final long pLowestContig,
            final long pLower,
            final long pUpper) {
            this.mTotal = pTotal;
            this.mLowestContig = pLowestContig;
            this.mLower = pLower;
            this.mUpper = pUpper;
        }

        public long getTotal() {
            return mTotal;
        }

        public long getLowestContiguous() {
            return mLowestContig;
        }

        public long getLower() {
            return mLower;
        }

        public long getUpper() {
            return mUpper;
        }

        public String toReport() {
            // The fields are joined with "/", e.g. "11/4/8/15".
            return mTotal + "/" + mLowestContig + "/" + mLower + "/" + mUpper;
        }

        @Override
        public String toString() {
            return this.toReport();
        }
    }

    /**
     * Creates an empty set.
     *
     * @param pLength the initial capacity of the backing list.
     */
    public OrderedIntervalSet(
        final int pLength
    ) {
        // The argument is only the initial capacity; the set starts empty.
        this(new ArrayList<>(pLength));
    }

    /**
     * Creates a set backed by the given list.
     *
     * @param pIntervals the intervals
     */
    OrderedIntervalSet(
        final List<Interval> pIntervals) {
        if (pIntervals == null) {
            throw new IllegalArgumentException("Null list not allowed");
        }
        // The given list is used directly, not copied; changes made through it bypass the lock.
        this.mIntervals = pIntervals;
    }

    List<Interval> getIntervals() {
        return mIntervals;
    }

    public List<Interval> asList() {
        mLock.lock();
        try {
            // Copied under the lock; Interval is immutable, so a shallow copy does not change
            // later.
            return new ArrayList<>(mIntervals);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Adds a single value to the ordered interval set.
     *
     * @param pX the value to add.
     */
    public void add(final long pX) {
        // Goes through add, which searches from the end, so values arriving in ascending order are
        // placed within a few steps.
        add(pX, pX);
    }

    /**
     * Adds an interval to the ordered interval set: [A, B], merging it with adjacent or
     * overlapping intervals so the set stays ordered.
     *
     * @param pA the lower value of the intv to add.
     * @param pB the higher value of the intv to add.
     */
    public void add(final long pA, final long pB) {
        final Interval newInterval = Interval.of(pA, pB);
        add(newInterval);
    }

    /**
     * Adds a single value, searching for its position from the beginning of the set.
     *
     * @param pX the value to add as an interval.
     */
    void addFromStart(final long pX) {
        final Interval newInterval = Interval.of(pX, pX);
        addFromStart(newInterval);
    }

    /**
     * Adds an interval, walking forward from the start of the set. An interval adjacent to or
     * overlapping existing intervals is merged with them; otherwise it is inserted before the first
     * interval lying entirely above it, or appended at the end.
     *
     * @param pNewInterval the interval to add
     */
    protected void addFromStart(final Interval pNewInterval) {
        mLock.lock();
        try {
            final ListIterator<Interval> iter = mIntervals.listIterator();
            Interval r;
            while (iter.hasNext()) {
                r = iter.next();
                if (r.contains(pNewInterval)) {
                    // then we do nothing
                    return;
                }
                if (pNewInterval.equals(r)) {
                    // then we do nothing
                    return;
                }
                // Overlapping or touching intervals merge into their union. Earlier intervals were
                // all below and not adjacent, so only the following ones can also be absorbed.
                if (pNewInterval.adjacent(r) || (!pNewInterval.disjoint(r))) {
                    final Interval bigger = pNewInterval.union(r);
                    iter.set(bigger);
                    // merge the following intervals that touch the merged one
                    while (iter.hasNext()) {
                        r = iter.next();
                        if (bigger.adjacent(r) || (!bigger.disjoint(r))) {
                            // Drops r, steps back to the merged entry, replaces it with the wider
                            // union, then steps past it again.
                            iter.remove();
                            iter.previous();
                            iter.set(bigger.union(r));
                            iter.next();
                        } else {
                            break;
                        }
                    }
                    return;
                }
                // This is the first interval wholly above the new one; stepping back makes the add
                // land before r.
                if (pNewInterval.mB < r.mA) {
                    // insert before r
                    iter.previous();
                    iter.add(pNewInterval);
                    return;
                }
            }
            // Every interval lies below the new one, so it goes at the end; an empty set also ends
            // here.
            mIntervals.add(pNewInterval);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Adds an interval, walking backwards from the end of the set. An interval adjacent to or
     * overlapping existing intervals is merged with them; otherwise it is inserted after the last
     * interval lying entirely below it, or at the start.
     *
     * @param pNewInterval the interval to add
     */
    protected void add(final Interval pNewInterval) {
        mLock.lock();
        try {
            ListIterator<Interval> iter = mIntervals.listIterator(mIntervals.size());
            Interval r;
            // walk backwards from the end of the ordered set
            while (iter.hasPrevious()) {
                r = iter.previous();
                if (r.contains(pNewInterval)) {
                    // then we do nothing
                    return;
                }
                if (pNewInterval.equals(r)) {
                    // then we do nothing
                    return;
                }
                // Mirrors addFromStart: later intervals were all above and not adjacent, so only
                // earlier ones may also be absorbed.
                if (pNewInterval.adjacent(r) || (!pNewInterval.disjoint(r))) {
                    final Interval bigger = pNewInterval.union(r);
                    iter.set(bigger);
                    // merge the preceding intervals that touch the merged one
                    while (iter.hasPrevious()) {
                        r = iter.previous();
                        if (bigger.adjacent(r) || (!bigger.disjoint(r))) {
                            // Drops r, steps forward to the merged entry, replaces it with the
                            // wider union, then steps before it again.
                            iter.remove();
                            iter.next();
                            iter.set(bigger.union(r));
                            iter.previous();
                        } else {
                            break;
                        }
                    }
                    return;
                }
                // r is the last interval wholly below the new one. next moves the cursor back past
                // r, so add lands after it.
                if (pNewInterval.mA > r.mB) {
                    iter.next(); // insert after r
                    iter.add(pNewInterval);
                    return;
                }
                // continue to the previous
            }
            // if the iterator returns no more elements, add at start
            mIntervals.add(0, pNewInterval);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * @param x a value
     * @return whether the value is present in any of the ranges
     */
    public boolean contains(
        final long x
    ) {
        mLock.lock();
        try {
            final Iterator<Interval> it = mIntervals.iterator();
            long a, b;
            Interval intv;
            while (it.hasNext()) {
                intv = it.next();
                a = intv.mA;
                b = intv.mB;
                if (x < a) {
                    return false; // (this is an early detection, it won't be in any of them, since they are ordered)
                } else if ((x >= a) && (x <= b)) {
                    return true;
                }
            }
            return false;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Called by getMax and getMin while they hold the lock; reentrancy lets it lock again.
     */
    private boolean empty() {
        mLock.lock();
        try {
            return mIntervals == null || mIntervals.isEmpty();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * @return the largest value in all intervals, or null if the set is empty
     */
    public Long getMax() {
        mLock.lock();
        try {
            if (empty()) {
                return null;
            }
            final Interval last = mIntervals.get(mIntervals.size() - 1);
            // Because of the sorted order, the last interval's upper end is the maximum and the
            // first interval's lower end is the minimum.
            return last.mB;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * @return the smallest value in all intervals, or null if the set is empty
     */
    public Long getMin() {
        mLock.lock();
        try {
            if (empty()) {
                return null;
            }
            return mIntervals.get(0).mA;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * @return the number of intervals in this structure
     */
    public int getIntervalCount() {
        mLock.lock();
        try {
            return mIntervals.size();
        } finally {
            mLock.unlock();
        }
    }

    public void clear() {
        mLock.lock();
        try {
            mIntervals.clear();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Obtain the count of the union of all the interval ranges
     *
     * @return the count of the union of all the ranges
     */
    public long getSize() {
        // Counts values, not intervals: [0,4] and [10,10] give 6.
        mLock.lock();
        try {
            long n = 0;
            final Iterator<Interval> it = mIntervals.iterator();
            while (it.hasNext()) {
                n += it.next()
                    .length();
            }
            return n;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public String toString() {
        mLock.lock();
        try {
            return "Intervals: " + mIntervals.toString();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * @return the full {@link ProgressState} of this synchronized interval structure.
     */
    public ProgressState getProgressState() {
        return updateProgress(null);
    }

    /**
     * @param pAdvance the state to update, or null to create a new one
     * @return the full {@link ProgressState} of this synchronized interval structure.
     */
    public ProgressState updateProgress(
        final ProgressState pAdvance
    ) {
        mLock.lock();
        try {
            final long total = getSize();
            // For example, [0,4], [8,9] and [12,15] give total 11, lowestContiguous 4, lower 8 and
            // upper 15. Without an interval starting at 0, [3,5] gives 3, -1, 3 and 5.
            long lowestContig = -1;
            long first = -1, last = -1;
            if (mIntervals.size() > 0) {
                // Only a start at exactly 0 counts as a contiguous prefix; a negative start does
                // not.
                if (mIntervals.get(0).mA == 0) {
                    // the first interval starts at zero: its end is the contiguous prefix
                    lowestContig = mIntervals.get(0).mB;
                    // When the prefix is the only interval, lower and upper stay -1.
                    if (mIntervals.size() > 1) {
                        first = mIntervals.get(1).mA;
                        last = mIntervals.get(mIntervals.size() - 1).mB;
                    }
                } else {
                    // no contiguous prefix starting at zero
                    first = mIntervals.get(0).mA;
                    last = mIntervals.get(mIntervals.size() - 1).mB;
                }
            }
            if (pAdvance != null) {
                // Reuses the caller's object. It is filled under this set's lock, but
                // ProgressState itself is not synchronized.
                pAdvance.set(total, lowestContig, first, last);
                return pAdvance;
            }
            return new ProgressState(total, lowestContig, first, last);
        } finally {
            mLock.unlock();
        }
    }
}
