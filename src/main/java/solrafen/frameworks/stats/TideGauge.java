/*
 * Counts items currently held and items added since the last reset with two separate atomic
 * counters; decrement lowers only the held count.
 */
package solrafen.frameworks.stats;

public class TideGauge {

    private final LongCounter mInstantCount;

    private final LongCounter mTotalCount;

    public TideGauge() {
        mInstantCount = new LongCounter();
        mTotalCount = new LongCounter();
    }

    public long increment() {
        mTotalCount.increment();
        return mInstantCount.increment();
    }

    public long decrement() {
        return mInstantCount.decrement();
    }

    public long increment(final long pValue) {
        mTotalCount.increment(pValue);
        return mInstantCount.increment(pValue);
    }

    public long getTotalAndReset() {
        // The total restarts at the current held count, so held items carry into the next period;
        // reading that count and swapping are two separate atomic steps.
        return mTotalCount.getAndResetValue(mInstantCount.getValue());
    }

    public long getInstantCount() {
        return mInstantCount.getValue();
    }

    public long getTotalCount() {
        return mTotalCount.getValue();
    }

    public boolean isEmpty() {
        return mInstantCount.getValue() == 0L && mTotalCount.getValue() == 0L;
    }
}
