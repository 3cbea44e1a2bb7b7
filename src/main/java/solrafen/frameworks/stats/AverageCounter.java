/*
 * Keeps a live count plus a running sum of count multiplied by elapsed clock time. Each change
 * first adds the time since the previous change times the count held over it, then applies the
 * change. A reader divides the growth of the sum between two snapshots by the time between them to
 * get the average count. Updates and snapshots share one reentrant lock.
 */
package solrafen.frameworks.stats;

import solrafen.frameworks.util.clock.Clock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Average counter, accumulating the count over time.
 */
public class AverageCounter {

    /**
     * Value holder
     */
    static class AverageCount {
        private final long mTs;
        private final long mAverage;

        AverageCount(final long pTs, final long pAverage) {
            mTs = pTs;
            mAverage = pAverage;
        }

        public long getTs() {
            return mTs;
        }

        public long getAverage() {
            return mAverage;
        }
    }

    private final Clock mClock;

    /**
     * Reentrant because getAverageCount calls incrementBy while already holding it, which keeps
     * the snapshot's time and sum from the same update.
     */
    private final Lock mLock;

    private long mLastTs;
    private volatile long mCount;
    private volatile long mAverage;

    public AverageCounter() {
        this((Clock) null);
    }

    public AverageCounter(final Clock pClock) {
        mLock = new ReentrantLock();
        this.mClock = pClock == null ? Clock.WALL_CLOCK : pClock;
        // -1 marks that no update has happened yet, so the first update adds nothing to the sum.
        mLastTs = -1;
        mCount = 0L;
    }

    boolean isEmpty() {
        return mCount == 0L;
    }

    long getInstantCount() {
        return mCount;
    }

    public AverageCount getAverageCount() {
        mLock.lock();
        try {
            // 0 will not change the current count
            incrementBy(0, mClock.currentTimeMillis());
            return new AverageCount(mLastTs, mAverage);
        } finally {
            mLock.unlock();
        }
    }

    private long incrementBy(int pCount, long pTime) {
        mLock.lock();
        try {
            final long now = pTime;
            long deltaTs = 0;
            if (mLastTs >= 0) {
                deltaTs = now - mLastTs;
            }
            mLastTs = now;
            // Example: a count of 2 held from time 1000 to 1500 adds 1000, folded in before pCount
            // changes the count.
            mAverage += deltaTs * mCount;
            mCount += pCount;
            return mCount;
        } finally {
            mLock.unlock();
        }
    }

    long decrement() {
        return incrementBy(-1, mClock.currentTimeMillis());
    }

    long increment(final int pCount) {
        return incrementBy(pCount, mClock.currentTimeMillis());
    }

    long increment() {
        return incrementBy(1, mClock.currentTimeMillis());
    }
}
