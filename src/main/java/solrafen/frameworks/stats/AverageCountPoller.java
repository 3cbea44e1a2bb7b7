package solrafen.frameworks.stats;

import solrafen.frameworks.util.clock.Clock;

/**
 * Polls an {@link AverageCounter} and computes the average count between two successive polls.
 */
public class AverageCountPoller {

    /**
     * Wraps the counter and keeps the accumulator value and timestamp from the previous poll, so
     * each poll covers only the interval since the last one.
     */
    private final AverageCounter mCounter;
    private long mLastPollTs;
    private long mLastAverage;

    public AverageCountPoller(final Clock pClock) {
        this(new AverageCounter(pClock));
    }

    public AverageCountPoller(final AverageCounter pCounter) {
        this.mCounter = pCounter;
        // A value of -1 means no poll has happened yet, so the first call returns 0.
        mLastPollTs = -1;
    }

    /**
     * @return The average count between the last time this method was called and now. Zero on the first call or if
     * no time elapsed.
     */
    public double getAverageCount() {
        final AverageCounter.AverageCount count = mCounter.getAverageCount();
        final long average = count.getAverage();
        final long now = count.getTs();
        final long lastPollTs = mLastPollTs;
        // mLastPollTs is updated before the delta is taken, so deltaTs below is now minus the
        // previous poll time.
        mLastPollTs = now;
        long deltaTs = 0;
        if (lastPollTs >= 0) {
            // if this is the first time we still want to return 0, not average (whatever that is!)
            deltaTs = mLastPollTs - lastPollTs;
        }
        if (deltaTs == 0) {
            // remember the current accumulation so the next poll only covers the elapsed interval
            mLastAverage = average;
            return 0;
        }
        // The accumulator grows by count times elapsed time. For example, a count of 3 held for
        // 1000 ms adds 3000, and 3000 / 1000 gives an average count of 3.0.
        final double result = (double) (average - mLastAverage) / deltaTs;
        mLastAverage = average;
        return result;
    }

    public boolean isEmpty() {
        return mCounter.isEmpty();
    }

    public long getInstantCount() {
        return mCounter.getInstantCount();
    }

    public long increment() {
        return mCounter.increment();
    }

    public long decrement() {
        return mCounter.decrement();
    }
}
